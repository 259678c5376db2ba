/*
 * Turns touches on one view into a press animation and a click that is reported only once the
 * press animation has reached its pressed state. The touch listener starts the animator on press
 * and, on release, tells it whether the finger was lifted inside the view. The animator answers
 * through onClickAnimationDownClicked and onClickAnimationFinished. While a click is being played
 * out, onClickOccured blocks all touches until onClickAnimationFinished clears it. Touch start and
 * release are also forwarded to an OnTouchInteractionListener, which a slider uses to coordinate a
 * group of views.
 */
package social.game.socialnetwork.custom.animatedviews;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import social.game.socialnetwork.custom.animatedviews.animators.PureClickAnimator;

public class AnimationDecorator implements PureClickAnimator.ClickAnimationListener {
    private View view;
    private PureClickAnimator clickAnimator;

    /**
     * Set on an inside release and cleared only in onClickAnimationFinished. While it is true
     * every touch event is ignored, so a second tap cannot begin until the scale-back ends.
     */
    private boolean onClickOccured = false;

    public interface OnEventListener {
        /**
         * @param onClickFinished whether the touch ended with a click inside the view
         */
        void onClickFinishedListener(View view, boolean onClickFinished);

        /**
         * Called when the press animation has reached its pressed state after a release.
         * onClickFinished carries this decorator's onClickOccured flag, which setOnClickListener's
         * receiver checks before firing.
         */
        void onClickAnimationDownClicked(View view, boolean onClickFinished);
    }

    public interface OnTouchInteractionListener {
        void onStartedTouch(View view);

        /**
         * onClickOccured is true only for an ACTION_UP inside the view while a click animator is
         * set.
         */
        void onTouchCancelled(View view, boolean onClickOccured);
    }

    private OnEventListener eventListener;

    public void setEventListener(OnEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public OnEventListener getEventListener() {
        return eventListener;
    }

    private OnTouchInteractionListener onTouchInteractionListener;


    /**
     * True from ACTION_DOWN until the matching UP or CANCEL, so a release with no recorded press
     * is ignored.
     */
    private boolean isClickInProgress = false;
    /**
     * A slider clears this on sibling views while one of them is touched. While it is false,
     * touches pass through with no effect here.
     */
    private boolean enableClick = true;

    public View getView() {
        return view;
    }

    public AnimationDecorator(View view) {
        this.view = view;
        init();
    }

    public void setEnableClick(boolean enableClick) {
        this.enableClick = enableClick;
    }

    public void setOnTouchInteractionListener(OnTouchInteractionListener onTouchInteractionListener) {
        this.onTouchInteractionListener = onTouchInteractionListener;
    }

    /**
     * Registers this decorator as the animator's callback so its end events come back here. With
     * null, the touch logic still runs but no click is ever reported.
     */
    public void setClickAnimator(PureClickAnimator clickAnimator) {
        this.clickAnimator = clickAnimator;
        if (this.clickAnimator != null)
            this.clickAnimator.setClickAnimationFinishedListener(this);
    }

    public void resetClickAnimation() {
        if (clickAnimator != null) {
            clickAnimator.reset();
        }
    }

    /**
     * The animator's setDuration turns zero into 1. Without an animator this does nothing.
     */
    public void setClickAnimationDuration(int duration) {
        if (clickAnimator != null) {
            clickAnimator.setDuration(duration);
        }

    }

    public void setClickAnimationScaleFactor(float scaleFactor) {
        if (clickAnimator != null) {
            clickAnimator.setScaleFactor(scaleFactor);
        }
    }


    public PureClickAnimator getClickAnimator() {
        return clickAnimator;
    }

    private String getActionStr(MotionEvent event) {
        String eventString = null;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                eventString = "ACTION_DOWN";
                break;

            case MotionEvent.ACTION_MOVE:
                eventString = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_UP:
                eventString = "ACTION_UP";
                break;
            case MotionEvent.ACTION_CANCEL:
                eventString = "ACTION_CANCEL";
                break;
            default:
                eventString = "ANOTHER action!!!!!!!!!!!!!!!!";
        }
        return eventString;
    }

    private void init() {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.v("TAG", "Event: " + getActionStr(event) + ", onClickOccured:" + onClickOccured);
                // Returning false for every event leaves the view's own onTouchEvent to run as
                // well.
                if (!enableClick || onClickOccured) {
                    return false;
                }
                Log.v("TAG", "Next");

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        isClickInProgress = true;

                        if (getOnTouchInteractionListener() != null)
                            getOnTouchInteractionListener().onStartedTouch(getView());

                        // Shrinking starts from whatever scale the view has now, so a press during
                        // a scale-back reverses it.
                        if (clickAnimator != null)
                            clickAnimator.start();
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (!isClickInProgress)
                            return false;

                        // Coordinates are relative to the view, and the check below is inclusive.
                        // For a 100x50 view, (100, 50) counts as inside and (-1, 10) does not.
                        // ACTION_CANCEL is never inside.
                        float x = event.getX();
                        float y = event.getY();

                        // a click counts only when the finger is lifted within the view bounds
                        boolean actionUpInside = event.getAction() == MotionEvent.ACTION_UP &&
                                (0 <= x && x <= view.getWidth() + 0)
                                && (0 <= y && y <= view.getHeight() + 0);


                        if (actionUpInside) {
                            Log.v("TAG", "INSIDE view");
                            if (clickAnimator != null) {

                                // Set before notifying the animator, because setClickOccured(true)
                                // calls onClickAnimationDownClicked at once when the shrink has
                                // already finished, and that callback passes this flag on.
                                onClickOccured = true;
                                clickAnimator.setClickOccured(true);

                                // This notification sits inside the animator check, so without an
                                // animator an inside release reaches no listener.
                                if (getOnTouchInteractionListener() != null)
                                    getOnTouchInteractionListener().onTouchCancelled(getView(), true);

                            }
                        } else {
                            Log.v("TAG", "outside view ");
                            if (clickAnimator != null) {
                                // Makes the animator drop the press and scale back with no click.
                                clickAnimator.setClickOccured(false);
                            }

                            if (getOnTouchInteractionListener() != null)
                                getOnTouchInteractionListener().onTouchCancelled(getView(), false);

                        }

                        isClickInProgress = false;

                        return false;
                }

                return false;

            }
        });
    }

    // called by the click animator when its scale-up animation has finished

    @Override
    public void onClickAnimationFinished() {
        Log.v("TAG", "onClickAnimationFinished ");

        // A scale-back after an outside release also ends here but finds the flag false, so only
        // real clicks are reported. Clearing the flag re-enables touch handling.
        if (onClickOccured && getEventListener() != null)
            getEventListener().onClickFinishedListener(view, onClickOccured);

        onClickOccured = false;
    }

    @Override
    public void onClickAnimationDownClicked() {
        Log.v("TTT", "deco onClickAnimationDownClicked ");

        // Forwards even when the flag is false; the receiver from setOnClickListener tests it.
        if (getEventListener() != null)
            getEventListener().onClickAnimationDownClicked(view, onClickOccured);

    }

    /**
     * Replaces any earlier event listener. The click fires when the press animation completes,
     * before the view has scaled back.
     */
    public void setOnClickListener(final View.OnClickListener onClickListener) {
        setEventListener(new OnEventListener() {
            @Override
            public void onClickFinishedListener(View view, boolean onClickFinished) {

            }

            @Override
            public void onClickAnimationDownClicked(View clickView, boolean onClickFinished) {
                if (onClickFinished)
                    onClickListener.onClick(clickView);
            }
        });
    }

    public OnTouchInteractionListener getOnTouchInteractionListener() {
        return onTouchInteractionListener;
    }


}
