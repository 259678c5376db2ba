/*
 * Adds the click state a click animator needs: whether the release counted as a click, the scale
 * the view returns to, and the listener told when the pressed state is reached and when the return
 * ends.
 */
package social.game.socialnetwork.custom.animatedviews.animators;

public abstract class PureClickAnimator extends BaseAnimator {

    protected boolean clickOccured = false;

    /**
     * The default 1 is the view's normal size.
     */
    protected float finalFactor = 1f;

    public void setClickOccured(boolean clickOccured) {
        this.clickOccured = clickOccured;
    }

    private ClickAnimationListener listener;
    public interface ClickAnimationListener{
        void onClickAnimationFinished();
        void onClickAnimationDownClicked();
    }

    public void setClickAnimationFinishedListener(ClickAnimationListener listener) {
        this.listener = listener;
    }

    public ClickAnimationListener getClickAnimationFinishedListener() {
        return listener;
    }

    public void setFinalScaleFactor(float scaleFactor) {
        finalFactor = scaleFactor;
    }

}
