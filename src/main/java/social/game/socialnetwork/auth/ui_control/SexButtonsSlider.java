/*
 * Turns two caller-supplied view groups into a pair of square gender buttons, only one of which is
 * selected at a time, sized to fit a given width. The constructor sizes and tags each button,
 * tints its icon and gives it a selected/unselected background. It then wraps each button in a
 * scale-on-click decorator and hands both decorators to a slider that tracks the selection.
 * Selection changes come either from setSelected or from the slider's click callback. Both paths
 * recolour the labels so the selected one is white and the other violet, and getSelectedItem reads
 * back the tag that adjustSizes attached.
 */
package social.game.socialnetwork.auth.ui_control;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.custom.animatedviews.AnimationDecorator;
import social.game.socialnetwork.custom.animatedviews.AnimationDecoratorViewsSlider;
import social.game.socialnetwork.custom.animatedviews.animators.ScaleClickAnimator;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.ColorFilterStateDrawable;
import social.game.socialnetwork.util.Setter;

public class SexButtonsSlider implements AnimationDecoratorViewsSlider.OnSliderClickListener{

    private ViewGroup vgMan;
    private ViewGroup vgWoman;

    private int width;
    private ViewGroup llSexButtonsContainer;

    private TextView tvMan;
    private TextView tvWoman;
    private AnimationDecoratorViewsSlider animatedButtonSlider;
    private static final float SCALE_DOWN_FACTOR = 0.9f;
    private static final float OVERSHOOT_INTERPOLATOR_FACTOR = 10f;
    private static final int DURATION = 200;

    private ImageView ivManIcon;
    private ImageView ivWomanIcon;
    private boolean isDialog;

    /**
     * adjustSizes must run first because it sets the Gender tags that getSelectedItem later casts
     * back from the slider. The icons and labels are looked up by fixed ids, so vgMan and vgWoman
     * must contain views with those ids.
     */
    public SexButtonsSlider(int width, ViewGroup llSexButtonsContainer, ViewGroup vgMan, ViewGroup vgWoman, User.Gender selectedItem, boolean isDialog){
        this.vgMan = vgMan;
        this.isDialog = isDialog;
        this.vgWoman = vgWoman;

        this.width = width ;
        this.llSexButtonsContainer = llSexButtonsContainer;

        adjustSizes();

        vgMan.setClickable(true);
        vgWoman.setClickable(true);
        ivManIcon = (ImageView)vgMan.findViewById(R.id.ivManIcon);
        ivWomanIcon = (ImageView)vgWoman.findViewById(R.id.ivWomanIcon);

        setDrawableColors(ivManIcon);
        setDrawableColors(ivWomanIcon);

        tvMan = (TextView)vgMan.findViewById(R.id.tvMan);
        tvWoman= (TextView)vgWoman.findViewById(R.id.tvWoman);


        // getBack is called once per button, so each view gets its own StateListDrawable whose
        // state follows that view alone.
        Setter.setBackground(vgMan, getBack());
        Setter.setBackground(vgWoman, getBack());
        AnimationDecorator decoMan = new AnimationDecorator(vgMan);
        decoMan.setClickAnimator(new ScaleClickAnimator(vgMan));
        decoMan.setClickAnimationDuration(DURATION);
        decoMan.setClickAnimationScaleFactor(SCALE_DOWN_FACTOR);

        AnimationDecorator decoWoman = new AnimationDecorator(vgWoman);
        decoWoman.setClickAnimator(new ScaleClickAnimator(vgWoman));
        decoWoman.setClickAnimationDuration(DURATION);
        decoWoman.setClickAnimationScaleFactor(SCALE_DOWN_FACTOR);
        animatedButtonSlider = new AnimationDecoratorViewsSlider(decoMan, decoWoman);
        animatedButtonSlider.setOnSliderClickListener(this);

        // Applies the initial selection so the slider and both label colours start out consistent.
        setSelected(selectedItem);
    }
    /**
     * Any value other than MALE, including null, selects the woman button.
     */
    public void setSelected(User.Gender gender){
        if(gender == User.Gender.MALE) {
            animatedButtonSlider.setSelected(vgMan);
            tvWoman.setTextColor(ColorManager.violet);
            tvMan.setTextColor(ColorManager.white);
        }else {
            animatedButtonSlider.setSelected(vgWoman);
            tvWoman.setTextColor(ColorManager.white);
            tvMan.setTextColor(ColorManager.violet);
        }
    }

    /**
     * Replaces the icon with a ColorFilterStateDrawable built from the existing drawable. It uses
     * iconGray as the base colour and a single override mapping state_selected to white.
     */
    private void setDrawableColors(ImageView iv){
        Map<Integer, Integer> map = new HashMap<>();
        map.put(android.R.attr.state_selected, ColorManager.white);
        iv.setImageDrawable(new ColorFilterStateDrawable(iv.getDrawable(), ColorManager.iconGray, map));
    }


    /**
     * Both layers load the same resource and call mutate, so recolouring one does not change the
     * shared constant state of the other or of other users of that drawable.
     */
    private Drawable getBack(){
        GradientDrawable drawableNorm = (GradientDrawable)llSexButtonsContainer.getContext().getResources().getDrawable(R.drawable.sex_buttons_background).mutate();
        drawableNorm.setColor(ColorManager.white);
        drawableNorm.setStroke(UIHelper.getPixel(1), ColorManager.iconGray);

        GradientDrawable drqwablePressed = (GradientDrawable)llSexButtonsContainer.getContext().getResources().getDrawable(R.drawable.sex_buttons_background).mutate();
        drqwablePressed.setColor(ColorManager.violet);
        drqwablePressed.setStroke(UIHelper.getPixel(1), ColorManager.iconGray);

        StateListDrawable composite = new StateListDrawable();
        // The selected entry must be added before the empty state set, because a StateListDrawable
        // uses the first matching entry and an empty set matches every state.
        composite.addState(new int[] { android.R.attr.state_selected }, drqwablePressed);
        composite.addState(new int[] { }, drawableNorm);
        return composite;
    }


    /**
     * Fits two squares and three margins into width. For width 1000 and margin 50, side is (1000 -
     * 150) / 2 = 425.
     */
    private void adjustSizes() {
        int margin = (int) vgMan.getContext().getResources().getDimension(R.dimen.sex_button_margin);
        if(isDialog){
            margin = (int) vgMan.getContext().getResources().getDimension(R.dimen.dlg_sex_button_margin);
        }
        int side = (width - (margin * 3)) / 2;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);

        // The man button has margins on both sides and the woman button only on its right, which
        // gives exactly the three margins subtracted above.
        params.setMargins(margin, 0, margin, 0);
        params.gravity = Gravity.CENTER;
        vgMan.setLayoutParams(params);
        vgMan.setTag(User.Gender.MALE);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(side, side);
        params1.gravity = Gravity.CENTER;
        params1.setMargins(0, 0, margin, 0);
        vgWoman.setLayoutParams(params1);
        vgWoman.setTag(User.Gender.FEMALE);

        ViewGroup.LayoutParams p = llSexButtonsContainer.getLayoutParams();
        // The container is 10% taller than a button, so in the example above its height is (int)
        // 467.5 = 467.
        p.height = (int) (side * 1.1f);
        p.width = width;
        llSexButtonsContainer.setLayoutParams(p);
    }

    public User.Gender getSelectedItem() {
        // The cast relies on the tags set in adjustSizes being the only tags on the two buttons.
        return (User.Gender) animatedButtonSlider.getSelectionTag();
    }

    @Override
    public void OnSliderClick(Object tag) {
        User.Gender t = ((User.Gender) tag);
        if(t == User.Gender.MALE){
            tvWoman.setTextColor(ColorManager.violet);
            tvMan.setTextColor(ColorManager.white);
        }else {
            tvWoman.setTextColor(ColorManager.white);
            tvMan.setTextColor(ColorManager.violet);
        }
    }
}
