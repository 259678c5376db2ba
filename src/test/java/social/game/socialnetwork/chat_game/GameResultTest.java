/*
 * Plays a full game in the app under Robolectric, with Fay signed in as one of Ida's two fans. Ida
 * and Gus act only through direct server calls. After the questions, the app must reach the
 * end-waiting screen. Ida then chooses Fay through SelectFavorite, and the result screen must
 * congratulate Fay and offer the private chat.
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
import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameResultTest {

    /** The app's user is a fan; after the questions the fan waits for the idol, who chooses her: she has won. */
    @Test
    public void fanWaitsAndWins() throws Exception {
        // The first question comes after 15 s and the questions come 8 s apart. The 30 s for the
        // idol's choice leave time to call SelectFavorite before the choice runs out. This is set
        // before any player registers or plays.
        GameSetup.shortTimes(15, 8, 30);
        Player fay = Player.register("Fay", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        Player gus = Player.register("Gus", 26, AllProtosRefList.UserGender.Male, 50.44, 30.51);
        // Only Fay runs in the app; the other two players exist only as server connections.
        Activity screen = AppHost.signIn(fay);
        // Ida is the idol, and Fay and Gus like her in that order before she starts the game.
        GameSetup.start(ida, fay, gus);

        // The 60 s cover the start delay and all questions, while follow creates each screen the
        // app starts along the way.
        GameEndWaitingActivity waiting = GameSetup.follow(screen, 60000, GameEndWaitingActivity.class);
        // The game id comes from Ida's own GetGame reply, and the favorite is Fay's user id.
        ida.call("GameSearch", "SelectFavorite", AllProtosList.GameUserFavoriteDto.newBuilder()
                .setGameId(GameSetup.gameId(ida)).setFavoriteId(fay.userId).build());

        GameEndResultActivity result = GameSetup.follow(waiting, 5000, GameEndResultActivity.class);
        assertTrue(AppHost.visibleTexts(result).contains("Congratulations!"));
        // The private chat entry must be visible for the chosen fan; the idol-left ending expects
        // it GONE.
        assertEquals(View.VISIBLE, result.findViewById(R.id.tvPrivateChatYouFan).getVisibility());
    }
}
