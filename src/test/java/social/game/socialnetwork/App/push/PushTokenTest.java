/*
 * Checks the push token end to end: the token InstanceID gives this install must reach the server
 * for each account that signs in, including a second account after a logout through the settings
 * and exit screens.
 */
package social.game.socialnetwork.App.push;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.auth.StartActivity;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.profile.ExitActivity;
import social.game.socialnetwork.profile.ProfileSteps;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    /**
     * With no refresh from the push host, the signed-in account's token is fetched, kept and sent with
     * UpdateUser: on a new install, and again for another account that signs in after a logout.
     */
    @Test
    public void signedInAccountSendsItsToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        // The token is requested with the app's sender id and the GCM scope; it belongs to the
        // install, so Ann and Bob both expect this same value.
        final String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);

        // signIn settles the app's startup calls; settings is opened only to reach the logout
        // below.
        Activity settings = ProfileSteps.openSettings(ProfileSteps.openProfile(AppHost.signIn(ann)));
        // The server keeps the token each user last sent; 20 s leaves room for the fetch and the
        // UpdateUser call.
        assertTrue(AppHost.waitFor(20000, () -> token.equals(StandInServer.started().pushTokenOf(ann.userId))));
        // The token must also be stored on the local account record as gsmToken.
        assertEquals(token, AccountUser.getCreateAccountUser().gsmToken);

        settings.findViewById(R.id.rlExit).performClick();
        // follow creates each screen the app starts, so the exit warning is a real activity that
        // can be clicked.
        Activity warning = AppHost.follow(settings, 10000, ExitActivity.class);
        warning.findViewById(R.id.tvExit).performClick();
        assertEquals(StartActivity.class, AppHost.follow(warning, 10000, StartActivity.class).getClass());
        // Bob signs in on the same install after Ann has logged out, so the same token must now be
        // recorded for Bob as well.
        AppHost.signIn(bob);
        assertTrue(AppHost.waitFor(20000, () -> token.equals(StandInServer.started().pushTokenOf(bob.userId))));
    }
}
