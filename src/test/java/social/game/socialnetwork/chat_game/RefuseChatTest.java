/*
 * Drives the idol's side of a two-player game through the app's screens while Gus acts from the
 * server side. The app reaches the choose-winner screen, picks the first fan, confirms on the
 * profile screen and lands on the result screen. Gus's messages are listened for before the
 * choice, so the message sent on confirming and the one sent on refusing can be read in that
 * order.
 */
package social.game.socialnetwork.chat_game;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.game.GameCreatingActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RefuseChatTest {

    /**
     * Declining: the idol chooses Gus (Gus gets the private chat's opening line), then refuses the
     * private chat: Gus is told the idol left, the idol is back in the search.
     */
    @Test
    public void idolDeclinesThePrivateChat() throws Exception {
        GameSetup.shortTimes(12, 4, 40);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        Player gus = Player.register("Gus", 26, AllProtosRefList.UserGender.Male, 50.44, 30.51);
        Activity screen = AppHost.signIn(ida);
        GameSetup.start(ida, gus);
        // Waits up to 40000 ms for the game to reach the choose-winner screen under the shortened
        // timings set above.
        ChooseWinnerActivity choice = GameSetup.follow(screen, 40000, ChooseWinnerActivity.class);
        // Gives the fans list time to lay out, since getChildAt(0) returns null while no row is
        // shown.
        GameSetup.pass(300);
        RecyclerView fans = (RecyclerView) choice.findViewById(R.id.rvFans);
        fans.getChildAt(0).performClick();
        UserProfileChooserActivity profile = GameSetup.follow(choice, 5000, UserProfileChooserActivity.class);
        // Listening starts before the confirm tap, so the message that tap sends to Gus is not
        // missed.
        gus.listen("Chat", "ReceiveMessage");
        profile.findViewById(R.id.tvChoose).performClick();
        GameEndResultActivity result = GameSetup.follow(profile, 5000, GameEndResultActivity.class);
        assertEquals(6, GameSetup.awaitMessage(gus, 5000).getMessageContentType());

        // Refusing must take the app back to game creation and send Gus a second message.
        result.findViewById(R.id.tvRefuseChat).performClick();

        GameSetup.follow(result, 5000, GameCreatingActivity.class);
        AllProtosRefList.MessageDto left = GameSetup.awaitMessage(gus, 5000);
        assertEquals(5, left.getMessageContentType());
        // The refusal shows only as this JSON flag inside the message content.
        assertTrue(left.getMessageContent().contains("\"isLeftFromGame\":true"));
    }
}
