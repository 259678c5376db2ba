/*
 * Shows error messages on a BaseActivity through its showError method, doing nothing when the
 * activity is null; the int overload first resolves a string resource id.
 */
package social.game.socialnetwork.util.loggers;

import social.game.socialnetwork.BaseActivity;

public class Informer {

    public static void informError(BaseActivity activity, String message) {
        showError(activity, message);
    }

    public static void informError(BaseActivity act, int message) {
        if (act != null) {
            informError(act, act.getResources().getString(message));
        }
    }

    private static void showError(BaseActivity activity, String message) {
        if (activity != null) {
            activity.showError(message);
        }
    }
}
