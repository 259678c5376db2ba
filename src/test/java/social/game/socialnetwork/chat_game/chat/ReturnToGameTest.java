/*
 * Checks that the app rejoins a game that is already running on the server. The game between Ida
 * and Fay starts before Fay signs in, and after signing in the app must reach the game chat
 * holding the same conversation id and idol as the server's game.
 */
package social.game.socialnetwork.chat_game.chat;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.chat_game.GameSetup;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReturnToGameTest {

    /** The fan's game runs on the server while the app is not; started again, the app asks GetGame and reopens the game. */
    @Test
    public void restartedAppReturnsToTheRunningGame() throws Exception {
        GameSetup.shortTimes(40, 30, 20);
        Player fay = Player.register("Fay", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        // The game starts before sign-in, so the app can only learn of it from the server.
        GameSetup.start(ida, fay);

        Activity screen = AppHost.signIn(fay);

        GameSetup.follow(screen, 30000, ChatGameActivity.class);
        // The controller's conversation must be the very game Fay is in on the server.
        assertEquals(GameSetup.gameId(fay), CtrlReg.get().chatGameController.getConversation().conversationId);
        assertEquals(ida.userId, CtrlReg.get().chatGameController.getIdol().userId);
    }
}
