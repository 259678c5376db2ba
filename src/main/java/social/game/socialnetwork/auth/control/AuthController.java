/*
 * Sends authentication requests over a SignalR hub proxy on the auth connection and turns the
 * string replies into callbacks. Request payloads are protobuf messages converted to strings with
 * getStringFromByte, and replies are converted back with getByteFromString. For Facebook login and
 * registration, the reply is an operation ID; ChunksHelper delivers the full protobuf
 * UserResultDto for that ID once all of it has arrived. On success, the access token is saved and
 * set as a header, the auth connection is stopped and the main connection is started. authHub is
 * assigned only in createHubAndSubscribe, so every request method needs that call to have run
 * first.
 */
package social.game.socialnetwork.auth.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonElement;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.InvalidStateException;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.conrollers.ConnectionController;
import social.game.socialnetwork.App.helpers.ChunksHelper;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.App.http_helpers.FileSync;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

public class AuthController extends BaseController {

    /**
     * Hub name on the auth connection; the constants below are server method names invoked on it.
     */
    private static final String AUTH_HUB            = "RegisterUser";
    private static final String REGISTER_METHOD     = "RegisterNewUser";
    private static final String LOGIN_WITH_FACEBOOK_TOKEN = "LoginWithFacebookToken";

    private static final String ACTIVITY_CHANGED    = "AndroidActivityChanged";
    private static final String GET_GEO_NAME_BY_LOCATION = "GetGeoNameByLocation";
    private static final String CHECK_USER_ACCESS   = "CheckUserAccess";
    private static final String SET_DEVICE_PARAMS   = "SetDeviceParams";

    /**
     * Preference key for the flag that GsmIniter writes and that isTokenSent and clear read.
     */
    private static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    /**
     * Result strings passed to OnCompletionListener.onComplete by loginWithFacebookToken; callers
     * switch on these exact values.
     */
    public static final String USER_EXISTS= "USER_EXISTS";
    public static final String USER_NOT_EXISTS= "USER_NOT_EXISTS";

    public static final String TAG="Auth";

    /**
     * Every request in this class goes through this proxy; it can also hold the profile
     * controller's hub when creating the proxy fails.
     */
    private HubProxy authHub;

    /**
     * Exactly one of the two methods is called per getGeoNameByLocation request that reaches
     * either of its callbacks.
     */
    public interface OnGeoNameReceived{
        void geoNameReceived(String country,String city);
        void onError();
    }



    public AuthController(Context appContext) {

        super(appContext);
    }

    @Override
    protected void createHubAndSubscribe() {

        // A connection that is not Disconnected is recreated before creating the proxy, and the
        // stack trace is printed as a diagnostic.
        if(ConnectionController.get().getAuthConnection().getState()!=ConnectionState.Disconnected){

            App.printStackTrace("ConnectionController.get().getAuthConnection().getState() != ConnectionState.Disconnected");
            ConnectionController.recreateAuth();
        }

        try {
            authHub = ConnectionController.get().getAuthConnection().createHubProxy(AUTH_HUB);
        } catch (InvalidStateException e) {
            // When the auth connection refuses a new proxy, the profile controller's hub is used
            // instead, so the handlers below attach to that hub.
            authHub=CtrlReg.get().profileController.getUserProfileHub();
        }
        // Chunk handling is subscribed first, so the chunked replies that login and registration
        // wait for can be received on this hub.
        subscribeOnReceiveChunks(authHub);

        authHub.subscribe("Welcome").addReceivedHandler(new Action<JsonElement[]>() {

            @Override
            public void run(JsonElement[] jsonElements) throws Exception {

                ConnectionController.get().setAuthConnectionWelcome(true);
                // The first argument of the Welcome message is the server time as a long; it is
                // passed to TimeUtils, and the auth connection is marked as welcomed.
                final long serverTime = jsonElements[0].getAsLong();
                TimeUtils.setServerTime(serverTime);
            }
        });
    }

    public void getGeoNameByLocation( double lat, double lon, final OnGeoNameReceived listener) {

        // The location is sent as a LocationDto holding the app language code and the coordinates,
        // serialised to bytes and then to a string.
        AllProtosList.LocationDto.Builder builder  = AllProtosList.LocationDto.newBuilder();
        builder.setLanguageCode(App.getLangCode());
        builder.setLatitude(lat);
        builder.setLongitude(lon);

        byte[] locationBytes = builder.build().toByteArray();
        String encodedLocation = getStringFromByte(locationBytes);


        invokeAuthConnMethod(authHub, GET_GEO_NAME_BY_LOCATION, new OnFinishedListener() {

            @Override
            public void onFinished(String bytes) {

                // A null reply and a reply that fails to parse both end in onError, so the
                // listener never receives partial data.
                if (bytes == null) {
                    listener.onError();
                    return;
                }

                try {
                    AllProtosList.GeoNameDto dto = AllProtosList.GeoNameDto.parseFrom(getByteFromString(bytes));
                    listener.geoNameReceived(dto.getCountry(), dto.getCity());
                } catch (InvalidProtocolBufferException e) {
                    listener.onError();
                }

            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {

                listener.onError();

            }
        }, encodedLocation);

    }

    /**
     * Reports the current screen name together with the device ID; the reply content is ignored.
     */
    public void sendActivityChanged(final String ActivityName) {

        invokeAuthConnMethod(authHub, ACTIVITY_CHANGED, new OnFinishedListener() {

            @Override
            public void onFinished(String bytes) {

                Log.d("YYU", "onFinished AUTH");

            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {

                Log.d("YYU", "onExceptionRasied AUTH");
                // On failure, the same report is retried through the profile controller rather
                // than over the auth hub.
                CtrlReg.get().profileController.sendActivityChanged(ActivityName);

            }
        }, App.getDeviceId_2(), ActivityName);
    }

    /**
     * Fire-and-forget request: both callbacks are empty, so success and failure look the same to
     * the caller.
     */
    public void sendDeviceStatistics(final String intIp, final String extIp, final double latitude, final double longitude) {

        invokeAuthConnMethod(authHub, SET_DEVICE_PARAMS, new OnFinishedListener() {

            @Override
            public void onFinished(String bytes) { }

            @Override
            public void onExceptionRasied(ExecutionException ex) { }
        }, App.getDeviceId_2(), intIp, extIp, latitude, longitude);
    }

    public void login(final OnCompletionListener listener) {

        Log.d(TAG, "login");

        // Without a stored auth token, the server is not contacted and the listener gets onError
        // with an empty message.
        if(ConnectionController.get().getAuthToken()!=null){

            Log.d(TAG, "getAuthToken() != null");
            invokeAuthConnMethod(authHub, CHECK_USER_ACCESS, new OnFinishedListener() {

                @Override
                public void onFinished(final String str) {

                    // The reply is the user ID; null, empty or "0" all count as access denied.
                    if (str == null || str.length() == 0 || str.equalsIgnoreCase("0")) {

                        listener.onError("");
                        Log.d(TAG, "str == null");
                        return;
                    }
                    // A user already in the local database is made current at once; otherwise the
                    // user is fetched from the server after the main connection starts.
                    final User user = User.selectById(str);

                    if (user != null) {

                        CtrlReg.get().profileController.setThisUser(user);
                    }

                    // The auth connection is stopped and the stored token is set as the header
                    // before the main connection starts, so the new connection carries the token.
                    ConnectionController.get().stopAuthConnection();
                    ConnectionController.get().setAuthTokenHeader(ConnectionController.get().getAuthToken());

                    ConnectionController.get().startConnection(new ConnectionController.OnConnectionStarted() {

                        @Override
                        public void onConnectionStarted() {

                            if (user == null) {

                                CtrlReg.get().profileController.retrieveMyUser(new OnCompletionListener() {

                                    @Override
                                    public void onComplete(String s) {
                                        // The listener receives the user ID string from the access
                                        // check, not the string from retrieveMyUser.
                                        listener.onComplete(str);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        listener.onError(error);
                                    }
                                });
                            } else {
                                listener.onComplete(str);
                            }
                        }
                    });
                }

                @Override
                public void onExceptionRasied(ExecutionException ex) {

                    // Timeouts and connection failures switch the app to offline mode and complete
                    // with an empty string, so callers can tell offline startup apart from an
                    // error, which is reported through onError.
                    if (ex instanceof TimeoutExecutionException || ex instanceof ConnectionExecutionException) {
                        ConnectionController.get().onAppStartedNoInet();
                        listener.onComplete("");
                        return;
                    }
                    listener.onError("");
                }
            });
        }else{

            Log.d(TAG, "getAuthToken() == null");
            listener.onError("");
        }
    }

    public void loginWithFacebookToken(String facebookToken, final OnCompletionListener listener) {

            Log.d(TAG, "loginWithFacebookToken");

            // Sends the Facebook token together with the app language code; the reply string is
            // the operation ID used to collect the chunked result.
            invokeAuthConnMethod(authHub, LOGIN_WITH_FACEBOOK_TOKEN, new OnFinishedListener() {

                @Override
                public void onFinished(final String str) {

                    if (str == null || str.length() == 0) {
                        listener.onError("");
                        return;
                    }

                    ChunksHelper.getInstance().addListener(str, new ChunksHelper.OnFullChunkReceived() {

                        @Override
                        public void onReceived(byte[] bytes) {

                            try {

                                final AllProtosRefList.UserResultDto regResult = AllProtosRefList.UserResultDto.parseFrom(bytes);

                                // The result code is compared with I.OK ignoring case; any other
                                // code is passed unchanged to onError.
                                if (regResult.getResult().equalsIgnoreCase("I.OK")) {

                                    Log.d(TAG, "User info returned from server :: "+ regResult.getUser().getUserId());

                                    // A missing or uninitialised user in an OK result means the
                                    // account does not exist yet, which the caller handles by
                                    // opening registration.
                                    if (regResult.getUser() == null || !regResult.getUser().isInitialized()) {

                                        Log.d(TAG, "onComplete : " + USER_NOT_EXISTS);
                                        listener.onComplete(USER_NOT_EXISTS);
                                        return;
                                    }
                                    User thisUser = User.createUserFromUserDto(regResult.getUser());
                                    thisUser.saveSafe();

                                    CtrlReg.get().profileController.setThisUser(thisUser);

                                    // The Facebook ID from the server's user, the token and the
                                    // access token are all stored before the connection switch,
                                    // and the access token is also set as the header.
                                    AccountUser.getCreateAccountUser().saveFacebookCredentials(regResult.getUser().getFacebookId(), facebookToken);
                                    ConnectionController.get().saveToken(regResult.getUser().getAccessToken());
                                    ConnectionController.get().setAuthTokenHeader(regResult.getUser().getAccessToken());
                                    ConnectionController.get().stopAuthConnection();

                                    ConnectionController.get().startConnection(new ConnectionController.OnConnectionStarted() {
                                        @Override
                                        public void onConnectionStarted() {

                                            Log.d(TAG, "onComplete : " + USER_EXISTS);
                                            // USER_EXISTS is reported only after the main
                                            // connection has started, so the caller can navigate
                                            // straight to screens that need it.
                                            listener.onComplete(USER_EXISTS);
                                        }
                                    });


                                } else {
                                    listener.onError(regResult.getResult());
                                }

                            } catch (InvalidProtocolBufferException e) {
                                Log.d(TAG, "onComplete : " + USER_NOT_EXISTS);
                                listener.onComplete(USER_NOT_EXISTS);

                            }
                        }
                    });
                }

                @Override
                public void onExceptionRasied(ExecutionException ex) {

                    listener.onError(ex.getMessage());
                }
            }, facebookToken, App.getLangCode());
    }

    public void onRegister(User user, final String fbToken, final String fbUserId, final String avatarPath, final String profilePath, final OnCompletionListener listener){

        // The Facebook token and user ID are embedded in the register message; the photo paths are
        // kept for the upload step after registration.
        AllProtosRefList.UserRegisterDto userDto = user.createUserRegisterDto(fbToken,fbUserId);
        byte[] userBytes = userDto.toByteArray();
        String encodedUserBytes = getStringFromByte(userBytes);
        registerUser(encodedUserBytes,user,fbToken,fbUserId,avatarPath,profilePath,listener);
    }

    /**
     * Removes the stored flag, so isTokenSent returns false until GsmIniter stores it again.
     */
    public static void clear() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        sharedPreferences.edit().remove(SENT_TOKEN_TO_SERVER).apply();
    }

    /**
     * True once GsmIniter got the push token; clear removes it again.
     */
    public static boolean isTokenSent() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean(SENT_TOKEN_TO_SERVER, false);
    }

    private void registerUser(String encodedUserBytes, final User user, final String fbToken, final String fbUserId, final String avatarPath, final String profilePath, final OnCompletionListener listener) {

        invokeAuthConnMethod(authHub, REGISTER_METHOD, new OnFinishedListener() {

            @Override
            public void onFinished(String str) {

                if (str == null || str.length() == 0) {
                    listener.onError("");
                    return;
                }


                Log.d(TAG, "FUCK REGISTER_METHOD Received String operationID :  " + str);
                // The reply is an operation ID; ChunksHelper calls the listener when the full
                // UserResultDto for that ID has arrived.
                ChunksHelper.getInstance().addListener(str, new ChunksHelper.OnFullChunkReceived() {

                    @Override
                    public void onReceived(byte[] bytes) {


                        try {

                            AllProtosRefList.UserResultDto regResult = AllProtosRefList.UserResultDto.parseFrom(bytes);

                            if (regResult.getResult().equalsIgnoreCase("I.OK")) {

                                final String authToken = regResult.getUser().getAccessToken();
                                ConnectionController.get().saveToken(authToken);

                                Log.d(TAG, "save authToken");
                                // The server-assigned ID is written into the same User object the
                                // caller passed, which is then saved locally and made current.
                                user.userId = regResult.getUser().getUserId();

                                Log.d(TAG, "user.userId " + user.userId);

                                user.saveSafe();
                                CtrlReg.get().profileController.setThisUser(user);

                                ConnectionController.get().stopAuthConnection();
                                // The header is read back from ConnectionController after
                                // saveToken, then the main connection is started.
                                ConnectionController.get().setAuthTokenHeader(ConnectionController.get().getAuthToken());
                                ConnectionController.get().startConnection(new ConnectionController.OnConnectionStarted() {

                                    @Override
                                    public void onConnectionStarted() {

                                        Log.d(TAG, "startConnection onFinished");
                                        // Photo uploads start only after the main connection is
                                        // up, and the listener is completed from that upload step.
                                        loadAvatarAndProfile(user, fbToken, fbUserId, avatarPath, profilePath, listener);
                                    }
                                });



                            } else {
                                Log.e(TAG,"ERROR !regResult.getResult().equalsIgnoreCase(OK)");
                                listener.onError("");
                            }
                        } catch (InvalidProtocolBufferException e) {
                            App.printException(e);
                            listener.onError("");
                        }
                    }
                });
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                listener.onError(ex.getMessage());
            }
        }, encodedUserBytes);
    }

    /* should be called only twice */
    private volatile int counter = 0;
    /**
     * Acts on every second call: the first call only raises counter to 1, and the second resets it
     * and performs the update. For example, an avatar that is already a URL makes counter 1 at
     * once, and the later profile upload success makes it 2, which triggers saving and updateUser.
     * The method is synchronized because upload callbacks may arrive on different threads.
     */
    private synchronized void updateUserDelayed(final User user, final String fbToken, final String fbUserId, final OnCompletionListener listener) {

        counter++;

        if (counter < 2) {
            Log.d(TAG, "updateUser deny");
        } else {

            counter = 0;

            user.saveSafe();
            AccountUser.getCreateAccountUser().saveFacebookCredentials(fbUserId,fbToken);
            CtrlReg.get().profileController.updateUser(user, fbToken, fbUserId, listener);
        }
    }

    /** Loads avatar and profile photos to server (if necessary) then updates user.*/
    private void loadAvatarAndProfile(final User user, final String fbToken, final String fbUserId ,String avatarPhotoLocalKey, String profilePhotoLocalKey, final OnCompletionListener listener) {

        synchronized (this) {
            counter = 0;
        }
        // Both keys must be at least four characters long because of substring(0,4). A key
        // starting with "http" in any case is used as a remote URL as it is; any other key is
        // treated as a local file path and uploaded.
        String avatarPart=avatarPhotoLocalKey.substring(0,4);
        if(!avatarPart.equalsIgnoreCase("http")) {

            FileSync.uploadFile(new File(avatarPhotoLocalKey), new FileSync.OnFileUploadListener() {

                @Override
                public void onSuccess(String fileUrl) {

                    Log.d(TAG,"Avatar loaded : "+ fileUrl);
                    user.avatarPhotoUrl = fileUrl;
                    updateUserDelayed(user, fbToken, fbUserId, listener);
                }

                @Override
                public void onFailure(String reason) {

                    Log.d(TAG, "onFailure " + reason);
                    // After a failed upload, that branch never calls updateUserDelayed, so counter
                    // cannot reach 2 and no user update is sent.
                    listener.onError("photo load fail");
                }
            });
        }else{
            user.avatarPhotoUrl = avatarPhotoLocalKey;
            updateUserDelayed(user, fbToken, fbUserId, listener);
        }

        // Runs right after the avatar branch is started, without waiting for the avatar upload, so
        // the two uploads can run at the same time.
        String profilePart=profilePhotoLocalKey.substring(0,4);

        if(!profilePart.equalsIgnoreCase("http")){

            FileSync.uploadFile(new File(profilePhotoLocalKey), new FileSync.OnFileUploadListener() {

                @Override
                public void onSuccess(String fileUrl) {

                    Log.d(TAG, "Profile loaded : " + fileUrl);
                    user.profilePhotoUrl = fileUrl;
                    updateUserDelayed(user, fbToken, fbUserId, listener);
                }

                @Override
                public void onFailure(String reason) {

                    Log.d(TAG, "onFailure " + reason);
                    listener.onError("photo load fail");
                }
            });
        }else{
            user.profilePhotoUrl = profilePhotoLocalKey;
            updateUserDelayed(user, fbToken, fbUserId, listener);
        }
    }

    /**
     * Fetches the GCM registration token off the main thread and reports it through the listener
     * on the main thread.
     */
    public static class GsmIniter extends AsyncTask<Void,Void,String> {

        private Context context;
        private OnCompletionListener listener;

        public GsmIniter(Context context, OnCompletionListener listener) {
            super();
            this.context = context;
            this.listener = listener;
            Log.i(TAG, "GsmIniter");
        }

        @Override
        protected String doInBackground(Void... params) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String token = null;
            try {
                InstanceID instanceID = InstanceID.getInstance(context);
                // The sender ID comes from the gcm_defaultSenderId string resource, with the scope
                // "GCM".
                token = instanceID.getToken(context.getString(R.string.gcm_defaultSenderId), "GCM", null);
                Log.i(TAG, "GCM Registration Token received");
                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();

            } catch (Exception e) {
                // Any failure stores false and leaves token null, so the listener receives null.
                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            Log.i(TAG, "GsmIniter onPostExecute");
            // Only a non-empty token is saved on the account user, but the listener is called in
            // every case, even with null.
            if(token!=null&&token.length()>0) {
                AccountUser.getCreateAccountUser().setGsmToken(token);
            }
            listener.onComplete(token);
        }
    };
}
