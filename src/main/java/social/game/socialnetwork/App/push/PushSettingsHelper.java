/*
 * Keeps the on/off switch for like notifications in a SharedPreferences file opened with mode 0,
 * which is MODE_PRIVATE. The push listener reads it before it shows a like notification.
 */
package social.game.socialnetwork.App.push;

import android.content.SharedPreferences;

import social.game.socialnetwork.App.App;

public class PushSettingsHelper {
    public final static String APP_PREFS = "PushSettingsHelperPrefs";
    /**
     * The switch is stored under a key equal to the file name.
     */
    public final static String LIKE_PUSHES = APP_PREFS;

    public static void saveLike(boolean isOn) {
        SharedPreferences settings = App.getContext().getSharedPreferences(APP_PREFS, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(LIKE_PUSHES, isOn);
        editor.apply();
    }

    public static boolean getLike() {
        SharedPreferences settings = App.getContext().getSharedPreferences(APP_PREFS, 0);
        // Defaults to on when nothing is stored.
        boolean isON = settings.getBoolean(LIKE_PUSHES, true);
        return isON;
    }


    public static void clear() {
        SharedPreferences settings = App.getContext().getSharedPreferences(APP_PREFS, 0);
        SharedPreferences.Editor editor = settings.edit();
        // SharedPreferences treats putString with null as removing the key, and this key is the
        // one LIKE_PUSHES uses, so getLike then returns true.
        editor.putString(APP_PREFS, null);
        editor.apply();
    }
}
