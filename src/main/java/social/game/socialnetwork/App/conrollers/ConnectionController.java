package social.game.socialnetwork.App.conrollers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.StateChangedCallback;
import microsoft.aspnet.signalr.client.hubs.HubConnection;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.helpers.LocationHelper;
import social.game.socialnetwork.App.Commander;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.game.control.GameCreationController;
import social.game.socialnetwork.model.effect.Effect;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.util.loggers.Logger;

/**
 * Process-wide owner of the two hub connections. The auth connection serves the RegisterUser hub
 * before sign-in; the main connection carries the auth token and serves the other hubs. Both are
 * created Disconnected, so the controllers can create their hub proxies on them. The token is kept
 * in SharedPreferences across starts.
 */
public class ConnectionController {
    private static final String TAG = "ConnectionController";

    private static final String AUTH_TOKEN = "authToken";
    private static final String AUTH_TOKEN_HEADER = "authtoken";

    /** How long a started connection waits for the server's Welcome. */
    private static final int WELCOME_TIMEOUT = 3000;
    /** Delay before the main connection is tried again after it failed or was lost. */
    private static final int RECONNECT_DELAY = 5000;

    private static ConnectionController instance;

    private volatile HubConnection authConnection;
    private final HubConnection connection;

    private volatile boolean authConnectionWelcome = false;
    private volatile boolean connectionWelcome = false;
    private final Object welcomeLock = new Object();

    /** True from startConnection until the auth connection takes over again. */
    private volatile boolean connectionWanted = false;
    private final List<OnConnectionStarted> startedListeners = new ArrayList<>();

    /** Starts and retries run here, one at a time, off the main thread. */
    private final Handler backHandler;

    public interface OnConnectionStarted {
        void onConnectionStarted();
    }

    public interface OnFinished {
        void onFinished();
    }

    private ConnectionController() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        backHandler = new Handler(thread.getLooper());

        authConnection = createAuthConnection();
        connection = new HubConnection(AppConstants.getServerPath(), null, true, new Logger(Logger.CONNECTION_LOGGER));
        listenState(connection);
    }

    public static synchronized ConnectionController get() {
        if (instance == null) {
            instance = new ConnectionController();
        }
        return instance;
    }

    /**
     * Replaces the auth connection with a fresh Disconnected one, on which hub proxies can be
     * created. The old one is stopped.
     */
    public static synchronized void recreateAuth() {
        HubConnection old = get().authConnection;
        get().authConnection = get().createAuthConnection();
        old.stop();
    }

    private HubConnection createAuthConnection() {
        HubConnection con = new HubConnection(AppConstants.getServerPath(), null, true, new Logger(Logger.AUTH_CONNECTION_LOGGER));
        listenState(con);
        return con;
    }

    /**
     * A connection that comes up means the server is reachable; one that fails or is lost means it
     * is not. A lost main connection is tried again while it is wanted.
     */
    private void listenState(final HubConnection con) {
        con.stateChanged(new StateChangedCallback() {
            @Override
            public void stateChanged(ConnectionState oldState, ConnectionState newState) {
                Log.d(TAG, (con == connection ? "main" : "auth") + " connection " + oldState + " -> " + newState);
                if (newState == ConnectionState.Connected) {
                    InternetConnectionControl.get().setInternetAvailiable(true);
                }
            }
        });
        con.error(new ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                Log.e(TAG, (con == connection ? "main" : "auth") + " connection error : " + error);
                InternetConnectionControl.get().setInternetAvailiable(false);
                if (con == connection && connectionWanted) {
                    backHandler.removeCallbacks(startConnectionRunnable);
                    backHandler.postDelayed(startConnectionRunnable, RECONNECT_DELAY);
                }
            }
        });
    }

    public HubConnection getConnection() {
        return connection;
    }

    public HubConnection getAuthConnection() {
        return authConnection;
    }

    public String getAuthToken() {
        return getPrefs().getString(AUTH_TOKEN, null);
    }

    public void saveToken(String token) {
        getPrefs().edit().putString(AUTH_TOKEN, token).apply();
    }

    public void clearAuthToken() {
        getPrefs().edit().remove(AUTH_TOKEN).apply();
        setTokenHeader(connection, null);
        setTokenHeader(authConnection, null);
    }

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    /**
     * The main connection sends the token from its next start on.
     */
    public void setAuthTokenHeader(String token) {
        setTokenHeader(connection, token);
    }

    private static void setTokenHeader(HubConnection con, String token) {
        if (token == null) {
            con.getHeaders().remove(AUTH_TOKEN_HEADER);
        } else {
            con.getHeaders().put(AUTH_TOKEN_HEADER, token);
        }
    }

    public void setAuthConnectionWelcome(boolean welcome) {
        synchronized (welcomeLock) {
            authConnectionWelcome = welcome;
            welcomeLock.notifyAll();
        }
    }

    public void setConnectionWelcome(boolean welcome) {
        synchronized (welcomeLock) {
            connectionWelcome = welcome;
            welcomeLock.notifyAll();
        }
    }

    /**
     * Starts the main connection in the background. The listener (may be null) is called on the
     * main thread once the connection is up and the server's Welcome came, or WELCOME_TIMEOUT
     * passed. If the start fails it is tried again every RECONNECT_DELAY ms.
     */
    public void startConnection(OnConnectionStarted l) {
        connectionWanted = true;
        if (l != null) {
            synchronized (startedListeners) {
                startedListeners.add(l);
            }
        }
        backHandler.removeCallbacks(startConnectionRunnable);
        backHandler.post(startConnectionRunnable);
    }

    private final Runnable startConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (!connectionWanted) {
                return;
            }
            // after a failed start the error callback has already planned the next try
            if (connection.getState() == ConnectionState.Disconnected && !startAndWait(connection, false)) {
                return;
            }
            if (connection.getState() == ConnectionState.Connected) {
                notifyStarted();
                // the device's location goes to the server each time the main connection comes up
                App.getConnHandler().post(shareLocation);
                App.getConnHandler().post(syncCatalogues);
                App.getConnHandler().post(restoreGame);
            }
        }
    };

    /**
     * After sign-in the gift and effect catalogues are fetched and stored; the present and effect
     * pickers then read them again.
     */
    private final Runnable syncCatalogues = new Runnable() {
        @Override
        public void run() {
            CtrlReg.get().profileController.getGifts(new BaseController.OnCompletionListener() {
                @Override
                public void onComplete(String value) {
                    Commander.getInstance().presentProvider.load();
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "GetGifts failed");
                }
            });
            CtrlReg.get().profileController.getEffects(new BaseController.OnCompletionListener() {
                @Override
                public void onComplete(String value) {
                    // read before the download thread starts: a read while it runs reloads the
                    // rows it is filling in
                    Effect.createPaintEffect();
                    Commander.getInstance().effectsProvider.load();
                    Effect.downloadEffects();
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "GetEffects failed");
                }
            });
        }
    };

    /**
     * A game the server still runs for this user (the app was restarted during it) is set up again
     * as when it started, so its pushes find it; a game still in its questions opens again.
     */
    private final Runnable restoreGame = new Runnable() {
        @Override
        public void run() {
            if (CtrlReg.get().chatGameController.getConversation() != null) {
                return;
            }
            CtrlReg.get().gameCreationController.getGame(new GameCreationController.OnGameRestart() {
                @Override
                public void onRestart(AllProtosRefList.CurrentGameDto currentGame, int timeLeft, AllProtosRefList.GameStatus status) {
                    Log.d(TAG, "restoring game " + currentGame.getGame().getConversation().getConversationId() + " " + status);
                    CtrlReg.get().gameCreationController.initGame(currentGame.getGame(), currentGame.getGame().getGameTime());
                    if (status == AllProtosRefList.GameStatus.Active) {
                        App.getContext().sendOrderedBroadcast(new Intent(AppConstants.BROADCAST_ACTION_START_GAME), AppConstants.BROADCAST_PERMISSION);
                    }
                }

                @Override
                public void onError() {
                    Log.e(TAG, "GetGame failed");
                }

                @Override
                public void onNoGame() {
                }
            });
        }
    };

    private final Runnable shareLocation = new Runnable() {
        @Override
        public void run() {
            LocationHelper.getRealCoordinates();
        }
    };

    /**
     * Starts the connection and waits until it is up and its Welcome came; false if it failed.
     */
    private boolean startAndWait(HubConnection con, boolean auth) {
        if (auth) {
            setAuthConnectionWelcome(false);
        } else {
            setConnectionWelcome(false);
        }
        try {
            con.start().get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, (auth ? "auth" : "main") + " connection start failed : " + e.getMessage());
            return false;
        }
        waitForWelcome(auth);
        return true;
    }

    /**
     * The server sends Welcome (and its clock) first on each connection; the hub controllers set
     * the flags from it.
     */
    private void waitForWelcome(boolean auth) {
        long end = System.currentTimeMillis() + WELCOME_TIMEOUT;
        synchronized (welcomeLock) {
            long left = WELCOME_TIMEOUT;
            while (!(auth ? authConnectionWelcome : connectionWelcome) && left > 0) {
                try {
                    welcomeLock.wait(left);
                } catch (InterruptedException e) {
                    return;
                }
                left = end - System.currentTimeMillis();
            }
        }
        if (!(auth ? authConnectionWelcome : connectionWelcome)) {
            Log.e(TAG, "no Welcome on the " + (auth ? "auth" : "main") + " connection");
        }
    }

    private void notifyStarted() {
        final List<OnConnectionStarted> listeners;
        synchronized (startedListeners) {
            listeners = new ArrayList<>(startedListeners);
            startedListeners.clear();
        }
        for (final OnConnectionStarted l : listeners) {
            App.getConnHandler().post(new Runnable() {
                @Override
                public void run() {
                    l.onConnectionStarted();
                }
            });
        }
    }

    public void stopAuthConnection() {
        authConnectionWelcome = false;
        authConnection.stop();
    }

    /**
     * Starts the auth connection and waits until it is up or failed. It carries the saved token,
     * because CheckUserAccess takes the token from the connection. With forseRestart (the process
     * came back in an inner screen, where the splash login does not run) and a saved token, the
     * main connection is started instead.
     */
    public void onStartAuthConnectionSync(boolean forseRestart) {
        String token = getAuthToken();
        if (forseRestart && token != null) {
            setAuthTokenHeader(token);
            startConnection(null);
            return;
        }
        startAuthConnectionSync(token);
    }

    private void startAuthConnectionSync(String token) {
        HubConnection con = authConnection;
        if (con.getState() != ConnectionState.Disconnected) {
            return;
        }
        setTokenHeader(con, token);
        startAndWait(con, true);
    }

    /**
     * Login could not reach the server: the app goes on offline, and the main connection with the
     * saved token is tried until it comes up.
     */
    public void onAppStartedNoInet() {
        Log.d(TAG, "onAppStartedNoInet");
        InternetConnectionControl.get().setInternetAvailiable(false);
        stopAuthConnection();
        setAuthTokenHeader(getAuthToken());
        connectionWanted = true;
        backHandler.removeCallbacks(startConnectionRunnable);
        backHandler.postDelayed(startConnectionRunnable, RECONNECT_DELAY);
    }

    /**
     * Sign-out: stops the main connection and brings the auth connection back, without a token.
     * onFinished runs on the main thread.
     */
    public static class StartAuthConnAsync extends AsyncTask<Void, Void, Void> {
        private OnFinished listener;

        public StartAuthConnAsync(OnFinished l) {
            this.listener = l;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ConnectionController cc = ConnectionController.get();
            cc.connectionWanted = false;
            cc.backHandler.removeCallbacks(cc.startConnectionRunnable);
            cc.connection.stop();
            setTokenHeader(cc.connection, null);
            cc.startAuthConnectionSync(null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }
}
