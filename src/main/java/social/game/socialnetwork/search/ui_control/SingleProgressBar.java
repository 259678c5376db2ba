/*
 * A horizontal slider for a single value, built from a FrameLayout holding a thin line and a small
 * selector image. The selector's x position holds the value: the track runs from OFFSET pixels to
 * the screen width minus OFFSET, and setProgress and getProgress convert linearly between that
 * span and min..max. Touches move the selector, clamped to the track, enlarge it while pressed,
 * and report the value on each move and on release. The selector x is saved and restored with the
 * view state, and the listener is told the value after a restore.
 */
package social.game.socialnetwork.search.ui_control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.util.ColorFilterStateDrawable;
import social.game.socialnetwork.views.appviews.AppImageView;

public class SingleProgressBar extends FrameLayout{

    private OnProgressChangeListener listener;

    /**
     * Given in units passed through UIHelper.getPixel, as are SELECTOR_H and SELECTOR_W.
     */
    private static final int OFFSET = 30;

    private static final int SELECTOR_H = 30;

    private static final int SELECTOR_W = 5;

    private static final float SCALE = 1.2f;

    private static final float NORM = 1.0f;

    private AppImageView selector;

    /**
     * These defaults hold when the view is built in code; the constructors that take attributes
     * replace them.
     */
    private int min = 0;

    private int max = 100;

    public SingleProgressBar(Context context) {
        super(context);
        init();
    }

    public SingleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads min and max from the attributes before init builds the line and the selector.
        init(attrs);
        init();
    }

    public SingleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
        init();
    }

    private void init(AttributeSet attrs) {
        // Indices 0 and 1 are read as min and max with defaults 0 and 100; the finally block
        // recycles the TypedArray even if a read throws.
        TypedArray customEx = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SingleProgressBar,
                0, 0
        );

        try {
            min = customEx.getInteger(0, 0);
            max = customEx.getInteger(1, 100);
        } finally {
            customEx.recycle();
        }
    }

    private void init() {
        intLine();
        initSelector();
        setOnTouchListener(new WidgetTouchListener());
    }

    public void setProgress(int progress) {
        // An out-of-range value is logged and leaves the selector where it is. Example: min 0, max
        // 100, a track width of 900 px and an offset of 90 px; progress 25 gives pos 0.25 and x =
        // 225 + 90 = 315.
        if(min <= progress && progress <= max) {
            float pos = (float) (progress - min) / (float) (max - min);
            selector.setX(getElementWidth() * pos + UIHelper.getPixel(OFFSET));
            if(listener != null) {
                // Reports the value read back from the new position rather than the argument
                // itself.
                listener.onProgressChanged(getProgress());
            }
        } else {
            App.printStackTrace("setProgress set in wrong range");
        }
    }

    /**
     * Inverse of setProgress. The float result is rounded to the nearest integer, so one just
     * below an integer gives that integer.
     */
    public int getProgress() {
        // Continuing the example, 315 minus 90 is 225, and 100 / 900 × 225 + 0 gives 25.
        float x = selector.getX() - UIHelper.getPixel(OFFSET);
        int res = Math.round((float) (max - min) / (float) getElementWidth() * x + min);
        return res;
    }

    /**
     * Does not move the selector, so the value its current position stands for changes with the
     * new range; setMin behaves the same way.
     */
    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    private void intLine() {
        // The line spans the full screen width from UIHelper.getW, wider than the track.
        int w = UIHelper.getW();
        AppImageView line = new AppImageView(getContext());
        LayoutParams p = new LayoutParams(w, UIHelper.getPixel(1));
        p.gravity = Gravity.CENTER_VERTICAL;
        line.setLayoutParams(p);
        line.setImageDrawable(new ColorDrawable(ColorManager.myMessage));
        addView(line);
    }

    private void initSelector() {
        int h = UIHelper.getPixel(SELECTOR_H);
        selector = new AppImageView(getContext());
        LayoutParams p = new LayoutParams(UIHelper.getPixel(SELECTOR_W), h);
        p.gravity = Gravity.CENTER_VERTICAL;
        selector.setLayoutParams(p);
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        map.put(android.R.attr.state_selected, ColorManager.rose);
        Drawable dr = new ColorFilterStateDrawable(ColorManager.getColorDrawable(), ColorManager.violet, map);
        selector.setImageDrawable(dr);
        addView(selector);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }


    /**
     * Based on screen width rather than this view's measured width, so the track assumes the
     * slider is as wide as the screen.
     */
    public int getElementWidth() {
        return UIHelper.getW() - UIHelper.getPixel(OFFSET) * 2;
    }

    private class WidgetTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // x is relative to this view and becomes the selector's left edge.
            float x = event.getX();

            // Clamps to the track, so a touch in either margin pins the selector to that end.
            if(x < UIHelper.getPixel(OFFSET)) {
                selector.setX(UIHelper.getPixel(OFFSET));
            } else if(x > getElementWidth() + UIHelper.getPixel(OFFSET)) {
                selector.setX(getElementWidth() + UIHelper.getPixel(OFFSET));
            } else {
                selector.setX(x);
            }

            // ACTION_DOWN only moves and enlarges the selector; the value is first reported on a
            // move or a release.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    selector.setScaleX(SCALE);
                    selector.setScaleY(SCALE);
                    selector.setSelected(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    selector.setScaleX(NORM);
                    selector.setScaleY(NORM);
                    selector.setSelected(false);
                    if(listener != null) {
                        listener.onProgressChanged(getProgress());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(listener != null) {
                        listener.onProgressChanged(getProgress());
                    }
                    break;
            }
            // Always true, so this view keeps receiving the rest of the gesture.
            return true;
        }
    }

    public interface OnProgressChangeListener {
        public void onProgressChanged(int progress);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Only the pixel position is saved, truncated to int; min, max and the value itself are
        // not stored.
        ss.pos = (int) selector.getX();
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
                SavedState ss = (SavedState) state;
                super.onRestoreInstanceState(ss.getSuperState());
                // Restoring x alone is enough, because getProgress derives the value from it with
                // the current min and max.
                selector.setX(ss.pos);
                if(listener != null) {
                    listener.onProgressChanged(getProgress());
                }
            }
    }

    static class SavedState extends BaseSavedState {
        int pos;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads pos after the super state, in the same order that writeToParcel writes it.
            pos = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(pos);
        }

        /**
         * Parcel uses this CREATOR field to rebuild SavedState from stored data.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
