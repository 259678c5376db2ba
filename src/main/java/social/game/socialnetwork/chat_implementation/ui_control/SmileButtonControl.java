/*
 * Keeps an AppImageView showing either a smile icon or a keyboard icon, with a single boolean
 * recording which one is shown. Both icons are ColorFilterStateDrawables built up front and
 * rebuilt by setAnsweirMode. Every mode change swaps which drawable is set on the view and updates
 * the flag with it, so isSmileShown matches the displayed icon.
 */
package social.game.socialnetwork.chat_implementation.ui_control;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.util.ColorFilterStateDrawable;
import social.game.socialnetwork.views.appviews.AppImageView;

/**
 * Smile button control class.
 * This class is used when we need to display smile or keyboard button
 */
public class SmileButtonControl {

    private Drawable smileDrawable;
    private Drawable keyboardDrawable;
    public AppImageView iv;

    /**
     * init reads the view's context, so the view must be non-null; the button starts on the smile
     * icon.
     */
    public SmileButtonControl(AppImageView iv) {
        this.iv = iv;
        init();
    }

    public boolean isSmileShown() {
        return stateSmileDrawable;
    }

    /**
     * Both drawables share one state map: violet normally and rose while pressed.
     */
    private void init() {
        Map<Integer, Integer> map = new HashMap<>();
        map.put(android.R.attr.state_pressed, ColorManager.rose);
        smileDrawable = new ColorFilterStateDrawable(iv.getContext().getResources().getDrawable(R.drawable.ic_smile_chat),
                ColorManager.violet, map);

        keyboardDrawable = new ColorFilterStateDrawable(iv.getContext().getResources().getDrawable(R.drawable.ic_keyboard),
                ColorManager.violet, map);
        iv.setImageDrawable(smileDrawable);
    }

    /**
     * True while the smile icon is shown. Field initializers run before the constructor body, so
     * the flag is already true when init sets the smile icon.
     */
    private boolean stateSmileDrawable = true;

    /**
     * The view is touched only when the mode changes; calling this while already in smile mode
     * does nothing.
     */
    public void setSmileMode() {
        if (!stateSmileDrawable) {
            iv.setImageDrawable(smileDrawable);
            stateSmileDrawable = true;
        }
    }

    public void setKeyboardSmileMode() {
        if (stateSmileDrawable) {
            iv.setImageDrawable(keyboardDrawable);
            stateSmileDrawable = false;
        }
    }

    /**
     * The flag flips after the swap, so the check above sees the old state: smile becomes keyboard
     * and keyboard becomes smile.
     */
    public void click() {
        if (stateSmileDrawable) {
            iv.setImageDrawable(keyboardDrawable);
        } else {
            iv.setImageDrawable(smileDrawable);
        }
        stateSmileDrawable = !stateSmileDrawable;
    }

    /**
     * Rebuilds both drawables in the answeir colors (whiteHack, chatBgClick when pressed) or back
     * to the defaults (violet, rose when pressed) without changing the mode.
     */
    public void setAnsweirMode(boolean isAnsweirMode) {
        if (isAnsweirMode) {
            Map<Integer, Integer> map = new HashMap<>();
            map.put(android.R.attr.state_pressed, ColorManager.chatBgClick);
            smileDrawable = new ColorFilterStateDrawable(iv.getContext().getResources().getDrawable(R.drawable.ic_smile_chat),
                    ColorManager.whiteHack, map);

            keyboardDrawable = new ColorFilterStateDrawable(iv.getContext().getResources().getDrawable(R.drawable.ic_keyboard),
                    ColorManager.whiteHack, map);
        } else {
            Map<Integer, Integer> map = new HashMap<>();
            map.put(android.R.attr.state_pressed, ColorManager.rose);
            smileDrawable = new ColorFilterStateDrawable(iv.getContext().getResources().getDrawable(R.drawable.ic_smile_chat),
                    ColorManager.violet, map);

            keyboardDrawable = new ColorFilterStateDrawable(iv.getContext().getResources().getDrawable(R.drawable.ic_keyboard),
                    ColorManager.violet, map);
        }
        // Reapplies the icon matching the current flag so the new colors show at once.
        if (stateSmileDrawable) {
            iv.setImageDrawable(smileDrawable);
        } else {
            iv.setImageDrawable(keyboardDrawable);
        }
    }

    /**
     * Unlike setSmileMode, this sets the smile icon even when it is already shown.
     */
    public void reset() {
        iv.setImageDrawable(smileDrawable);
        stateSmileDrawable = true;
    }

}
