/*
 * Moves, scales and rotates an effect ImageView over a parent view from raw touch events passed
 * into onEffectTouch. One finger drags the effect. With two fingers, a ScaleGestureDetector scales
 * it through a listener that writes back into the shared state, the turn of the line through the
 * two fingers rotates it, and the shift of their midpoint moves it. Pointer positions from the
 * previous move are kept in the saved fields and reset to NON_ALPHA when a finger lifts, so
 * rotation and midpoint moves start fresh each gesture. setIvEffect must be called before touches
 * arrive, and a tap with almost no movement is reported through EffectCallback.
 */
package social.game.socialnetwork.crop.cropwindow;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import social.game.socialnetwork.chat_game.image.painter.TouchImageView;

public class CropEffectControl {
    // Marks a saved pointer position as not yet recorded
    private static final float NON_ALPHA = -32342;
    private static final float minScale = 0.3f;
    private static final float maxScale = 2.0f;
    private TouchImageView.MODE mode = TouchImageView.MODE.NONE;
    private PointF last = new PointF();
    private PointF start = new PointF();
    /**
     * Total scale applied so far, kept within minScale and maxScale by onScale; effectToDef resets
     * only this counter, not the view's own scale.
     */
    private float saveScale = 1f;
    /**
     * True between onScaleBegin and onScaleEnd; midpoint translation only runs while it is set.
     */
    private boolean wasScale = false;
    /**
     * Set when the first finger lifts; while true the scale detector gets no events and moves are
     * ignored until the next ACTION_DOWN.
     */
    private boolean disableTouch = false;
    private int firstPointerId = 0;
    /**
     * Parent size used as the upper bound for translation, read on the first touch and kept
     * afterwards.
     */
    private int width = -1, height = -1;
    private View parent;

    private ImageView ivEffect;
    private EffectCallback effectCallback;

    public void setEffectCallback(EffectCallback effectCallback) {
        this.effectCallback = effectCallback;
    }

    public interface EffectCallback {
        boolean isEffectInterceptEvent(MotionEvent event);
        void onEffectClick();
    }

    public void setIvEffect(ImageView ivEffect) {
        this.ivEffect = ivEffect;
    }

    private ScaleGestureDetector mScaleDetector;

    public CropEffectControl(View parent) {
        this.parent = parent;
        mScaleDetector = new ScaleGestureDetector(parent.getContext(), new ScaleListener());
    }

    /**
     * Without a callback no event is intercepted.
     */
    public boolean isEffectInterceptEvent(MotionEvent event) {
        return effectCallback == null ? false : effectCallback.isEffectInterceptEvent(event);
    }

    public void effectToDef() {
        saveScale = 1.0f;
        savedFirstX = NON_ALPHA;
    }

    // Maximum movement in pixels that still counts as a click
    private static final int CLICK = 3;

    public void onEffectTouch(MotionEvent event) {


        // getX and getY without an index give the first pointer's position.
        PointF curr = new PointF(event.getX(), event.getY());

        if (width == -1) {
            width = parent.getWidth();
            height = parent.getHeight();
        }

        if (!disableTouch) {
            mScaleDetector.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Log.v("TOUCH", "ACTION_DOWN");

                // start stays at the down position for the click check on ACTION_UP, while last
                // follows each drag step.
                last.set(curr);
                start.set(last);
                mode = TouchImageView.MODE.DRAG;

                disableTouch = false;

                firstPointerId = event.getPointerId(0);

                break;

            case MotionEvent.ACTION_POINTER_UP:
                Log.v("TOUCH", "ACTION_POINTER_UP");
                mode = TouchImageView.MODE.NONE;

                // This is a pointer index, turned into an id below before it is compared with the
                // first finger's id.
                final int pointerIdUp = event.getActionIndex();

                // Lifting the first finger disables touch until the next ACTION_DOWN
                if (event.getPointerId(pointerIdUp) == firstPointerId) {
                    disableTouch = true;
                }


                // Clearing the saved positions makes the next two-finger move only record
                // positions instead of rotating by the jump to a new finger pair.
                savedFirstX = NON_ALPHA;
                savedFirstY = NON_ALPHA;
                savedSecondX = NON_ALPHA;
                savedSecondY = NON_ALPHA;
                break;
            case MotionEvent.ACTION_UP:
                Log.v("TOUCH", "ACTION_UP");

                  savedFirstX = NON_ALPHA;
                    savedFirstY = NON_ALPHA;
                    savedSecondX = NON_ALPHA;
                    savedSecondY = NON_ALPHA;
                mode = TouchImageView.MODE.NONE;
                // Movement is measured from the down point, so a lift 2 px right and 1 px down of
                // it counts as a click, while 3 px does not.
                int xDiff = (int) Math.abs(curr.x - start.x);
                int yDiff = (int) Math.abs(curr.y - start.y);
                if (xDiff < CLICK && yDiff < CLICK) {
                    effectCallback.onEffectClick();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                Log.v("TOUCH", "ACTION_MOVE");
                if (!disableTouch) {




                // Only pointers at index 0 and 1 are used; any further fingers are ignored.
                if (event.getPointerCount() >= 2) {
                    float indexFirstX = event.getX(0);
                    float indexFirstY = event.getY(0);

                    float indexSecondX = event.getX(1);
                    float indexSecondY = event.getY(1);

                    // While scaling, move the effect along with the midpoint of the two fingers
                    if (wasScale && savedFirstX != NON_ALPHA) {
                        // Midpoint of the previous pair; saved points (100,200) and (300,400) give
                        // (200,300), and a new midpoint of (210,290) moves the effect by (10,-10).
                        float x = Math.abs(savedFirstX + savedSecondX);
                        x /= 2f;
                        float y = Math.abs(savedFirstY + savedSecondY);
                        y /= 2f;

                        float middleXPrev = x;
                        float middleYPrev = y;


                        float xM = Math.abs(indexFirstX + indexSecondX);
                        xM /= 2f;
                        float yM = Math.abs(indexFirstY + indexSecondY);
                        yM /= 2f;

                        float middleXNew = xM;
                        float middleYNew = yM;

                        float newMX = middleXNew - middleXPrev;
                        float newMY = middleYNew - middleYPrev;

                        translateEffect(fixX(newMX), fixY(newMY));

                        // Keeps last in step so that a later single-pointer delta does not repeat
                        // this move.
                        last.set(curr.x, curr.y);
                    }

                    // Negated so the view turns the same way as the fingers; on the first move
                    // after a reset the saved values are still NON_ALPHA and the result is not
                    // applied.
                    float newAlpha = -angleBetweenLines(savedSecondX, savedSecondY, savedFirstX, savedFirstY, indexSecondX, indexSecondY, indexFirstX, indexFirstY);
                    Log.v("TOUCH", "   newAlpha : " + newAlpha + "    DIF : " + newAlpha);

                    if (savedFirstX != NON_ALPHA) {
                        rotateEffect(newAlpha);
                    }


                    // These become the previous positions for the next move event.
                    savedFirstX = indexFirstX;
                    savedFirstY = indexFirstY;
                    savedSecondX = indexSecondX;
                    savedSecondY = indexSecondY;
                }

                // Mode is DRAG from ACTION_DOWN until a scale begins, so two fingers that have not
                // yet started scaling still drag by the first pointer's motion.
                if ((event.getPointerCount() == 1) || mode == TouchImageView.MODE.DRAG) {
                    float deltaX = curr.x - last.x;
                    float deltaY = curr.y - last.y;

                    translateEffect(fixX(deltaX), fixY(deltaY));


                    last.set(curr.x, curr.y);
                }
            }
            break;
        }
    }

    // Cancels a horizontal move that would take the effect outside the parent
    private float fixX(float deltaX) {
        // The move is dropped whole rather than clamped: with translation 10 and delta -15 the
        // effect stays at 10.
        if (ivEffect.getTranslationX() + deltaX < 0) {
            deltaX = 0;
        } else if (ivEffect.getTranslationX() + deltaX > width) {
            deltaX = 0;
        }
        return deltaX;
    }

    // Cancels a vertical move that would take the effect outside the parent
    private float fixY(float deltaY) {
        if (ivEffect.getTranslationY() + deltaY < 0) {
            deltaY = 0;
        } else if (ivEffect.getTranslationY() + deltaY > height) {
            deltaY = 0;
        }
        return deltaY;
    }

    /**
     * Pointer positions from the previous two-finger move; NON_ALPHA in savedFirstX means none are
     * recorded.
     */
    float savedFirstX = NON_ALPHA, savedFirstY = NON_ALPHA, savedSecondX = NON_ALPHA, savedSecondY = NON_ALPHA;


    // Angle in degrees between two lines, normalized to [-180, 180]
    private float angleBetweenLines(float fX, float fY, float sX, float sY, float nfX, float nfY, float nsX, float nsY) {
        // Each atan2 gives the direction, in radians, of the line from the second point to the
        // first.
        float angle1 = (float) Math.atan2((fY - sY), (fX - sX));
        float angle2 = (float) Math.atan2((nfY - nsY), (nfX - nsX));

        // Java's % keeps the sign, so the result is then folded into [-180, 180]; for example, 170
        // minus -170 gives 340, which becomes -20.
        float angle = ((float) Math.toDegrees(angle1 - angle2)) % 360;
        if (angle < -180.f) angle += 360.0f;
        if (angle > 180.f) angle -= 360.0f;
        return angle;
    }

    /**
     * Deltas are added to the current translation, so calls accumulate.
     */
    public void translateEffect(float deltaX, float deltaY) {
        ivEffect.setTranslationX(ivEffect.getTranslationX() + deltaX);
        ivEffect.setTranslationY(ivEffect.getTranslationY() + deltaY);
    }

    /**
     * Multiplies the current scale, so the factor is relative to the previous step.
     */
    public void scaleEffect(float scale) {
        ivEffect.setScaleX(ivEffect.getScaleX() * scale);
        ivEffect.setScaleY(ivEffect.getScaleY() * scale);
    }

    /**
     * Adds to the current rotation in degrees.
     */
    public void rotateEffect(float alpha) {
        ivEffect.setRotation(ivEffect.getRotation() + alpha);
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        public ScaleListener() {
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);

            wasScale = false;

        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            wasScale = true;
            // Leaving DRAG stops the single-pointer drag branch during two-finger moves.
            mode = TouchImageView.MODE.ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            Log.v("TOUCH", "mScaleFactor :: " + mScaleFactor);

            // Clamp the total scale and adjust this step's factor to match
            float origScale = saveScale;
            // With saveScale 1.8 and a factor of 1.25 the total would reach 2.25, so it is held at
            // 2.0 and the factor becomes 2.0 / 1.8, about 1.11, which grows the view only by what
            // remains up to the limit.
            saveScale *= mScaleFactor;
            if (saveScale > maxScale) {
                saveScale = maxScale;
                mScaleFactor = maxScale / origScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                mScaleFactor = minScale / origScale;
            }

            Log.v("TOUCH", "saveScale :: " + saveScale);

            scaleEffect(mScaleFactor);
            return true;
        }
    }
}
