/*
 * Builds its children in code as top-gravity FrameLayout children placed by top margins: two
 * labels in a top row LABEL_H high, the two selectors below them, and a one-pixel line through the
 * selectors' middle. The values are never stored; each read turns a selector's x back into a
 * number, so min and max must be final before init() places anything. The track width comes from
 * UIHelper.getW(), not from the view's measured width. One touch listener on the whole frame picks
 * a selector on down, clamps it as the finger moves, and lets it go on up or cancel.
 */
package social.game.socialnetwork.search.ui_control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.util.ColorFilterStateDrawable;
import social.game.socialnetwork.views.appviews.AppImageView;

/**
 * Two-thumb range slider (the age range), built like SingleProgressBar: the values come from the
 * selectors' x positions along a track inset by OFFSET on each side, and the left value never
 * exceeds the right one. Each selector carries a label with its value.
 */
public class DualProgressBar extends FrameLayout {

    /**
     * Inset of the track at both ends, passed through UIHelper.getPixel like every size here.
     */
    private static final int OFFSET = 30;
    private static final int SELECTOR_H = 30;
    private static final int SELECTOR_W = 5;
    private static final int LABEL_H = 20;
    private static final int LABEL_W = 40;
    /**
     * A dragged selector is enlarged by SCALE and set back to NORM on release.
     */
    private static final float SCALE = 1.2f;
    private static final float NORM = 1.0f;

    private AppImageView leftSelector, rightSelector;
    private TextView tvLeft, tvRight;
    /**
     * The selector under the finger from down until up or cancel, null otherwise.
     */
    private AppImageView dragged;

    /**
     * Defaults used by the one-argument constructor; the XML constructors overwrite them in
     * init(attrs) first.
     */
    private int min = 18;
    private int max = 99;

    public DualProgressBar(Context context) {
        super(context);
        init();
    }

    public DualProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come before init(), because init() writes the labels' text through toValue, which
        // uses min and max.
        init(attrs);
        init();
    }

    public DualProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
        init();
    }

    /**
     * The range uses SingleProgressBar's attributes: index 0 is the minimum, 1 the maximum.
     */
    private void init(AttributeSet attrs) {
        TypedArray customEx = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SingleProgressBar, 0, 0);
        try {
            min = customEx.getInteger(0, min);
            max = customEx.getInteger(1, max);
        } finally {
            // The TypedArray has to be recycled, so this runs in finally even if a read throws.
            customEx.recycle();
        }
    }

    private void init() {
        initLine();
        leftSelector = createSelector();
        rightSelector = createSelector();
        tvLeft = createLabel();
        // The labels must exist before setSelectorX runs, since it picks tvLeft or tvRight and
        // sets its text.
        tvRight = createLabel();
        // Left at the track start and right at its end, so the first values are min and max:
        // toValue(startX) is min, and toValue(startX + width) adds max - min to it.
        setSelectorX(leftSelector, getStartX());
        setSelectorX(rightSelector, getStartX() + getElementWidth());
        setOnTouchListener(new WidgetTouchListener());
    }

    private void initLine() {
        AppImageView line = new AppImageView(getContext());
        // The line starts at x 0 and spans the full width, not just the inset track.
        LayoutParams p = new LayoutParams(UIHelper.getW(), UIHelper.getPixel(1));
        p.gravity = Gravity.TOP;
        // LABEL_H + SELECTOR_H / 2 is 20 + 15, so the line crosses the selectors halfway down.
        p.topMargin = UIHelper.getPixel(LABEL_H + SELECTOR_H / 2);
        line.setLayoutParams(p);
        line.setImageDrawable(new ColorDrawable(ColorManager.myMessage));
        addView(line);
    }

    private AppImageView createSelector() {
        AppImageView selector = new AppImageView(getContext());
        LayoutParams p = new LayoutParams(UIHelper.getPixel(SELECTOR_W), UIHelper.getPixel(SELECTOR_H));
        p.gravity = Gravity.TOP;
        p.topMargin = UIHelper.getPixel(LABEL_H);
        selector.setLayoutParams(p);
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        map.put(android.R.attr.state_selected, ColorManager.rose);
        // The map ties state_selected to rose, with violet as the other colour; onTouch sets
        // selected while dragging.
        selector.setImageDrawable(new ColorFilterStateDrawable(ColorManager.getColorDrawable(), ColorManager.violet, map));
        addView(selector);
        return selector;
    }

    private TextView createLabel() {
        TextView tv = new TextView(getContext());
        LayoutParams p = new LayoutParams(UIHelper.getPixel(LABEL_W), UIHelper.getPixel(LABEL_H));
        p.gravity = Gravity.TOP;
        tv.setLayoutParams(p);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTextColor(ColorManager.violet);
        addView(tv);
        return tv;
    }

    private int getStartX() {
        return UIHelper.getPixel(OFFSET);
    }

    public int getElementWidth() {
        return UIHelper.getW() - UIHelper.getPixel(OFFSET) * 2;
    }

    private void setSelectorX(AppImageView selector, float x) {
        selector.setX(x);
        TextView label = selector == leftSelector ? tvLeft : tvRight;
        // Centres the label over the selector by moving it left by half the width difference, (40
        // - 5) / 2 = 17.5 units before getPixel.
        label.setX(x - (UIHelper.getPixel(LABEL_W) - UIHelper.getPixel(SELECTOR_W)) / 2f);
        label.setText(String.valueOf(toValue(x)));
    }

    /**
     * Rounded, so a value set through toX reads back unchanged.
     */
    private int toValue(float x) {
        // With min 18, max 99 and a track 810 pixels wide, x = startX + 405 gives 0.1 * 405 + 18 =
        // 58.5, which rounds to 59.
        return Math.round((float) (max - min) / (float) getElementWidth() * (x - getStartX()) + min);
    }

    private float toX(int value) {
        // Inverse of toValue: with the same numbers, 58 gives 810 * 40 / 81 = 400 pixels past
        // startX, and toValue turns that back into 58.
        return getElementWidth() * ((float) (value - min) / (float) (max - min)) + getStartX();
    }

    /**
     * A value outside [min, max] is logged and ignored. The setters do not check the order of the
     * two values, so a new range may be set in either order.
     */
    public void setLeftProgress(int progress) {
        // Both ends are inclusive, so min and max themselves are accepted.
        if (min <= progress && progress <= max) {
            setSelectorX(leftSelector, toX(progress));
        } else {
            App.printStackTrace("setLeftProgress set in wrong range");
        }
    }

    public void setRightProgress(int progress) {
        if (min <= progress && progress <= max) {
            setSelectorX(rightSelector, toX(progress));
        } else {
            App.printStackTrace("setRightProgress set in wrong range");
        }
    }

    /**
     * Read from the current x, so during a drag the value follows the finger.
     */
    public int getLeftValue() {
        return toValue(leftSelector.getX());
    }

    public int getRightValue() {
        return toValue(rightSelector.getX());
    }

    private class WidgetTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // event x and the selectors' getX are both in this frame's coordinates, so they
            // compare directly.
            float x = event.getX();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The nearer selector follows the finger; at equal distance the side the finger is
                // on decides.
                float dl = Math.abs(x - leftSelector.getX());
                float dr = Math.abs(x - rightSelector.getX());
                // When both selectors sit at 100 and the finger lands at 90, dl = dr = 10 and x <
                // 100 picks the left one; at 110 the right one moves, so two stacked selectors can
                // still be pulled apart.
                dragged = dl < dr || (dl == dr && x < leftSelector.getX()) ? leftSelector : rightSelector;
                dragged.setScaleX(SCALE);
                dragged.setScaleY(SCALE);
                dragged.setSelected(true);
            }
            // Events that come without a preceding down are consumed with no effect.
            if (dragged == null) {
                return true;
            }
            // The left selector is held between the track start and the right selector, and the
            // right one between the left selector and the track end, so they can meet but never
            // cross.
            float lo = dragged == leftSelector ? getStartX() : leftSelector.getX();
            float hi = dragged == leftSelector ? rightSelector.getX() : getStartX() + getElementWidth();
            setSelectorX(dragged, Math.max(lo, Math.min(hi, x)));

            // The release moves the selector to the final finger position first, then restores its
            // size and state.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                dragged.setScaleX(NORM);
                dragged.setScaleY(NORM);
                dragged.setSelected(false);
                dragged = null;
            }
            // Consuming every event keeps the whole gesture, moves and up included, coming to this
            // frame.
            return true;
        }
    }
}
