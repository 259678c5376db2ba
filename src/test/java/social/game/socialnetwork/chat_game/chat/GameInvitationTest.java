/*
 * Checks that a game started from the server side with the signed-in Fay among its players first
 * shows her an invitation dialog naming Ida, and then moves the app into the game chat.
 */
package social.game.socialnetwork.chat_game.chat;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.GameSetup;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameInvitationTest {

    /** The idol starts a game with the app's user as a fan: the invitation names the idol, then the game chat opens. */
    @Test
    public void fanIsInvitedAndEntersTheGame() throws Exception {
        Player fay = Player.register("Fay", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        Activity screen = AppHost.signIn(fay);

        GameSetup.start(ida, fay);

        // Waits until any dialog has been shown; the latest one is taken to be the invitation.
        AppHost.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog invitation = ShadowDialog.getLatestDialog();
        // The invitation text must begin with the idol's first name followed by a space.
        assertTrue(((TextView) invitation.findViewById(R.id.tvGameInvite)).getText().toString().startsWith("Ida "));
        // The signed-in screen is still not the game chat; the game opens as a new activity, which
        // is awaited next.
        assertFalse(screen instanceof ChatGameActivity);
        GameSetup.follow(screen, 30000, ChatGameActivity.class);
    }
}
