/*
 * Checks that starting a game from the fans screen opens the game chat with the user as idol. Bob
 * becomes Ann's fan and listens for OnGameStarted. Ann presses the active start button, and the
 * chat must follow. The check is made from both sides: Ann's chat controller reports her as idol,
 * and Bob's push and his GetGame answer name Ann as the idol.
 */
package social.game.socialnetwork.game;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.chat.ChatGameActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartGameTest {

    /** With a fan I start the game from my fans: the fan is invited, and I enter the game chat as its idol. */
    @Test
    public void startingWithMyFanOpensTheGameChat() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        // Listening is set up before the start, so the push cannot be missed.
        Player bob = People.searching("Bob", 27, AllProtosRefList.UserGender.Male, Color.BLUE).listen("GameSearch", "OnGameStarted");
        final Activity fans = People.openMyFans(ann, bob);

        fans.findViewById(R.id.startGameActive).performClick();

        Activity chat = AppHost.follow(fans, 15000, ChatGameActivity.class);
        assertTrue(chat instanceof ChatGameActivity);
        assertTrue(CtrlReg.get().chatGameController.isIdolThisUser());
        People.awaitPush(bob, "OnGameStarted", 5000);
        // Read through Bob's session, so the idol is confirmed by the invited side.
        AllProtosRefList.CurrentGameDto bobs = AllProtosRefList.CurrentGameDto.parseFrom(bob.callChunked("GameSearch", "GetGame", "en"));
        assertEquals(ann.userId, bobs.getGame().getIdolUser().getUserId());
    }
}
