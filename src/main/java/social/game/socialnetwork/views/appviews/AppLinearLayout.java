/*
 * Gives a LinearLayout the same state-tinted background that AppTextView and AppImageView get, by
 * reusing AppImageView's static builder.
 */
package social.game.socialnetwork.views.appviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Map;

/**
 * LinearLayout with a state-tinted background (see AppImageView).
 */
public class AppLinearLayout extends LinearLayout {

    public AppLinearLayout(Context context) {
        super(context);
    }

    public AppLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackgroundStateDrawable(boolean solid, int defaultColor, Map<Integer, Integer> stateColors) {
        // The background already on the layout is mutated and tinted; with solid, or when no
        // background is set at all, a white fill is tinted instead.
        setBackground(AppImageView.createBackgroundStateDrawable(getBackground(), solid, defaultColor, stateColors));
    }
}
