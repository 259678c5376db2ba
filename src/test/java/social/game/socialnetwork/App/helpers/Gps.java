/*
 * Prepares location for the app under test: on() grants both location permissions and enables the
 * GPS provider on Robolectric's shadows, and fix() pushes one location through the manager that
 * on() returned.
 */
package social.game.socialnetwork.App.helpers;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The device's GPS in the tests: switched on with the app allowed to read it, and a fix arriving. */
public final class Gps {

    private Gps() {
    }

    public static LocationManager on() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locationManager;
    }

    public static void fix(LocationManager locationManager, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current wall-clock time, so it reads as fresh rather than as
        // time zero.
        location.setTime(System.currentTimeMillis());
        // Robolectric delivers the fix to GPS listeners and keeps it as the last known location,
        // so code that asks later still finds it.
        Shadows.shadowOf(locationManager).simulateLocation(location);
    }
}
