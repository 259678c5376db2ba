/*
 * Adds a pixel-unit text size setter to AppTextView, so the emoji size is not rescaled by density
 * or font scale as an sp size would be.
 */
package social.game.socialnetwork.views.appviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Shows Unicode emoji (from EmojisList.xml) at a given pixel size.
 */
public class AppEmojiconTextView extends AppTextView {

    public AppEmojiconTextView(Context context) {
        super(context);
    }

    public AppEmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmojiconSize(int px) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }
}
