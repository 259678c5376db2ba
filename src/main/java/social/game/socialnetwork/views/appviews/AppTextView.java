/*
 * TextView with a state-tinted background built by AppImageView's shared helper;
 * AppEmojiconTextView extends it.
 */
package social.game.socialnetwork.views.appviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Map;

/**
 * TextView with a state-tinted background (see AppImageView).
 */
public class AppTextView extends TextView {

    public AppTextView(Context context) {
        super(context);
    }

    public AppTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackgroundStateDrawable(boolean solid, int defaultColor, Map<Integer, Integer> stateColors) {
        // The current background must be set before this call, because it is the shape that gets
        // tinted; if it is null, a white fill is used even when solid is false.
        setBackground(AppImageView.createBackgroundStateDrawable(getBackground(), solid, defaultColor, stateColors));
    }
}
