/*
 * Wires the add panel of an activity. Two tab icons switch between an effects pager and a presents
 * pager, each with its own indicator row. Two more icons forward taps to an
 * OnAddKeyboardEventListener. Construction looks up every view, marks the effects tab as selected
 * and attaches the click listeners. It then builds one KeyboardItemControl per pager, fed by the
 * effects and presents providers from Commander. The users list and personal-target callback go
 * unchanged to both item controls.
 */
package social.game.socialnetwork.chat_implementation.ui_control.addkeyboard;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import social.game.socialnetwork.App.Commander;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.GameMakeEffectOrPresentActivity;
import social.game.socialnetwork.model.user.User;

/**
 * This class control the panels for adding effects, presents or for open camera or gallery.
 */
public class CustomKeyboardAddControl {

    /**
     * Implemented by the host to handle the camera and gallery icons; this class does no work of
     * its own for them.
     */
    public interface OnAddKeyboardEventListener {
        void onCameraClicked();

        void onGalleryClicked();
    }

    private Activity activity;
    private LinearLayout llIndicatorEffects;
    private LinearLayout llIndicatorPresents;
    private ImageView ivEffects;
    private ImageView ivPresents;
    private ImageView ivPhoto;
    private ImageView ivGallery;
    private ViewPager pagerEffects;
    private ViewPager pagerPresents;

    private OnAddKeyboardEventListener onAddKeyboardEventListener;

    private List<User> users;

    /**
     * Passed through to each KeyboardItemControl, which asks it for a single target user when an
     * item is tapped.
     */
    private KeyboardItemControl.OnCheckPersonalPresentOrEffect onCheckPersonalPresentOrEffect;

    public CustomKeyboardAddControl(Activity activity,
                                    List<User> users,
                                    OnAddKeyboardEventListener adListener,
                                    KeyboardItemControl.OnCheckPersonalPresentOrEffect onCheckPersonalPresentOrEffect) {
        this.activity = activity;
        this.onCheckPersonalPresentOrEffect = onCheckPersonalPresentOrEffect;
        this.onAddKeyboardEventListener = adListener;
        this.users = users;
        init();
    }

    /**
     * Views come from activity.findViewById, so the activity's content view must already contain
     * these ids; a missing one yields null, and the first call on it throws.
     */
    private void init() {
        llIndicatorEffects = (LinearLayout) activity.findViewById(R.id.llIndicatorEffects);
        llIndicatorPresents = (LinearLayout) activity.findViewById(R.id.llIndicatorPresents);
        ivEffects = (ImageView) activity.findViewById(R.id.ivEffects);
        ivPresents = (ImageView) activity.findViewById(R.id.ivPresents);
        ivPhoto = (ImageView) activity.findViewById(R.id.ivPhoto);
        ivGallery = (ImageView) activity.findViewById(R.id.ivGallery);
        pagerEffects = (ViewPager) activity.findViewById(R.id.pagerEffects);
        pagerPresents = (ViewPager) activity.findViewById(R.id.pagerPresents);

        // Only the tab icon is marked here; the pagers' starting visibility is not changed until a
        // tab is tapped.
        ivEffects.setSelected(true);

        ivEffects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection and visibility switch together, so after a tap one tab is selected and
                // only its pager and indicator row are visible.
                ivPresents.setSelected(false);
                ivEffects.setSelected(true);
                pagerEffects.setVisibility(View.VISIBLE);
                llIndicatorEffects.setVisibility(View.VISIBLE);
                pagerPresents.setVisibility(View.GONE);
                llIndicatorPresents.setVisibility(View.GONE);
            }
        });

        ivPresents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivEffects.setSelected(false);
                ivPresents.setSelected(true);
                pagerEffects.setVisibility(View.GONE);
                llIndicatorEffects.setVisibility(View.GONE);
                pagerPresents.setVisibility(View.VISIBLE);
                llIndicatorPresents.setVisibility(View.VISIBLE);
            }
        });

        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called directly, so it must be non-null whenever this icon can
                // be tapped.
                onAddKeyboardEventListener.onCameraClicked();
            }
        });


        ivGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddKeyboardEventListener.onGalleryClicked();
            }
        });

        // Neither control is stored; each stays reachable through the adapter and page listener it
        // attaches to its pager. The two differ only in views, provider and GiftType.
        new KeyboardItemControl(
                activity,
                llIndicatorEffects,
                pagerEffects,
                Commander.getInstance().effectsProvider,
                GameMakeEffectOrPresentActivity.GiftType.EFFECT,
                users,
                onCheckPersonalPresentOrEffect);

        new KeyboardItemControl(
                activity,
                llIndicatorPresents,
                pagerPresents,
                Commander.getInstance().presentProvider,
                GameMakeEffectOrPresentActivity.GiftType.PRESENT,
                users,
                onCheckPersonalPresentOrEffect);
    }

}
