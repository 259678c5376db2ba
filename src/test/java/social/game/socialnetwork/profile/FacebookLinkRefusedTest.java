/*
 * Checks the refusal path of the settings screen's Facebook toggle: one registered user first
 * claims a Facebook id on the server through UpdateUser, then the other signs in, opens settings
 * and taps the toggle, and the test waits for the error text and checks the toggle stayed off.
 */
package social.game.socialnetwork.profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.views.Toggle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookLinkRefusedTest {

    /** Refused: a Facebook account already linked to someone else leaves the toggle off with a message. */
    @Test
    public void facebookOfAnotherUserIsRefused() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        // Bob claims 100000000000001, the same id that FacebookLinkTest sees the toggle link for
        // Ann, so Ann's tap meets an id another account already holds.
        bob.call("UserProfile", "UpdateUser", AllProtosRefList.UserRegisterDto.newBuilder()
                .setFirstName("Bob").setAge(27).setGender(AllProtosRefList.UserGender.Male)
                .setFacebookId("100000000000001").setFacebookToken("fbstandin.bob").build());
        final ProfileSettingsActivity settings = ProfileSteps.openSettings(ProfileSteps.openProfile(AppHost.signIn(ann)));
        Toggle facebook = (Toggle) settings.findViewById(R.id.toggleEnterFacebook);

        facebook.performClick();

        assertTrue(AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.visibleTexts(settings).contains(settings.getString(R.string.no_intenet_connection_line));
            }
        }));
        // This is read only after the message has shown, so the toggle is checked once the refused
        // reply has been handled.
        assertFalse(facebook.isToggleSelected());
    }
}
