/*
 * Checks the timeout ending. The idol gets only 3 s to choose and never calls SelectFavorite.
 * Fay's app must then go from sign-in, through the game, to a result screen saying nobody was
 * chosen.
 */
package social.game.socialnetwork.chat_game;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NobodyChosenTest {

    /** Another ending: the idol lets the choice time run out; the waiting fan is told nobody was chosen. */
    @Test
    public void waitingFanHearsNobodyWasChosen() throws Exception {
        // The choice window is 3 s here against 30 s in the winning tests, so it runs out soon
        // after the last question.
        GameSetup.shortTimes(15, 8, 3);
        Player fay = Player.register("Fay", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        Activity screen = AppHost.signIn(fay);
        GameSetup.start(ida, fay);

        // The 70 s cover the 15 s start, the questions and the short choice window; follow passes
        // the game and waiting screens on its way.
        GameEndResultActivity result = GameSetup.follow(screen, 70000, GameEndResultActivity.class);
        assertTrue(AppHost.visibleTexts(result).contains("Nobody was chosen"));
    }
}
