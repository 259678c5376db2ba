/*
 * Registers itself with the LocationManager for network and then GPS updates, at most once per
 * minute or 10 metres and delivered on the main looper. Before any update arrives, location holds
 * the later of the two last known fixes. Each fix delivered afterwards replaces it outright, with
 * no comparison of time or accuracy between providers, and is handed to the listener if one is
 * set.
 */
package social.game.socialnetwork.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Asks the LocationManager for GPS and network fixes. getLocation gives the newest fix seen, or
 * the last known one when none arrived yet, or null. Fixes also go to the listener until
 * stopUsingGPS.
 */
public class GPSTracker implements LocationListener {
    private static final String TAG = "GPSTracker";
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private final LocationManager locationManager;
    private Location location;
    private OnLocationChangedListener listener;

    public interface OnLocationChangedListener {
        void onLocationChanged(Location l);
    }

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // With no LocationManager nothing is requested, getLocation stays null and stopUsingGPS
        // does nothing.
        if (locationManager == null) {
            return;
        }
        requestUpdates(LocationManager.NETWORK_PROVIDER);
        requestUpdates(LocationManager.GPS_PROVIDER);
    }

    private void requestUpdates(String provider) {
        try {
            // The enabled check happens once here, and onProviderEnabled is empty, so a provider
            // switched on later is not requested.
            if (!locationManager.isProviderEnabled(provider)) {
                return;
            }
            // The main looper makes the callbacks arrive on the main thread whichever thread
            // builds the tracker.
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            Location last = locationManager.getLastKnownLocation(provider);
            // Network is asked first, so the GPS fix replaces it only when its time is later.
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        } catch (SecurityException e) {
            // No location permission: this provider gives nothing.
            Log.e(TAG, provider + ": " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, provider + ": " + e.getMessage());
        }
    }

    public void setLocationChangeListener(OnLocationChangedListener listener) {
        this.listener = listener;
    }

    public Location getLocation() {
        return location;
    }

    public void stopUsingGPS() {
        if (locationManager != null) {
            // Removes this listener from both providers at once.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location l) {
        // Replaces the stored fix whichever provider sent it.
        location = l;
        if (listener != null) {
            listener.onLocationChanged(l);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
