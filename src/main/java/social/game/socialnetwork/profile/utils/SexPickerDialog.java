/*
 * Shows the gender picker as a transparent dialog without a title bar. It builds a
 * SexButtonsSlider over the man and woman button groups at 80% of UIHelper.getW(), starting from
 * the preset gender, and reports the selected gender to the listener whenever the dialog stops.
 */
package social.game.socialnetwork.profile.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.auth.ui_control.SexButtonsSlider;
import social.game.socialnetwork.model.user.User;

/**
 * A dialog that contains a sex picker. The picked gender is passed to the listener when the dialog stops.
 */
public class SexPickerDialog extends Dialog {

    private SexButtonsSlider sexButtonsSlider;
    private SexPickListener listener;
    private User.Gender gender;


    public SexPickerDialog(Context context, SexPickListener listener, User.Gender presetGender) {
        super(context, R.style.OpacityDialog);
        this.listener = listener;
        gender = presetGender;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // This is requested before setContentView, since window features cannot be added once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sex_picker_dialog);

        // The slider reads the preset gender from the field stored by the constructor.
        sexButtonsSlider = new SexButtonsSlider((int) (UIHelper.getW() * 0.8f), (ViewGroup) findViewById(R.id.llSexButtonsContainer),
                (ViewGroup) findViewById(R.id.llMan), (ViewGroup) findViewById(R.id.llWoman), gender, true);
    }

    @Override
    protected void onStop() {
        // The selection is read from the slider and passed on before super.onStop; the listener
        // has no null check.
        User.Gender sex = sexButtonsSlider.getSelectedItem();
        listener.onSexReseived(sex);
        super.onStop();

    }

    public interface SexPickListener {
        public void onSexReseived(User.Gender gender);
    }


}
