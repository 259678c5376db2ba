package social.game.socialnetwork.views.appviews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Map;

import social.game.socialnetwork.util.ColorFilterStateDrawable;

/**
 * ImageView whose image and background are tinted per view state (pressed, selected...) through
 * ColorFilterStateDrawable.
 */
public class AppImageView extends ImageView {

    public AppImageView(Context context) {
        super(context);
    }

    public AppImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * stateColors may be null: the drawable then always takes defaultColor.
     */
    public void setStateDrawable(int defaultColor, Drawable d, Map<Integer, Integer> stateColors) {
        setImageDrawable(new ColorFilterStateDrawable(d.mutate(), defaultColor, stateColors));
    }

    /**
     * Tints the current image with one colour in every state.
     */
    public void setDrawableColor(int color) {
        Drawable d = getDrawable();
        if (d != null) {
            setImageDrawable(new ColorFilterStateDrawable(d.mutate(), color, null));
        }
    }

    public void setBackgroundStateDrawable(boolean solid, int defaultColor, Map<Integer, Integer> stateColors) {
        setBackground(createBackgroundStateDrawable(getBackground(), solid, defaultColor, stateColors));
    }

    public void setBackgroundStateDrawable(Drawable d, int defaultColor, Map<Integer, Integer> stateColors) {
        setBackground(new ColorFilterStateDrawable(d.mutate(), defaultColor, stateColors));
    }

    /**
     * With solid, a plain white fill that the state colours multiply into exactly those colours;
     * otherwise the current background shape (set just before by the caller), tinted.
     */
    static Drawable createBackgroundStateDrawable(Drawable current, boolean solid, int defaultColor,
                                                  Map<Integer, Integer> stateColors) {
        Drawable base = solid || current == null ? new ColorDrawable(0xFFFFFFFF) : current.mutate();
        return new ColorFilterStateDrawable(base, defaultColor, stateColors);
    }
}
