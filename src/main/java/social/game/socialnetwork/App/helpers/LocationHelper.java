/*
 * Gets the device position and passes it to the server, analytics and the local account, then
 * notifies registered listeners. init must run first: it sets the context and creates the listener
 * list. A GPSTracker fix goes to updateLocation either at once or on the first change.
 * updateLocation sends the position to the profile controller and asks the auth controller for
 * city and country, each only when its own connection is Connected. It then always sets the
 * analytics location, sends device statistics and stores the position on AccountUser. Listener
 * callbacks run on a copy of the list while holding mutex.
 */
package social.game.socialnetwork.App.helpers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import microsoft.aspnet.signalr.client.ConnectionState;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.conrollers.ConnectionController;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.auth.control.AuthController;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.GPSTracker;

public class LocationHelper {
	private static Context context;
	/**
	 * Created by init. Adding, removing and iterating all lock the same mutex.
	 */
	private static List<OnLocationSent> onLocationSent;
	private static final Object mutex = new Object();
	
	private LocationHelper() {
		
	}
	
	public static void init(Context c) {
		context = c;
		onLocationSent = Collections.synchronizedList(new ArrayList<OnLocationSent>());
	}

	public interface OnLocationSent {
		public void onLocationSend();
		public void onGeoNameReceived();
	}
	
	public static void setOnLocationSent(OnLocationSent l) {
		synchronized (mutex) {
			// Duplicates are kept, so a listener added twice is called twice. remove takes out
			// only one occurrence.
			onLocationSent.add(l);
		}
		Log.d("LOC", "SET onLocationSent");
	}
	
	public static void removeOnLocationSent(OnLocationSent l) {
		synchronized (mutex) {
			onLocationSent.remove(l);
		}
		Log.d("LOC", "REMOVE onLocationSent");
	}
	
	public static void getRealCoordinates() {
		Log.d("LOC", "getRealCoordinates");
		// Each call creates a new tracker. Its listener stops GPS on the first non-null fix and
		// forwards that fix.
		final GPSTracker gpsTracker = new GPSTracker(context);
		gpsTracker.setLocationChangeListener(new GPSTracker.OnLocationChangedListener() {
			
			@Override
			public void onLocationChanged(Location l) {
				if (l != null) {
					gpsTracker.stopUsingGPS();
					updateLocation(l.getLatitude(), l.getLongitude());
				}
			}
		});
		// If a fix is already available, GPS is stopped and that fix is sent at once. Otherwise
		// the change listener above sends the first non-null fix.
		if ((gpsTracker.getLocation() != null)) {
			gpsTracker.stopUsingGPS();
			updateLocation(gpsTracker.getLocation().getLatitude(), gpsTracker
					.getLocation().getLongitude());
		}
	}
	
	
	public static void updateLocation(double newLat, double newLon) {
		Log.d("LOC", "Appeared location : newLat: " + newLat + "  ; newLon: "
				+ newLon);
		
		// When the main connection is not Connected, the server gets no update and listeners get
		// no onLocationSend for this position. Errors are ignored.
		if (ConnectionController.get().getConnection().getState() == ConnectionState.Connected) 
			CtrlReg.get().profileController.updateUserLocation(newLat, newLon,
					new BaseController.OnCompletionListener() {
				
				@Override
				public void onError(String error) {

				}
				
				@Override
				public void onComplete(String str) {
					Log.d("LOC", "updateUserLocation finished");
					
					// A copy, because a listener may remove itself inside onLocationSend (the
					// lock is reentrant on the same thread).
					try {
						synchronized (mutex) {
							if (onLocationSent != null)
								for (OnLocationSent l : new ArrayList<OnLocationSent>(onLocationSent))
									l.onLocationSend();
						}
					} catch (ConcurrentModificationException e) {

					}
				}
			});
		
		// Independent of the check above: the place-name lookup needs only the auth connection.
		if(ConnectionController.get().getAuthConnection().getState() ==  ConnectionState.Connected) 
			CtrlReg.get().authController.getGeoNameByLocation(newLat, newLon, new AuthController.OnGeoNameReceived() {
				
				@Override
				public void onError() {
					
				}
				
				@Override
				public void geoNameReceived(String country, String city) {
					Log.d("LOC", "geoNameReceived finished");
					
					User thisUser = CtrlReg.get().profileController.getThisUser();
					// The city and country are stored on the current user and saved before any
					// listener receives onGeoNameReceived.
					thisUser.city = city;
					thisUser.country = country;
					thisUser.saveSafe();
					
					// A copy, because a listener may remove itself (the registration screen does).
					synchronized (mutex) {
						if (onLocationSent != null)
							for (OnLocationSent l : new ArrayList<OnLocationSent>(onLocationSent))
								l.onGeoNameReceived();
					}
				}
			});
		
		// The analytics location is given as floats, which keep about seven significant digits of
		// each coordinate.
		FlurryAgent.setLocation((float) newLat, (float) newLon);

		// Device statistics are sent with two empty strings and the coordinates, whatever the
		// connection states.
		if (CtrlReg.get() != null && CtrlReg.get().authController != null) {
			CtrlReg.get().authController.sendDeviceStatistics("", "",
					newLat, newLon);
		}
		
		// Stored on AccountUser even when neither server call was made.
		AccountUser.getCreateAccountUser().setLocation(newLat, newLon);
	}
	
	/**
	 * Opens the system location settings screen through its action string. Nothing is returned;
	 * the user has to turn location on there.
	 */
	public static void turnGPSOn(BaseActivity ac) {
		Intent intent = new Intent(
				"android.settings.LOCATION_SOURCE_SETTINGS");
		ac.startActivity(intent);
	}
}
