/*
 * Animates a view's scaleX and scaleY together. start shrinks it toward factor, and
 * setClickOccured decides when it grows back to finalFactor. After an inside release, the scale-up
 * waits for the shrink to finish and reports onClickAnimationDownClicked first. After an outside
 * release, the shrink is cancelled and the scale-up starts at once. Each leg's duration is scaled
 * by the distance still to travel, and the end of the scale-up reports onClickAnimationFinished.
 */
package social.game.socialnetwork.custom.animatedviews.animators;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.util.Log;
import android.view.View;

import social.game.socialnetwork.custom.animatedviews.util.PureAnimationListener;

public class ScaleClickAnimator extends PureClickAnimator {

    private View view;

    ObjectAnimator scaleDownX;
    ObjectAnimator scaleDownY;

    ObjectAnimator scaleUpX;
    ObjectAnimator scaleUpY;

    AnimatorSet scaleDown;
    AnimatorSet scaleUp;

    public ScaleClickAnimator(View view) {
        this.view = view;
        init();
    }

    @Override
    public void start() {
        super.start();
        Log.d("TAG", "startDown");
        // super.start has already cleared isStopped, so cancelling a running scale-up here still
        // runs its end listener, which reports finished and clears clickOccured.
        scaleUp.cancel();

        // start from the view's current scale
        scaleDownX.setFloatValues(view.getScaleX(), factor);
        scaleDownY.setFloatValues(view.getScaleY(), factor);

        scaleDown.setDuration(getDurationStart());
        scaleDown.start();
    }

    @Override
    public void stop() {
        // Android runs onAnimationEnd on cancel too, so isStopped is set before the cancels; the
        // end listeners check it and report nothing after stop.
        super.stop();

        clickOccured = false;

        scaleUp.cancel();
        scaleDown.cancel();
    }

    @Override
    public void setClickOccured(boolean clickOccured) {
        super.setClickOccured(clickOccured);

        // while the down animation is still running, its end listener reports the click and scales back up
        if (clickOccured) {
            if (!scaleDown.isRunning()) {
                if (getClickAnimationFinishedListener() != null)
                    getClickAnimationFinishedListener().onClickAnimationDownClicked();
                startUp();
            }
        } else {
            // Cancelling runs the shrink's end listener, but clickOccured is false there, so only
            // this startUp scales back.
            scaleDown.cancel();
            startUp();
        }

    }

    private void startUp() {
        scaleUpX.setFloatValues(view.getScaleX(), finalFactor);
        scaleUpY.setFloatValues(view.getScaleY(), finalFactor);

        int durationBack = getDurationBack();
        Log.d("TAG", "startUp dur:" + durationBack + ", view.getScaleX():" + view.getScaleX());
        scaleUp.setDuration(durationBack);
        scaleUp.start();
    }

    private void init() {
        // These target values are replaced in start and startUp, so later changes to factor or
        // finalFactor take effect.
        scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", factor);
        scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", factor);

        scaleDown = new AnimatorSet();

        scaleDown.addListener(new PureAnimationListener() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // When clickOccured is false nothing happens. Either the finger is still down and
                // the view waits at the pressed scale, or an outside release has already started
                // the scale-up.
                if (!isStopped) {
                    if (clickOccured) {
                        if (getClickAnimationFinishedListener() != null)
                            getClickAnimationFinishedListener().onClickAnimationDownClicked();

                        startUp();
                    }
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        scaleDown.play(scaleDownX).with(scaleDownY);

        scaleUpX = ObjectAnimator.ofFloat(view, "scaleX", finalFactor);
        scaleUpY = ObjectAnimator.ofFloat(view, "scaleY", finalFactor);

        scaleUp = new AnimatorSet();

        scaleUp.addListener(new PureAnimationListener() {

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isStopped) {
                    if (getClickAnimationFinishedListener() != null)
                        getClickAnimationFinishedListener().onClickAnimationFinished();

                    // Cleared after the callback so the next press starts with no click pending.
                    clickOccured = false;

                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        scaleUp.play(scaleUpX).with(scaleUpY);
    }

    @Override
    public void setDownInterpolator(TimeInterpolator interpolator){
        scaleDown.setInterpolator(interpolator);
    }

    @Override
    public void setUpInterpolator(TimeInterpolator interpolator){
        scaleUp.setInterpolator(interpolator);
    }

    // duration proportional to the remaining distance from the current scale to finalFactor
    private int getDurationBack() {
        // This equals duration * (finalFactor - scaleX) / (finalFactor - factor). With the
        // defaults 2000, 0.4 and 1, scaleX 0.4 gives 2000 ms, 0.7 gives 1000 and 1 gives 0. Only
        // scaleX drives both axes, and a scale past finalFactor comes out negative and is clamped
        // to 0.
        int dur = (int) (duration * (view.getScaleX() / (factor - finalFactor) + finalFactor / (finalFactor - factor)));
        if (dur < 0)
            dur = 0;
        return dur;
    }

    // duration proportional to the remaining distance from the current scale to factor
    private int getDurationStart() {
        // This equals duration * (scaleX - factor) / (finalFactor - factor). With the defaults,
        // scaleX 1 gives 2000 ms, 0.7 gives 1000 and 0.4 gives 0. A view already below factor
        // clamps to 0.
        int dur = (int) (duration * (view.getScaleX() / (finalFactor - factor) + factor / (factor - finalFactor)));
        if (dur < 0)
            dur = 0;
        return dur;
    }

}
