/*
 * Shows the age picker as a transparent dialog without a title bar and sizes its list container
 * and the picker control to 90% of UIHelper.getW(). When created, it scrolls the picker to the
 * preset age, and it reports the picked age as a string to the listener whenever the dialog stops.
 */
package social.game.socialnetwork.profile.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.Window;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.auth.ui_control.age.AgePickerControll;

/**
 * A dialog that contains an age picker. The picked age is passed to the listener when the dialog stops.
 */
public class AgePickerDialog extends Dialog {

    private AgePickerControll control;
    private AgePickListener listener;
    private int age;


    public AgePickerDialog(Context context, int presetAge, AgePickListener listener) {
        super(context, R.style.OpacityDialog);
        this.listener = listener;
        age = presetAge;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The no-title feature is requested before setContentView, because Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.age_picker_dialog);

        ViewGroup recycleContainer = (ViewGroup) findViewById(R.id.recycleContainer);
        android.view.ViewGroup.LayoutParams p = recycleContainer.getLayoutParams();
        p.width = (int) (UIHelper.getW() * 0.9f);
        recycleContainer.setLayoutParams(p);


        RecyclerView rv = (RecyclerView) findViewById(R.id.lvAge);
        // The picker gets the same 90% width as its container so that the list fills it.
        control = new AgePickerControll(rv, (int) (UIHelper.getW() * 0.9f));
        // The preset age from the constructor is used as the scroll position.
        control.scrollToPos(age);
    }

    @Override
    protected void onStop() {
        // The listener is called without a null check, so the constructor needs a non-null one;
        // the call runs before super.onStop.
        listener.onAgeReseived(control.getAge());
        super.onStop();

    }

    public interface AgePickListener {
        public void onAgeReseived(String age);
    }

}
