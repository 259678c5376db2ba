/*
 * Checks a fan's result screen when the idol leaves in the middle of the game. Fay and Ida play
 * alone, and no game times are set here. Once Fay's game screen is open, Ida calls LeaveGame with
 * the id from GetGame. Fay's app must then show the idol-left text and an exit button, with no
 * private chat.
 */
package social.game.socialnetwork.chat_game;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.chat.ChatGameActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IdolLeftGameTest {

    /** Another ending: the idol leaves during the questions; the fan sees "the idol left" and can only exit. */
    @Test
    public void fanSeesTheIdolLeave() throws Exception {
        Player fay = Player.register("Fay", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        Activity screen = AppHost.signIn(fay);
        GameSetup.start(ida, fay);
        // This allows 30 s from the start of the game until the game screen is created.
        ChatGameActivity game = GameSetup.follow(screen, 30000, ChatGameActivity.class);

        ida.call("GameSearch", "LeaveGame", GameSetup.gameId(ida));

        // The result screen is followed from the game screen, because the game screen starts it
        // after the leave push.
        GameEndResultActivity result = GameSetup.follow(game, 5000, GameEndResultActivity.class);
        assertTrue(AppHost.visibleTexts(result).contains("The idol left the game"));
        assertEquals(View.VISIBLE, result.findViewById(R.id.tvExit).getVisibility());
        // GONE rather than INVISIBLE, so the entry takes no space on the result screen.
        assertEquals(View.GONE, result.findViewById(R.id.tvPrivateChatYouFan).getVisibility());
    }
}
