package social.game.socialnetwork;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.conrollers.ConnectionController;
import social.game.socialnetwork.auth.SplashActivity;
import social.game.socialnetwork.game.GameCreatingActivity;
import standin.server.StandInServer;

/**
 * The host's part for tests and the start command: the stand-in server on loopback, the app launched by an
 * intent, the main looper run while the app's background work comes back, and the screens the app starts
 * followed as a device would.
 */
public final class AppHost {

    private static boolean serverChecked;

    private AppHost() {
    }

    /** Starts the stand-in server on this machine unless one already listens. */
    public static synchronized void ensureServer() throws Exception {
        if (serverChecked) {
            return;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), 8096), 500);
        } catch (Exception notListening) {
            StandInServer.start(new File("stubs/standin"), 8096, 443);
        }
        serverChecked = true;
    }

    /**
     * Runs the main looper, its clock going on with the real one (as a device's does, so delayed posts come due),
     * until the condition holds or the time is up; returns the condition's last value.
     */
    public static boolean waitFor(long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Starts the activity of the intent and shows it, as the launcher does. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        signInstalledApp();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        T activity = controller.setup().get();
        OPENED.add(activity);
        return activity;
    }

    /**
     * A device's installed app carries its signing certificate and the device has an ANDROID_ID; Robolectric
     * gives neither.
     */
    private static void signInstalledApp() {
        Application app = RuntimeEnvironment.getApplication();
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(System.nanoTime()));
        }
        PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info.signatures == null) {
            info.signatures = new Signature[]{new Signature("3082010a0282010100")};
        }
    }

    /** The screens opened so far, and the ones started for a result: {caller, started screen, intent}. */
    private static final List<Activity> OPENED = new ArrayList<>();
    private static final List<Object[]> FOR_RESULT = new ArrayList<>();
    /** Requests for a result to other apps (camera, gallery): {caller, IntentForResult}, answered by {@link #answer}. */
    private static final List<Object[]> EXTERNAL = new ArrayList<>();

    /**
     * One step of the device: creates each screen of this app that was started (on top of the one that
     * started it), hands the result of each finished screen back to its caller, and returns the top screen.
     */
    @SuppressWarnings("unchecked")
    private static Activity step() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        while (next != null) {
            Activity caller = top();
            ShadowActivity.IntentForResult forResult = caller == null ? null : Shadows.shadowOf(caller).getNextStartedActivityForResult();
            boolean own = next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName());
            if (forResult != null && !forResult.intent.filterEquals(next)) {
                EXTERNAL.add(new Object[]{caller, forResult});
                forResult = null;
            }
            if (own) {
                Activity started = launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
                if (forResult != null) {
                    FOR_RESULT.add(new Object[]{caller, started, next});
                }
            } else if (forResult != null) {
                EXTERNAL.add(new Object[]{caller, forResult});
            }
            next = Shadows.shadowOf(app).getNextStartedActivity();
        }
        for (Iterator<Object[]> it = FOR_RESULT.iterator(); it.hasNext(); ) {
            Object[] link = it.next();
            Activity started = (Activity) link[1];
            if (started.isFinishing()) {
                it.remove();
                Shadows.shadowOf((Activity) link[0]).receiveResult((Intent) link[2],
                        Shadows.shadowOf(started).getResultCode(), Shadows.shadowOf(started).getResultIntent());
            }
        }
        return top();
    }

    /** The screen of that class opened last (it may be under others now). */
    public static <T extends Activity> T opened(Class<T> activityClass) {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            if (activityClass.isInstance(OPENED.get(i))) {
                return activityClass.cast(OPENED.get(i));
            }
        }
        return null;
    }

    private static Activity top() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            if (!OPENED.get(i).isFinishing() && !OPENED.get(i).isDestroyed()) {
                return OPENED.get(i);
            }
        }
        return null;
    }

    /**
     * Follows the screens the app starts until one of the given class is on top (or the time is up), as a
     * device would (see {@link #step}). Returns the top activity.
     */
    public static Activity follow(Activity from, long timeoutMs, final Class<? extends Activity> until) throws Exception {
        final Activity[] top = {from};
        waitFor(timeoutMs, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Activity now = step();
                if (now != null) {
                    top[0] = now;
                }
                return until.isInstance(top[0]);
            }
        });
        return top[0];
    }

    /**
     * Answers the oldest request the activity made to another app for a result (the gallery, the camera),
     * as that app would, and returns the request's intent.
     */
    public static Intent answer(Activity caller, int resultCode, Intent data) throws Exception {
        step();
        for (Iterator<Object[]> it = EXTERNAL.iterator(); it.hasNext(); ) {
            Object[] request = it.next();
            if (request[0] == caller) {
                it.remove();
                Intent intent = ((ShadowActivity.IntentForResult) request[1]).intent;
                Shadows.shadowOf(caller).receiveResult(intent, resultCode, data);
                return intent;
            }
        }
        throw new AssertionError("no request for a result from " + caller.getClass().getSimpleName());
    }

    /**
     * Starts the app from its launcher screen signed in as that player (the token stored as after a
     * registration) and returns the game screen it opens.
     */
    public static Activity signIn(Player player) throws Exception {
        ConnectionController.get().saveToken(player.token);
        Activity top = follow(launch(SplashActivity.class, new Intent()), 20000, GameCreatingActivity.class);
        if (!(top instanceof GameCreatingActivity)) {
            throw new AssertionError("not signed in: " + top.getClass().getName());
        }
        settle();
        return top;
    }

    /**
     * Runs the main looper until the app has no hub call in flight (at most 10 s), so that what a test does next
     * does not race with the calls the app made on its own.
     */
    public static void settle() throws Exception {
        final Field inFlight = BaseController.class.getDeclaredField("asyncInRunMap");
        inFlight.setAccessible(true);
        waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ((Map<?, ?>) inFlight.get(null)).isEmpty();
            }
        });
    }

    /** The texts of the visible text views of the activity's window, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
