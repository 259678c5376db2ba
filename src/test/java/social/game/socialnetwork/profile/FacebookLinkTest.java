/*
 * Drives the settings screen's Facebook toggle through a link and then an unlink. Each time it
 * checks both the server's record of the user, read back through GiveMyUser, and the locally
 * stored AccountUser; the helpers build the conditions polled by AppHost.waitFor.
 */
package social.game.socialnetwork.profile;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.views.Toggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookLinkTest {

    /** The toggle links the Facebook account to mine on the server, and unlinks it again. */
    @Test
    public void toggleLinksAndUnlinksFacebook() throws Exception {
        final Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        ProfileSettingsActivity settings = ProfileSteps.openSettings(ProfileSteps.openProfile(AppHost.signIn(ann)));
        final Toggle facebook = (Toggle) settings.findViewById(R.id.toggleEnterFacebook);

        facebook.performClick();
        assertTrue(AppHost.waitFor(10000, selected(facebook, true)));
        // Both the server copy and AccountUser must hold the linked id, because the toggle turning
        // on would not by itself show that the link reached the server.
        assertEquals("100000000000001", facebookIdOf(ann));
        assertEquals("100000000000001", AccountUser.getCreateAccountUser().fbAccessId);

        facebook.performClick();
        // The unlink is awaited on the server first, where the id reads back as empty. Only then
        // are the toggle and the local fbAccessId checked, and fbAccessId must go back to null,
        // not to an empty string.
        assertTrue(AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return facebookIdOf(ann).isEmpty();
            }
        }));
        assertTrue(AppHost.waitFor(5000, selected(facebook, false)));
        assertTrue(AppHost.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountUser.getCreateAccountUser().fbAccessId == null;
            }
        }));
    }

    /**
     * GiveMyUser answers with Base64 text of a serialized UserDto, which is decoded and parsed to
     * read the Facebook id the server keeps.
     */
    private static String facebookIdOf(Player player) throws Exception {
        return AllProtosRefList.UserDto.parseFrom(Base64.decode(player.call("UserProfile", "GiveMyUser"), Base64.DEFAULT)).getFacebookId();
    }

    /**
     * Gives a condition that is true once the toggle's selected state equals on.
     */
    private static Callable<Boolean> selected(final Toggle toggle, final boolean on) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toggle.isToggleSelected() == on;
            }
        };
    }
}
