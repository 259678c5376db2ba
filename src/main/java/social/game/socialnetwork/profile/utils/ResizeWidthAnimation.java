/*
 * Animation that on each frame writes a share of targetWidth into the view's layout width and asks
 * for a new layout, so the view is really re-measured rather than drawn scaled.
 */
package social.game.socialnetwork.profile.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view's layout width from 0 to targetWidth, on every run of the animation.
 */
public class ResizeWidthAnimation extends Animation {
    private final View view;
    private final int targetWidth;

    public ResizeWidthAnimation(View view, int targetWidth) {
        this.view = view;
        this.targetWidth = targetWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // targetWidth 300 at time 0.5 gives 150; the cast truncates, so 0.333 gives 99.
        view.getLayoutParams().width = (int) (targetWidth * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
