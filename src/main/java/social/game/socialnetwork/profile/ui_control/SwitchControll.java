/*
 * Pairs a Toggle with a label showing the current user's game availability text, picked by gender.
 * Turning the toggle off shows a MovingPanel notice that hides itself after 3000 ms or on a tap;
 * turning it on hides the notice and cancels any pending hide. Tapping the label acts as tapping
 * the toggle. The toggle is set selected at the end of init, and the public methods pass state
 * straight through to it.
 */
package social.game.socialnetwork.profile.ui_control;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.movingpanel.MovingPanel;
import social.game.socialnetwork.views.Toggle;

public class SwitchControll {

    /**
     * Panel built from profile_off_notification, inflated against the toggle's context.
     */
    public MovingPanel inAppNotification;
    private Handler handler;
    private Runnable closeRunnable;
    private Toggle toggle;
    private TextView tv;

    public SwitchControll(Toggle toggle, TextView tv) {
        this.toggle = toggle;
        this.tv = tv;
        init();
    }

    private void init() {
        inAppNotification = new MovingPanel(LayoutInflater.from(toggle.getContext()).inflate(R.layout.profile_off_notification, toggle, false));
        handler = new Handler();
        closeRunnable = new Runnable() {
            @Override
            public void run() {
                // Also removes any other pending posts of this runnable before hiding the panel.
                handler.removeCallbacks(closeRunnable);
                inAppNotification.disappear();
            }
        };
        inAppNotification.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inAppNotification.disappear();
            }
        });
        // The starting text is the unavailable wording, picked by the current user's gender.
        if (CtrlReg.get().profileController.getThisUser().gender == User.Gender.FEMALE) {
            tv.setText(R.string.not_availiable_for_game_woman);
        } else {
            tv.setText(R.string.not_availiable_for_game_man);
        }
        // After the label's first layout its width is widened by 1.2, e.g. 200 px becomes 240; the
        // listener then removes itself, since setting new layout params triggers another layout.
        tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int w = tv.getWidth();
                tv.setLayoutParams(new LinearLayout.LayoutParams((int) (w * 1.2), LinearLayout.LayoutParams.WRAP_CONTENT));
                tv.removeOnLayoutChangeListener(this);
            }
        });
        toggle.setOnToggleClickListener(new Toggle.OnToggleClickListener() {
            @Override
            public void onToggle(boolean on) {
                if (on) {
                    if (CtrlReg.get().profileController.getThisUser().gender == User.Gender.FEMALE) {
                        tv.setText(R.string.availiable_for_game_woman);
                    } else {
                        tv.setText(R.string.availiable_for_game_man);
                    }
                    // Cancels the pending auto-hide so it cannot fire after the panel is hidden
                    // here.
                    handler.removeCallbacks(closeRunnable);
                    inAppNotification.disappear();
                } else {
                    if (CtrlReg.get().profileController.getThisUser().gender == User.Gender.FEMALE) {
                        tv.setText(R.string.not_availiable_for_game_woman);
                    } else {
                        tv.setText(R.string.not_availiable_for_game_man);
                    }
                    inAppNotification.appear();
                    // The panel hides itself after 3000 ms unless the toggle is turned on first.
                    handler.postDelayed(closeRunnable, 3000);
                }
            }
        });

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes label taps through the toggle's own click handling so both share one code
                // path.
                toggle.performClick();
            }
        });
        // The toggle starts selected whatever text was set above.
        toggle.setToggleSelected(true);
    }

    public boolean isChecked() {
        return toggle.isToggleSelected();
    }

    public void setChecked(boolean checked) {
        toggle.setToggleSelected(checked);
    }

    public boolean isEnabled() {
        return toggle.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        toggle.setEnabled(enabled);
    }
}
