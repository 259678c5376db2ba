package social.game.socialnetwork.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Lets a view draw outside its parents' bounds, e.g. dragged cards.
 */
public class ClipChildHelper {

    /**
     * Turns off child and padding clipping on every parent up to the root.
     */
    public static void disableClipOnParents(View v) {
        ViewParent parent = v.getParent();
        while (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            group.setClipChildren(false);
            group.setClipToPadding(false);
            parent = group.getParent();
        }
    }
}
