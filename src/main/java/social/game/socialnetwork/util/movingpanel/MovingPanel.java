/*
 * Pairs a view with a MovingPanelAnimator and forwards showing, hiding, top margin, duration and
 * the disappear callback to it; without an animator it uses InAppNotificationAnimator, which
 * slides the view down from above.
 */
package social.game.socialnetwork.util.movingpanel;

import android.view.View;

import social.game.socialnetwork.util.movingpanel.animators.InAppNotificationAnimator;

public class MovingPanel {

    private View view;
    private MovingPanelAnimator animator;

    public MovingPanel(View view, MovingPanelAnimator animator) {
        this.view = view;
        this.animator = animator;
    }

    public MovingPanel(View view) {
        this.view = view;
        this.animator = new InAppNotificationAnimator(view);
    }

    public View getView() {
        return view;
    }

    /**
     * This also moves the view to its new start position.
     */
    public void setMarginTop(int marginTop) {
        animator.setMarginTop(marginTop);
    }

    public void appear() {
        animator.appear();
    }

    /**
     * Returns this so a disappear call can be chained.
     */
    public MovingPanel disappear() {
        animator.disappear();
        return this;
    }

    public boolean isOpened() {
        return animator.isOpened();
    }

    public void setDuration(int duration) {
        animator.setDurations(duration);
    }

    public void setDisappearListener(MovingPanelAnimator.OnFinished listener) {
        animator.setOnDisapperedListener(listener);
    }
}
