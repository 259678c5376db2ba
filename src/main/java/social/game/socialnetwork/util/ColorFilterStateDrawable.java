/*
 * Tints one drawable by view state with a multiply color filter rather than swapping images. The
 * same drawable is registered under each state key of the map plus the empty catch-all state set.
 * onStateChange then picks the color: the map's color for a matching active state, otherwise the
 * default.
 */
package social.game.socialnetwork.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.Map;

public class ColorFilterStateDrawable extends StateListDrawable {

    private Map<Integer, Integer> stateColorsMap;
    private int defaultColor;

    public ColorFilterStateDrawable(Drawable drawable,
                                    int defaultColor,
                                    Map<Integer, Integer> stateColorsMap) {
        this.stateColorsMap = stateColorsMap;
        this.defaultColor = defaultColor;
        drawable.setColorFilter(defaultColor, PorterDuff.Mode.MULTIPLY);
        if (stateColorsMap != null) {
            for (int state : stateColorsMap.keySet()) {
                // Each key is added as a single-state set, so any one active key matches.
                addState(new int[]{state}, drawable);
            }
        }
        addState(new int[]{}, drawable);
    }

    @Override
    protected boolean onStateChange(int[] states) {
        if (stateColorsMap == null) {
            super.setColorFilter(defaultColor, PorterDuff.Mode.MULTIPLY);
            return super.onStateChange(states);
        }
        boolean colorSet = false;
        /**find state that is on*/
        for (int state : states) {
            for (int st : stateColorsMap.keySet()) {
                if (state == st) {
                    super.setColorFilter(stateColorsMap.get(st), PorterDuff.Mode.MULTIPLY);
                    colorSet = true;
                    break;
                }
            }
        }
        if (!colorSet)
            super.setColorFilter(defaultColor, PorterDuff.Mode.MULTIPLY);
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        // Returning true keeps state changes arriving, so onStateChange reapplies the filter on
        // each one.
        return true;
    }

}
