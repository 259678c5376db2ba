/*
 * Takes a fan out of a running game in two passes. First the exit screen is opened and cancelled,
 * which must finish it at once. Then it is opened again and confirmed, which must bring Fay back
 * to the game search. Ida's OnUserLeftGame push must also name Fay.
 */
package social.game.socialnetwork.chat_game;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.chat.ChatGameActivity;
import social.game.socialnetwork.game.GameCreatingActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeaveGameTest {

    /** A fan opens the exit screen, cancels, opens it again and leaves: the idol hears it, the fan is back in the search. */
    @Test
    public void fanLeavesTheGame() throws Exception {
        Player fay = Player.register("Fay", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        Player gus = Player.register("Gus", 26, AllProtosRefList.UserGender.Male, 50.44, 30.51);
        Activity screen = AppHost.signIn(fay);
        // Ida subscribes before the game starts, so the push sent when Fay leaves is already
        // captured for awaitPush at the end.
        ida.listen("GameSearch", "OnUserLeftGame");
        GameSetup.start(ida, fay, gus);
        ChatGameActivity game = GameSetup.follow(screen, 30000, ChatGameActivity.class);

        game.findViewById(R.id.ivExit).performClick();
        ExitGameActivity exit = GameSetup.follow(game, 5000, ExitGameActivity.class);
        exit.findViewById(R.id.llCancel).performClick();
        // This is checked straight after the click, so cancelling must finish the exit screen
        // without any app time passing.
        assertTrue(exit.isFinishing());
        game.findViewById(R.id.ivExit).performClick();
        // The first exit screen is finished, so the second click must start a new one; follow
        // therefore starts from the game screen again.
        exit = GameSetup.follow(game, 5000, ExitGameActivity.class);
        exit.findViewById(R.id.tvExit).performClick();

        GameSetup.follow(exit, 5000, GameCreatingActivity.class);
        // The push's first argument is the leaving user's id as a string. The 5 s wait covers the
        // server sending it.
        assertEquals(fay.userId, ida.awaitPush("OnUserLeftGame", 5000)[0].getAsString());
    }
}
