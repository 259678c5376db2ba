/*
 * Slides and fades a view between a start and an end translation that subclasses supply, using one
 * AnimatorSet in and one out, each built once. appear and disappear retarget the sets from the
 * view's current alpha and translation, so reversing midway continues smoothly, and each cancels
 * the other's set. The appeared flag turns repeated calls into no-ops. Only an out animation that
 * runs to completion hides the view and notifies the listener.
 */
package social.game.socialnetwork.util.movingpanel;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import social.game.socialnetwork.custom.animatedviews.util.PureAnimationListener;

public abstract class MovingPanelAnimator {

    protected View parent;
    private static final int DURATION = 300;
    private ObjectAnimator fadeIn, fadeOut, moverIn, moverOut;
    private AnimatorSet animatorSetIn, animatorSetOut;
    protected int viewHeigth;
    protected int marginTop;
    protected OnFinished listener;
    protected boolean appeared = false;

    public MovingPanelAnimator(View view) {
        this.parent = view;
        view.setVisibility(View.GONE);
        // Measures with unspecified specs to get the natural height; this must precede
        // initAnimation, since subclass translations read viewHeigth, while marginTop is still 0
        // at that point.
        initH();
        initAnimation();
    }

    private void initH() {
        parent.measure(0, 0);
        viewHeigth = parent.getMeasuredHeight();
    }

    protected abstract void setInterpolators(ObjectAnimator fadeIn, ObjectAnimator moverIn, ObjectAnimator fadeOut, ObjectAnimator moverOut);

    protected abstract int getEndTranslation();

    protected abstract int getStartTranslation();

    private void initAnimation() {
        parent.setTranslationY(getStartTranslation());
        parent.setAlpha(0);
        // End values of 0 are placeholders; appear and disappear set the real ones.
        fadeIn = ObjectAnimator.ofFloat(parent, "alpha", 0);
        moverIn = ObjectAnimator.ofFloat(parent, "translationY", 0);
        animatorSetIn = new AnimatorSet();
        animatorSetIn.setDuration(DURATION);
        animatorSetIn.play(moverIn).with(fadeIn);
        fadeOut = ObjectAnimator.ofFloat(parent, "alpha", 0);
        moverOut = ObjectAnimator.ofFloat(parent, "translationY", 0);
        animatorSetOut = new AnimatorSet();
        animatorSetOut.setDuration(DURATION);
        animatorSetOut.play(fadeOut).with(moverOut);

        setInterpolators(fadeIn, moverIn, fadeOut, moverOut);

        animatorSetOut.addListener(new PureAnimationListener() {

            private boolean isCancelled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                isCancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // appear cancels this set, and Android still calls onAnimationEnd after
                // onAnimationCancel; the flag keeps the reappearing view visible and the listener
                // quiet.
                if (!isCancelled) {
                    parent.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.finished();
                    }
                }
            }
        });
    }

    /**
     * Replaces the default 300 ms for both directions.
     */
    public void setDurations(int duration) {
        animatorSetIn.setDuration(duration);
        animatorSetOut.setDuration(duration);
    }

    public void appear() {
        if (isOpened()) {
            return;
        }
        appeared = true;
        parent.setVisibility(View.VISIBLE);
        animatorSetOut.cancel();
        // For example, reversing a fade-out at alpha 0.4 fades from 0.4 to 1.
        fadeIn.setFloatValues(parent.getAlpha(), 1);
        moverIn.setFloatValues(parent.getTranslationY(), getEndTranslation());
        animatorSetIn.start();
    }

    public void disappear() {
        if (!isOpened()) {
            return;
        }
        appeared = false;
        animatorSetIn.cancel();
        fadeOut.setFloatValues(parent.getAlpha(), 0);
        moverOut.setFloatValues(parent.getTranslationY(), getStartTranslation());
        animatorSetOut.start();
    }

    public void setOnDisapperedListener(OnFinished listener) {
        this.listener = listener;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
        // The start position depends on marginTop, so the view is moved there at once.
        parent.setTranslationY(getStartTranslation());
    }

    public boolean isOpened() {
        return appeared;
    }

    public interface OnFinished {

        public void finished();
    }
}
