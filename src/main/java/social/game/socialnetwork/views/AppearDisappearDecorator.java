/*
 * Fades a single view in and out with alpha animations, and uses a boolean so that repeated appear
 * or disappear calls do nothing. The view starts GONE. appear makes it visible at alpha 0 and
 * fades to 1; disappear fades to 0 and sets GONE when the animation ends.
 */
package social.game.socialnetwork.views;

import android.animation.Animator;
import android.view.View;

import social.game.socialnetwork.custom.animatedviews.util.PureAnimationListener;

public class AppearDisappearDecorator {

    private static final int DURATION = 300;
    private int duration = DURATION;

    private View btn;
    /**
     * True from appear until disappear; it tracks the requested state, not whether the animation
     * has finished.
     */
    private boolean state = false;

    public AppearDisappearDecorator(View btn){
        this.btn = btn;
        this.btn.setVisibility(View.GONE);
    }

    public void setDuration(int duration){
        this.duration = duration;
    }

    public void appear(){
        if (!state) {
            state = true;
            btn.clearAnimation();
            btn.setAlpha(0);
            btn.setVisibility(View.VISIBLE);
            btn.animate().alpha(1).setDuration(duration).setListener(new PureAnimationListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    btn.setVisibility(View.VISIBLE);
                }
            }).start();
        }
    }

    public void disappear(){
        if (state) {
            state = false;
            btn.clearAnimation();
            // Starting from full alpha keeps the fade consistent even if an appear fade was still
            // running.
            btn.setAlpha(1);
            btn.setVisibility(View.VISIBLE);
            btn.animate().alpha(0).setDuration(duration).setListener(new PureAnimationListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    btn.setVisibility(View.GONE);
                }
            }).start();
        }
    }



}
