/*
 * Application class that holds the app-wide static Context and main-thread Handler, and runs
 * startup in two halves. initAsync does the slow setup: it writes the websocket keystore file,
 * starts Flurry, the ActiveAndroid database, the theme, font and time helpers, SignalR, the image
 * loader and Commander. initSync then builds the Handler-bound helpers and starts location. Both
 * halves run on one thread through performInit, or split through InitTask, which runs initAsync in
 * the background and initSync back on the main thread. isInited turns true only after both have
 * run. clearDB resets session state and empties the stored model tables on logout.
 */
package social.game.socialnetwork.App;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.facebook.login.LoginManager;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Locale;

import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.transport.WebsocketTransport;

import social.game.socialnetwork.App.conrollers.ConnectionController;
import social.game.socialnetwork.App.helpers.ChunksHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.FacebookLogInHelper;
import social.game.socialnetwork.App.helpers.FileHelper;
import social.game.socialnetwork.App.helpers.FontSetter;
import social.game.socialnetwork.App.helpers.ImageLoaderHelper;
import social.game.socialnetwork.App.helpers.LocationHelper;
import social.game.socialnetwork.App.helpers.NotificationFactory;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.App.http_helpers.HttpCommander;
import social.game.socialnetwork.R;
import social.game.socialnetwork.auth.control.AuthController;
import social.game.socialnetwork.game.GameCreatingActivity;
import social.game.socialnetwork.model.effect.Effect;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.notif.BaseNotif;
import social.game.socialnetwork.model.present.Gift;
import social.game.socialnetwork.model.present.UserGift;
import social.game.socialnetwork.model.settings.GameQuestion;
import social.game.socialnetwork.model.settings.SmileRecord;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.model.user.Filter;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.model.user.UserConversationTable;
import social.game.socialnetwork.util.loggers.Logger;
import social.game.socialnetwork.util.validators.ModelValidator;

public class App extends Application {

    public static final String TAG = "App";
    public static final String ERR_TAG = "App_ERROR";
    /**
     * Set in onCreate and read by every static method here, so any call made before onCreate runs
     * sees null.
     */
    private static Context context;
    /**
     * Set only after both initAsync and initSync have run, either in performInit or in
     * InitTask.onPostExecute.
     */
    private static boolean isInited = false;
    /**
     * Created in onCreate, which Android runs on the main thread, so work posted to it runs on the
     * main looper.
     */
    private static Handler connCommanderHandler;
    /**
     * Start time of the current timing step; showTime reads it and then resets it.
     */
    private static long timeAsyncInit;

    /**
     * One theme value goes to both ThemeController (in onCreate) and ColorManager (in initAsync),
     * so the two agree.
     */
    private static ThemeController.THEME_TYPE themeType = ThemeController.THEME_TYPE.VERSION_3_THEME;

    public App() {
        super();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        connCommanderHandler = new Handler();
        ThemeController.init(themeType);
        UIHelper.init(context);
    }

    /**
     * Runs both halves on the calling thread with forseRestart true. initSync constructs Handlers,
     * so the calling thread needs a Looper.
     */
    public static void performInit() {
        initAsync(true);
        initSync();
        isInited = true;
    }

    /**
     * Each new Handler() here binds to the looper of the current thread, which is why InitTask
     * calls this from onPostExecute rather than from the background.
     */
    private static void initSync() {
        final long time = System.currentTimeMillis();
        LocationHelper.init(context);
        // The device's location goes out over the connection that is up now (the auth one)
        LocationHelper.getRealCoordinates();
        ChunksHelper.init(new Handler());
        HttpCommander.init(new Handler());
        NotificationFactory.cancelPushNotification();
        // The memory class values are only logged; nothing else reads them.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        Log.v("TAG", "MEM ::::: memoryClass:" + Integer.toString(memoryClass));
        int largeMem = am.getLargeMemoryClass();
        Log.v("TAG", "MEM ::::: large memoryClass:" + Integer.toString(largeMem));
        Log.d(TAG, "initSync init time : " + (System.currentTimeMillis() - time));
    }

    /**
     * Logs the time since the previous step, then restarts the clock, so each line gives one
     * step's duration. For example, a step that began at 1000 ms and ends at 1250 ms logs 250.
     */
    private static void showTime(String what) {
        Log.d(TAG, what + " init time : " + (System.currentTimeMillis() - timeAsyncInit));
        timeAsyncInit = System.currentTimeMillis();
    }

    /**
     * Order matters: the keystore is set before SignalR and Commander start, and ActiveAndroid is
     * initialized before Commander.init and ModelValidator.validateDB run.
     */
    private static void initAsync(boolean forseRestart) {
        final long time_ = System.currentTimeMillis();
        timeAsyncInit = time_;
        // AppConstants picks the raw certificate resource for the current server type. It is
        // copied to a file because WebsocketTransport.setKeystore takes a File.
        File file = FileHelper.writeRawToFile(AppConstants.getDomainSertificateFileId(), "domen_sertificate.bks");
        WebsocketTransport.setKeystore(file);
        showTime("WebsocketTransport");

        FlurryAgent.setLogEnabled(false);

        Logger.logOutConnectionInfo = false;

        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.setVersionName("0.1.15");

        // RELEASE decides which Flurry key is used, so release and QA data are reported
        // separately.
        if(AppConstants.RELEASE){
            FlurryAgent.init(context, context.getString(R.string.flurry_apikey_release));
        }else {
            FlurryAgent.init(context, context.getString(R.string.flurry_apikey_qa));
        }
        showTime("FlurryAgent");

        ActiveAndroid.initialize(context);
        showTime("ActiveAndroid.initialize");

        AppConstants.init(context);
        ColorManager.init(themeType, context);
        FontSetter.init(context);
        TimeUtils.init(context);
        NotificationFactory.init(context);

        showTime("silly inits");

        Platform.loadPlatformComponent(new AndroidPlatformComponent());
        showTime("SignalR");

        ImageLoaderHelper.init(context);
        showTime("ImageLoaderHelper");

        // forseRestart is passed on to Commander and then to CtrlReg.init. It is true from
        // performInit and false from InitTask.
        Commander.init(context, forseRestart);
        showTime("Commander.init");

        ModelValidator.validateDB();
        showTime("ModelValidator");

        FacebookLogInHelper.initialize(context);

        Log.d(TAG, "TOTAL INIT time : " + (System.currentTimeMillis() - time_));
    }

    /**
     * Runs startup off the main thread and calls the listener back on the main thread once both
     * halves are done.
     */
    public static class InitTask extends AsyncTask<Void, Void, Void> {

        private OnFinishedInit listener;

        public InitTask(OnFinishedInit l) {
            this.listener = l;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The file, database and library setup runs in the background, so the UI thread is not
            // blocked.
            App.initAsync(false);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, so the Handlers built in initSync post to the
            // main looper.
            App.initSync();
            // The flag is set before the listener fires, so isInited() already returns true inside
            // onFinished.
            isInited = true;
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    public interface OnFinishedInit {
        void onFinished();
    }

    public static String getDeviceId_2() {
        // Reads ANDROID_ID through the static context, which needs onCreate to have run.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return "PRODUCT : " + Build.PRODUCT + ", BRAND : " + Build.BRAND + ", MODEL : " + Build.MODEL;
    }
    public static String getDeviceHardware(){
        // Hardware name and serial, separated by one space.
        return  Build.HARDWARE + " " + Build.SERIAL;
    }

    public static String getDeviceVersion() {
        // The API level, as a string.
        return Build.VERSION.SDK;
    }

    public static String getDeviceCpuArchitecture() {
        // The JVM os.arch property, for example "aarch64" on a 64-bit ARM device.
        return System.getProperty("os.arch");
    }

    public static String getLangCode() {
        Log.d(TAG, "getLangCode : " + Locale.getDefault().getLanguage());
        return Locale.getDefault().getLanguage();
    }


    public static Context getContext() {
        return context;
    }

    /**
     * Prints the stack to stderr and reports the throwable to Flurry, using its message as the
     * error text.
     */
    public static void printException(Throwable e){
        e.printStackTrace();
        FlurryAgent.onError("exception caught", e.getMessage(), e);
    }

    /**
     * Logs the current thread's stack one frame per line, including the getStackTrace frame and
     * this method's own frame. It then sends all frames to Flurry as a single string with no
     * separators.
     */
    public static void printStackTrace(String message) {
        Log.e(ERR_TAG," ========== " + message + " ========== ");
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String stack = "";
        for(StackTraceElement el : stackTraceElements){
            Log.e(ERR_TAG, el.toString());
            stack += el.toString();
        }
        Log.e(ERR_TAG, "-----------------------------------");
        FlurryAgent.onError(message, stack, "");
    }

    public static boolean isInited() {
        return isInited;
    }

    public static Handler getConnHandler() {
        return connCommanderHandler;
    }

    /**
     * Logout reset. It clears the auth token and current user, signs out of Facebook only if
     * logged in, and resets message, auth and game-creation state. It then clears the image caches
     * and deletes every row of twelve model tables. isInited is left as it is.
     */
    public static void clearDB() {
        ConnectionController.get().clearAuthToken();
        CtrlReg.get().profileController.setThisUser(null);
        if (FacebookLogInHelper.isLoggedIn()) {
            LoginManager.getInstance().logOut(); // LOGOUT FROM FACEBOOK
        }
        Message.clearCounter();
        AuthController.clear();
        GameCreatingActivity.clear();
        // Both the disk cache and the memory cache are cleared, so the previous account's pictures
        // cannot load from either.
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();

        new Delete().from(GameQuestion.class).execute();
        new Delete().from(AccountUser.class).execute();
        new Delete().from(UserGift.class).execute();
        new Delete().from(Conversation.class).execute();
        new Delete().from(Message.class).execute();
        new Delete().from(UserConversationTable.class).execute();
        new Delete().from(User.class).execute();
        new Delete().from(Effect.class).execute();
        new Delete().from(Gift.class).execute();
        new Delete().from(Filter.class).execute();
        new Delete().from(BaseNotif.class).execute();
        new Delete().from(SmileRecord.class).execute();
    }
}
