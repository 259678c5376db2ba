package social.game.socialnetwork.App.conrollers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import social.game.socialnetwork.App.AppConstants;

/**
 * Counts created and started activities (BaseActivity reports each lifecycle step) and tells the
 * listeners when the app as a whole goes to the foreground (started count 0 to 1), to the
 * background (1 to 0) or is destroyed (the last created activity is destroyed).
 * AppConstants.DISCONNECT_TIMEOUT_MS after going to the background the main connection is
 * stopped; coming back first cancels that, or starts the connection again if it was stopped.
 */
public class LifecycleController {
    private static final String TAG = "LifecycleController";

    private static LifecycleController instance;

    private int createdCount = 0;
    private int startedCount = 0;
    private final List<OnAppDestroy> listeners = new ArrayList<OnAppDestroy>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when the background timeout stopped a connected main connection.
     */
    private boolean disconnected = false;

    private final Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            final HubConnection con = ConnectionController.get().getConnection();
            if (con.getState() != ConnectionState.Connected) {
                return;
            }
            Log.d(TAG, "background for " + AppConstants.DISCONNECT_TIMEOUT_MS + " ms, disconnecting");
            disconnected = true;
            // Stopping may talk to the server, so it runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    con.stop();
                }
            }, TAG).start();
        }
    };

    public interface OnAppDestroy {
        void onAppGoForeground();

        void onAppGoBackground();

        void onAppDestroy();
    }

    public static synchronized LifecycleController get() {
        if (instance == null) {
            instance = new LifecycleController();
        }
        return instance;
    }

    private LifecycleController() {
    }

    public void addListener(OnAppDestroy l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(OnAppDestroy l) {
        listeners.remove(l);
    }

    public void onCreate(Activity activity) {
        createdCount++;
    }

    public void onStart(Activity activity) {
        startedCount++;
        if (startedCount == 1) {
            Log.d(TAG, "app goes foreground with " + activity.getClass().getSimpleName());
            handler.removeCallbacks(disconnectRunnable);
            if (disconnected) {
                disconnected = false;
                ConnectionController.get().startConnection(new ConnectionController.OnConnectionStarted() {
                    @Override
                    public void onConnectionStarted() {
                        Log.d(TAG, "reconnected after background");
                    }
                });
            }
            // A copy, so a listener may remove itself from inside its callback.
            for (OnAppDestroy l : new ArrayList<OnAppDestroy>(listeners)) {
                l.onAppGoForeground();
            }
        }
    }

    public void onStop(Activity activity) {
        if (startedCount > 0) {
            startedCount--;
            if (startedCount == 0) {
                Log.d(TAG, "app goes background from " + activity.getClass().getSimpleName());
                // The timeout is read now: BaseActivity raises it while the camera or gallery is
                // open.
                handler.postDelayed(disconnectRunnable, AppConstants.DISCONNECT_TIMEOUT_MS);
                for (OnAppDestroy l : new ArrayList<OnAppDestroy>(listeners)) {
                    l.onAppGoBackground();
                }
            }
        }
    }

    public void onDestroy(Activity activity) {
        if (createdCount > 0) {
            createdCount--;
            if (createdCount == 0) {
                Log.d(TAG, "last activity destroyed: " + activity.getClass().getSimpleName());
                for (OnAppDestroy l : new ArrayList<OnAppDestroy>(listeners)) {
                    l.onAppDestroy();
                }
            }
        }
    }
}
