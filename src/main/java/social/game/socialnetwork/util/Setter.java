/*
 * Chooses the background setter by the running SDK level; the deprecation warning is suppressed
 * because the older call is still needed.
 */
package social.game.socialnetwork.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Sets a view background on every API level.
 */
public class Setter {

    @SuppressWarnings("deprecation")
    public static void setBackground(View v, Drawable d) {
        // setBackground exists only from API 16 onward, so older devices get the same drawable
        // through setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(d);
        } else {
            v.setBackgroundDrawable(d);
        }
    }
}
