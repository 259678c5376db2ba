package social.game.socialnetwork.App.push;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    /** J51: a token refresh from the push host fetches the token, keeps it and sends it to the server with UpdateUser. */
    @Test
    public void refreshedTokenReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        AppHost.signIn(ann);
        assertEquals("", StandInServer.started().pushTokenOf(ann.userId));

        // the push host's part: it starts the service whose intent filter takes a token refresh
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName());
        String service = app.getPackageManager().resolveService(refresh, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), refresh).create().startCommand(0, 1);

        final String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        assertTrue(AppHost.waitFor(20000, () -> token.equals(StandInServer.started().pushTokenOf(ann.userId))));
        assertEquals(token, AccountUser.getCreateAccountUser().gsmToken);
    }
}
