/*
 * Builds a borderless dialog for picking a photo source. Each of its four buttons dismisses it and
 * then reports the choice through the one listener set by setPictureGetterDialogListener. Whether
 * the avatar button shows is kept in a flag, so initAvatarBtn works both before onCreate has built
 * the views and after; onCreate reads the flag when it inflates the layout.
 */
package social.game.socialnetwork.profile.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.R;

/**
 * The profile photo dialog: camera, gallery and the Facebook photo, plus "change avatar" once
 * initAvatarBtn was called. Every button closes the dialog before it calls the listener.
 */
public class ProfileImagePickerDialig extends Dialog {

    /**
     * May stay null; each click then only dismisses the dialog.
     */
    private ProfileImagePickerDialigListener listener;
    private View tvAvatar;
    /**
     * Read by onCreate, so a call to initAvatarBtn made before the views exist still takes effect.
     */
    private boolean isAvatarBtnShown = false;

    public ProfileImagePickerDialig(Context context) {
        super(context, R.style.OpacityDialog);
    }

    public void setPictureGetterDialogListener(ProfileImagePickerDialigListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Must come before setContentView, since the platform only accepts window features before
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_profile_image_picker);

        // The card takes 80% of the width from UIHelper.getW(), like the sex picker.
        ViewGroup llDialogContainer = (ViewGroup) findViewById(R.id.llDialogContainer);
        ViewGroup.LayoutParams p = llDialogContainer.getLayoutParams();
        // For example, a width of 1080 gives a card of 864; the cast drops any fraction.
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
            }
        });
        findViewById(R.id.tvFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onFacebookPressed();
                }
            }
        });
        tvAvatar = findViewById(R.id.tvAvatar);
        tvAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onAvatarChangedPressed();
                }
            }
        });
        // Hidden with GONE, not INVISIBLE, so the button takes no room until it is shown.
        tvAvatar.setVisibility(isAvatarBtnShown ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the "change avatar" button. Callers use it before the first show, so it is only
     * remembered until the views exist.
     */
    public void initAvatarBtn() {
        isAvatarBtnShown = true;
        // Null until onCreate has run; the flag set above covers that case.
        if (tvAvatar != null) {
            tvAvatar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each method matches one button and is called after the dialog is dismissed.
     */
    public interface ProfileImagePickerDialigListener {
        void onCapturePhotoPressed();

        void onSelectPhotoFromGalleryPressed();

        void onFacebookPressed();

        void onAvatarChangedPressed();
    }
}
