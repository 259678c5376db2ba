/*
 * Signs a registered user in and checks the activity reports the server has recorded: the game
 * screen reports exactly twice and the splash screen never does.
 */
package social.game.socialnetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UsageReportTest {

    /** Each screen but the splash reports itself by the GET and by the AndroidActivityChanged hub call. */
    @Test
    public void eachScreenButTheSplashReportsItself() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);

        AppHost.signIn(ann);

        // Reports are matched as the device id, a space and the activity's simple name; two are
        // expected for one screen, one from each of the two routes in the test's comment.
        final String gameScreen = App.getDeviceId_2() + " GameCreatingActivity";
        assertTrue(AppHost.waitFor(10000, () -> Collections.frequency(reports(), gameScreen) == 2));
        assertEquals(0, Collections.frequency(reports(), App.getDeviceId_2() + " SplashActivity"));
    }

    private static List<String> reports() {
        return StandInServer.started().activityReports();
    }
}
