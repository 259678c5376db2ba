package social.game.socialnetwork.auth.ui_control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.flurry.android.FlurryAgent;

import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.R;

/**
 * The registration photo dialog: camera and gallery, plus edit and delete once a photo was added
 * (photoAdded; the mode stays for the dialog's life). Camera and gallery close the dialog
 * themselves; edit and delete leave closing to the listener.
 */
public class PictureGetterDialog extends Dialog {

    private PictureGetterDialogListener listener;
    private View tvEdit, tvDelete;
    private boolean isPhotoAdded = false;

    public PictureGetterDialog(Context context) {
        super(context, R.style.OpacityDialog);
    }

    public void setPictureGetterDialogListener(PictureGetterDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_picture_getter);

        // The card takes 80% of the width from UIHelper.getW(), like the sex picker.
        ViewGroup llDialogContainer = (ViewGroup) findViewById(R.id.llDialogContainer);
        ViewGroup.LayoutParams p = llDialogContainer.getLayoutParams();
        p.width = (int) (UIHelper.getW() * 0.8f);
        llDialogContainer.setLayoutParams(p);

        findViewById(R.id.tvCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCapturePhotoPressed();
                }
            }
        });
        findViewById(R.id.tvGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onSelectPhotoFromGalleryPressed();
                }
                FlurryAgent.logEvent(FlurryConst.CLICK_CHOOSE_FROM_GALLERY);
            }
        });
        tvEdit = findViewById(R.id.tvEdit);
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEditPressed();
                }
            }
        });
        tvDelete = findViewById(R.id.tvDelete);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeletePressed();
                }
            }
        });
        updateButtons();
    }

    /**
     * Shows edit and delete. It may be called before the dialog was ever shown; the views pick the
     * mode up when they are created.
     */
    public void photoAdded() {
        isPhotoAdded = true;
        updateButtons();
    }

    private void updateButtons() {
        if (tvEdit == null) return;
        tvEdit.setVisibility(isPhotoAdded ? View.VISIBLE : View.GONE);
        tvDelete.setVisibility(isPhotoAdded ? View.VISIBLE : View.GONE);
    }

    public interface PictureGetterDialogListener {
        void onCapturePhotoPressed();

        void onSelectPhotoFromGalleryPressed();

        void onEditPressed();

        void onDeletePressed();
    }
}
