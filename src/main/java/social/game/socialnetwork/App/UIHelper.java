/*
 * Keeps process-wide display measurements in static fields that init fills once, and its getters
 * fall back to the live DisplayMetrics while a field is still zero. init takes the real display
 * size, orders its sides so the width is the shorter one, and resolves the theme's action bar
 * height, with 56 dp as the default. The keyboard height is set from outside and read back
 * unchanged. The keyboard helpers work through the activity's InputMethodManager.
 */
package social.game.socialnetwork.App;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen metrics, dp to pixel conversion and soft keyboard helpers. init runs in App.onCreate.
 * Some classes read getPixel from static initialisers; before init the system density is used.
 */
public final class UIHelper {

    private static final int DEFAULT_ACTION_BAR_DP = 56;
    private static final int DEFAULT_STATUS_BAR_DP = 24;

    private static Context context;
    private static int screenW;
    private static int screenH;
    private static int actionBarHeight;
    private static int keyboardHeight;

    private UIHelper() {
    }

    public static void init(Context c) {
        // Storing the application context keeps a passed activity out of the static field; the
        // given context is used only when it has no application context.
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        // The full display size, status bar included, in portrait: the shorter side is the width.
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            display.getRealSize(size);
        }
        // With no window manager the point stays 0,0, so the metrics size is used instead.
        if (size.x <= 0 || size.y <= 0) {
            DisplayMetrics dm = getMetrics();
            size.set(dm.widthPixels, dm.heightPixels);
        }
        // A landscape 2340x1080 reading gives screenW 1080 and screenH 2340.
        screenW = Math.min(size.x, size.y);
        screenH = Math.max(size.x, size.y);

        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getMetrics());
        }
        // Covers both a failed resolve and a zero result: 56 dp at density 3 gives 168 px.
        if (actionBarHeight <= 0) {
            actionBarHeight = getPixel(DEFAULT_ACTION_BAR_DP);
        }
    }

    private static DisplayMetrics getMetrics() {
        // Before init the context is null, so the system resources supply the density.
        return context != null ? context.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
    }

    /**
     * dp to pixels, rounded: getPixel(30) is 90 at density 3.
     */
    public static int getPixel(float dp) {
        return Math.round(getPixelF(dp));
    }

    public static float getPixelF(float dp) {
        // 1.5 dp at density 2.75 is 4.125 px, which getPixel rounds to 4.
        return dp * getMetrics().density;
    }

    public static int getW() {
        return screenW > 0 ? screenW : getMetrics().widthPixels;
    }

    public static int getH() {
        return screenH > 0 ? screenH : getMetrics().heightPixels;
    }

    public static int getActionBarHeight() {
        // The default is used only before init has run, and it is computed at the current density.
        return actionBarHeight > 0 ? actionBarHeight : getPixel(DEFAULT_ACTION_BAR_DP);
    }

    public static int getStatusBarHeight() {
        return getStatusBarHeight(context);
    }

    public static int getStatusBarHeight(Context c) {
        Resources res = c != null ? c.getResources() : Resources.getSystem();
        // Looks up the platform's dimension by name; an id of 0 means it was not found, and then
        // 24 dp is returned.
        int resId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            int h = res.getDimensionPixelSize(resId);
            if (h > 0) {
                return h;
            }
        }
        return getPixel(DEFAULT_STATUS_BAR_DP);
    }

    /**
     * The last height BaseActivity measured, 0 until the keyboard has been shown once.
     */
    public static int getKeyboardHeight() {
        return keyboardHeight;
    }

    public static void setKeyboardHeight(int px) {
        keyboardHeight = px;
    }

    public static void hideKeyboard(Activity a) {
        if (a == null) {
            return;
        }
        View focus = a.getCurrentFocus();
        // With nothing focused, the decor view's token still identifies the window.
        if (focus == null) {
            focus = a.getWindow().getDecorView();
        }
        hideKeyboard(a, focus.getWindowToken());
    }

    public static void hideKeyboard(Activity a, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A view not attached to a window has a null token; nothing is done then.
        if (imm != null && windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void showKeyboard(Activity a, View v) {
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view takes focus first because showSoftInput acts on the focused view.
            v.requestFocus();
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
