package social.game.socialnetwork.auth;

import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.App.helpers.Gps;
import social.game.socialnetwork.AppHost;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterLocationTest {

    /**
     * Before sign-in: a fix that comes while the profile step of the registration is open names
     * its city there (the label's listener removes itself while it is called).
     */
    @Test
    public void fixDuringRegistrationShowsItsCity() throws Exception {
        LocationManager gps = Gps.on();
        AppHost.ensureServer();
        AppHost.follow(AppHost.launch(SplashActivity.class, new Intent()), 20000, StartActivity.class);
        final RegisterProfileActivity profileStep = AppHost.launch(RegisterProfileActivity.class, new Intent());

        Gps.fix(gps, 49.84, 24.03);

        assertTrue(AppHost.waitFor(10000, () -> AppHost.visibleTexts(profileStep).contains("Lviv, Ukraine")));
    }
}
