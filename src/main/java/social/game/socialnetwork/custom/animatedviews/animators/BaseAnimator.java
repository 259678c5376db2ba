/*
 * Holds settings and the stop flag shared by click animators: duration in milliseconds, the
 * pressed scale factor, and isStopped, which subclasses check in their end callbacks.
 */
package social.game.socialnetwork.custom.animatedviews.animators;

import android.animation.TimeInterpolator;
import android.os.Bundle;

public abstract class BaseAnimator {
    public void setArgs(Bundle args) {

    }

    protected boolean isStopped = false;

    protected int duration = 2000;
    protected float factor = 0.4f;

    public void start() {
        isStopped = false;
    }

    public void stop() {
        isStopped = true;
    }

    public void reset() {
        stop();
    }

    public abstract void setDownInterpolator(TimeInterpolator interpolator);
    public abstract void setUpInterpolator(TimeInterpolator interpolator);

    public void setDuration(int duration) {
        // Zero becomes 1 ms; every other value, negative included, is kept as given.
        this.duration = (duration == 0) ? 1 : duration;
    }

    public void setScaleFactor(float scaleFactor) {
        factor = scaleFactor;
    }
}
