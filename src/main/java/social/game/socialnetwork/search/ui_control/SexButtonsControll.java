/*
 * Turns two layouts into independent man and woman toggle buttons for a search filter. A click
 * flips the matching flag, the layout's selected state and its label color together, and the
 * selected state picks the background from a state list. Both buttons also get the same scale-down
 * click animation. Callers read the choice through the two is-methods or set it through the
 * setters.
 */
package social.game.socialnetwork.search.ui_control;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.custom.animatedviews.AnimationDecorator;
import social.game.socialnetwork.custom.animatedviews.animators.ScaleClickAnimator;
import social.game.socialnetwork.util.Setter;
import social.game.socialnetwork.views.appviews.AppTextView;

public class SexButtonsControll {
    private static final int DURATION = 200;
    private static final float SCALE_DOWN_FACTOR = 0.9f;

    private ViewGroup llMan;
    private ViewGroup llWoman;

    private AppTextView tvMan, tvWoman;

    /**
     * Both start false. The constructor does not push them to the views, so the first look comes
     * from the background's default state and the label's layout color until a setter runs.
     */
    private boolean manSelected = false;
    private boolean womanSelected = false;

    public SexButtonsControll(ViewGroup llMan, ViewGroup llWoman) {
        this.llMan = llMan;
        this.llWoman = llWoman;

        tvMan = (AppTextView) llMan.findViewById(R.id.tvMan);
        tvWoman = (AppTextView) llWoman.findViewById(R.id.tvWoman);

        Setter.setBackground(llMan, getBack());
        Setter.setBackground(llWoman, getBack());
        init();
    }

    public void setManSelecetd(boolean isSelected) {
        llMan.setSelected(isSelected);
        setTextColor(tvMan, isSelected);
        // The flag is the source for the is-methods and for the next click's toggle.
        manSelected = isSelected;
    }

    public void setWomanSelecetd(boolean isSelected) {
        llWoman.setSelected(isSelected);
        setTextColor(tvWoman, isSelected);
        womanSelected = isSelected;
    }

    public boolean isWomanSelected() {
        return womanSelected;
    }

    public boolean isManSelected() {
        return manSelected;
    }

    private void init() {
        llMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the setter so the flag, view state and text color stay in step.
                setManSelecetd(!manSelected);
            }
        });
        llWoman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWomanSelecetd(!womanSelected);
            }
        });

        // Both buttons use the same 200 ms duration and 0.9 scale factor.
        AnimationDecorator decoMan = new AnimationDecorator(llMan);
        decoMan.setClickAnimator(new ScaleClickAnimator(llMan));
        decoMan.setClickAnimationDuration(DURATION);
        decoMan.setClickAnimationScaleFactor(SCALE_DOWN_FACTOR);

        AnimationDecorator decoWoman = new AnimationDecorator(llWoman);
        decoWoman.setClickAnimator(new ScaleClickAnimator(llWoman));
        decoWoman.setClickAnimationDuration(DURATION);
        decoWoman.setClickAnimationScaleFactor(SCALE_DOWN_FACTOR);

    }


    private void setTextColor(TextView tv, boolean selecetd) {
        if (selecetd) {
            // White stands out on the violet selected background, and violet on the white default
            // one.
            tv.setTextColor(ColorManager.white);
        } else {
            tv.setTextColor(ColorManager.violet);
        }
    }

    /**
     * Called once per button, so each layout gets its own StateListDrawable.
     */
    private Drawable getBack() {
        // mutate gives this drawable its own state, so setColor and setStroke do not change other
        // drawables from the same resource, including the selected one loaded next.
        GradientDrawable drawableNorm = (GradientDrawable) llMan.getContext().getResources().getDrawable(R.drawable.sex_buttons_background).mutate();
        drawableNorm.setColor(ColorManager.white);
        drawableNorm.setStroke(UIHelper.getPixel(1), ColorManager.myMessage);
        GradientDrawable drqwablePressed = (GradientDrawable) llMan.getContext().getResources().getDrawable(R.drawable.sex_buttons_background).mutate();
        drqwablePressed.setColor(ColorManager.violet);
        drqwablePressed.setStroke(UIHelper.getPixel(1), ColorManager.violet);
        StateListDrawable composite = new StateListDrawable();
        // The selected entry must come before the empty state set, because a state list uses the
        // first matching entry and an empty set matches any state.
        composite.addState(new int[]{android.R.attr.state_selected}, drqwablePressed);
        composite.addState(new int[]{}, drawableNorm);
        return composite;
    }

}
