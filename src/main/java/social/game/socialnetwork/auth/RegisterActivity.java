/*
 * Collects the user's name and photo as the first registration step. A photo comes from the
 * camera, the gallery or, after a Facebook login, the user's stored avatar URL. Each source is
 * passed to ProfilePhotoChooserActivity (request 839), whose edited image becomes profilePhotoUrl,
 * and then to MiniatureChooserActivity (request 3212), whose file becomes avatarPhotoUrl and is
 * shown in avatarFrame. photoPath and avatarPath carry this state between callbacks. Next refuses
 * to continue until both are set, then saves the first name and forwards the paths and Facebook
 * extras to RegisterProfileActivity.
 */
package social.game.socialnetwork.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.auth.ui_control.PictureGetterDialog;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.profile.MiniatureChooserActivity;
import social.game.socialnetwork.util.loggers.Informer;

public class RegisterActivity extends BaseAuthActionBarActivity implements PictureGetterDialog.PictureGetterDialogListener {
    /**
     * Path or URL of the full-size photo. It is set by the camera, gallery, Facebook and editor
     * results and cleared when editing is cancelled or the photo is deleted.
     */
    private String photoPath;
    /**
     * Value of photoPath before a camera capture, restored if the capture is not confirmed.
     */
    private String photoPathBeforeCapture;
    /**
     * Path of the cropped miniature returned by MiniatureChooserActivity. Next needs it as well as
     * photoPath.
     */
    private String avatarPath;
    private PictureGetterDialog pictureGetterDialog;
    private ImageView ivAddPhoto;
    private EditText etName;
    private TextView tvNext;
    private ImageView avatarImageView;
    /**
     * Holds either the ivAddPhoto placeholder or avatarImageView, with mask always added last so
     * it draws on top.
     */
    private ViewGroup avatarFrame;
    private ImageView mask;

    @Override
    protected void inflateVies() {
        setContentView(R.layout.activity_register);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls inflateVies, so the layout exists before the lookups below.
        super.onCreate(savedInstanceState);

        // Hides Next while the soft keyboard is up; see initResizeBehavior.
        initResizeBehavior();

        mask = (ImageView) findViewById(R.id.mask);
        ivAddPhoto = (ImageView) findViewById(R.id.ivAddPhoto);
        ivAddPhoto.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ivAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAvaPhotoClicked();
            }
        });
        avatarFrame = (ViewGroup) findViewById(R.id.avatarFrame);
        etName = (EditText) findViewById(R.id.etName);
        tvNext = (TextView) findViewById(R.id.tvNext);
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextButtonClicked();
                FlurryAgent.logEvent(FlurryConst.CLICK_NEXT);
            }
        });
        pictureGetterDialog = new PictureGetterDialog(this);
        pictureGetterDialog.setPictureGetterDialogListener(this);

        initFacebookLogin();

        FlurryAgent.logEvent(FlurryConst.OPEN_PROFILE_ACTIVITY);
    }

    /**
     * Runs only when the screen was started with an fbAccessToken extra, and prefills the first
     * name in that case. If the user also has an avatar URL, it is loaded into a new avatar view.
     * On success, the profile and avatar URLs become photoPath and avatarPath, and the editor
     * opens with NO_BACK. On failure or cancel, both paths are cleared, so Next stays blocked.
     */
    private void initFacebookLogin() {
        User thisUser = CtrlReg.get().profileController.getThisUser();

        if(getIntent().getStringExtra("fbAccessToken") != null) {
            if(thisUser.avatarPhotoUrl!= null && thisUser.avatarPhotoUrl.length() > 0) {

                avatarImageView = new ImageView(this);
                avatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The avatar view goes into the frame before loading starts; ImageLoader fills it
                // once the download finishes.
                initTouchImageView();

                showProgress(false);
                ImageLoader.getInstance().displayImage(thisUser.avatarPhotoUrl, avatarImageView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        hideProgress();
                        photoPath = null;
                        avatarPath = null;
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // photoPath takes profilePhotoUrl, not the avatar URL that was just
                        // loaded. When profilePhotoUrl is null the editor is skipped, and Next
                        // still refuses because photoPath is null.
                        photoPath = thisUser.profilePhotoUrl;
                        avatarPath = thisUser.avatarPhotoUrl;

                        if( photoPath != null)
                            openImageEditorActivity(true);

                        hideProgress();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        hideProgress();
                        photoPath = null;
                        avatarPath = null;
                    }
                });
            }

            // Set even when there is no avatar URL, so a Facebook sign-up always starts with the
            // stored first name.
            etName.setText(thisUser.firstName);
        }
    }

    /**
     * While the keyboard is shown, Next is removed from the layout. When the keyboard hides, Next
     * is made visible at alpha 0 and, after 200 ms, fades to full opacity over 500 ms.
     */
    private void initResizeBehavior() {
        addOnSoftKeyboardListener(new BaseActivity.OnSoftKeyboardListener() {
            @Override
            public void onSoftKeyboardShown() {
                tvNext.setVisibility(View.GONE);
            }

            @Override
            public void onSoftKeyboardHidden() {
                tvNext.setAlpha(0);
                tvNext.setVisibility(View.VISIBLE);

                tvNext.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvNext.animate().alpha(1).setDuration(500).start();
                    }
                }, 200);
            }
        });
    }

    private void onAvaPhotoClicked() {
        pictureGetterDialog.show();

    }

    private void onNextButtonClicked() {
        // Both the full photo and the miniature are required. For example, after onDeletePressed
        // photoPath is null, so the error is shown and nothing is saved.
        if (photoPath == null || photoPath.isEmpty() || photoPath.equalsIgnoreCase("") || avatarPath == null || avatarPath.isEmpty() || avatarPath.equalsIgnoreCase("")) {
            Informer.informError(this, R.string.enter_photo);
            return;
        }
        calculateResult();
    }

    /**
     * Saves the typed first name, which may be empty (RegisterProfileActivity substitutes a
     * default later). Then passes both paths and the Facebook id and token on; these two are null
     * when this screen was not opened from a Facebook login.
     */
    private void calculateResult() {
        hideProgress();
        Intent intent = new Intent(this, RegisterProfileActivity.class);


        User thisUser = CtrlReg.get().profileController.getThisUser();
        thisUser.firstName = etName.getText().toString();
        thisUser.saveSafe();

        intent.putExtra(RegisterProfileActivity.AVATAR, avatarPath);
        intent.putExtra(RegisterProfileActivity.PROFILE, photoPath);
        intent.putExtra("fbUserId", getIntent().getStringExtra("fbUserId"));
        intent.putExtra("fbAccessToken", getIntent().getStringExtra("fbAccessToken"));
        startActivity(intent);

        overridePendingTransition(R.anim.tab_activity_transition_in, R.anim.tab_activity_transition_out);
    }

    @Override
    public void onCapturePhotoPressed() {
        // Keeps the current path so a cancelled capture can restore it in the 2182 branch. The
        // path returned by openCameraAcivity becomes photoPath before any result arrives.
        photoPathBeforeCapture = photoPath;
        photoPath = openCameraAcivity();
        FlurryAgent.logEvent(FlurryConst.CLICK_TAKE_PHOTO);
    }

    @Override
    public void onSelectPhotoFromGalleryPressed() {
        openGalleryAcivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2182 and 192 bring a raw image in and start the editor. 839 is the editor's result,
        // which starts the miniature chooser. 3212 is the miniature chooser's result, which
        // finishes the photo. Any other code goes to the base class.
        switch (requestCode) {
            case 2182:
                closeCameraOrGalleryAcivity();
                if (resultCode == Activity.RESULT_OK) {
                    // The FILE_NAME extra is used only when no path was assigned before the
                    // capture started.
                    if (photoPath == null && data != null) {
                        photoPath = data.getStringExtra("FILE_NAME");
                    }
                    openImageEditorActivity();
                } else {
                    // Anything but RESULT_OK puts back the photo that was there before
                    // onCapturePhotoPressed.
                    photoPath = photoPathBeforeCapture;
                }
                break;
            case 192:
                closeCameraOrGalleryAcivity();
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK, data is expected to carry the picked image's Uri. On cancel,
                    // photoPath stays unchanged.
                    Uri selectedImageUri = data.getData();
                    photoPath = getPath(selectedImageUri);
                    openImageEditorActivity();
                }
                break;
            case 839:
                if (resultCode == Activity.RESULT_OK) {
                    // The editor returns the path of the edited full-size image, which replaces
                    // any earlier photoPath or URL.
                    photoPath = data.getStringExtra("PATH_OF_IMAGE");

                    // save picture full res url
                    User thisUser = CtrlReg.get().profileController.getThisUser();
                    thisUser.profilePhotoUrl = "file:///" + photoPath;
                    thisUser.saveSafe();

                    Intent intent = new Intent(this, MiniatureChooserActivity.class);
                    startActivityForResult(intent, 3212);
                    overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
                } else {
                    // Cancelling the editor drops both paths, so the user must pick a photo again
                    // before Next works.
                    photoPath = null;
                    avatarPath = null;
                }
                break;
            case 3212:
                if (resultCode == Activity.RESULT_OK) {
                    // Unlike the 2182 branch, this FILE_NAME extra is a serialized File rather
                    // than a String.
                    File avatarPhoto = (File) data.getSerializableExtra("FILE_NAME");
                    avatarPath = avatarPhoto.getAbsolutePath();

                    // save avatar url
                    User thisUser = CtrlReg.get().profileController.getThisUser();
                    thisUser.avatarPhotoUrl = "file:///" + avatarPath;
                    thisUser.saveSafe();

                    // A fresh view is built each time; initTouchImageView removes the previous one
                    // from the frame.
                    avatarImageView = new ImageView(this);
                    avatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ImageLoader.getInstance().displayImage("file:///" + avatarPath, avatarImageView);
                    initTouchImageView();
                    FlurryAgent.logEvent(FlurryConst.PHOTO_SELECTED);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    /**
     * removeAllViews clears the placeholder or the earlier avatar, and mask is re-added after the
     * image so it stays on top. Tapping the avatar reopens the picture dialog, and photoAdded
     * informs the dialog that a photo is now present.
     */
    private void initTouchImageView() {
        avatarFrame.removeAllViews();
        avatarImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAvaPhotoClicked();
            }
        });
        avatarFrame.addView(avatarImageView);
        avatarFrame.addView(mask);

        pictureGetterDialog.photoAdded();
    }

    private void openImageEditorActivity() {
        openImageEditorActivity(false);
    }

    /**
     * noBackAction matters only for remote photos; it is sent as NO_BACK together with the URL.
     */
    private void openImageEditorActivity(boolean noBackAction) {
        if (photoPath == null || photoPath.length() == 0) {
            Informer.informError(this, R.string.error_image);
            return;
        }

        Intent intent = new Intent(this, ProfilePhotoChooserActivity.class);
        if (photoPath.substring(0, 4).equalsIgnoreCase("http")) {
            intent.putExtra("URL", photoPath);
            intent.putExtra("NO_BACK", noBackAction);
        } else {
            intent.putExtra("PATH_OF_IMAGE", photoPath);
        }

        // The edited image comes back in the 839 branch of onActivityResult.
        startActivityForResult(intent, 839);
        overridePendingTransition(R.anim.tab_activity_transition_in, R.anim.tab_activity_transition_out);
        FlurryAgent.logEvent(FlurryConst.EDIT_THUMB);
    }

    @Override
    public void onEditPressed() {
        // Re-runs the editor on the current photoPath; an empty path shows the error_image message
        // instead.
        pictureGetterDialog.cancel();
        openImageEditorActivity();
    }

    @Override
    public void onDeletePressed() {
        // Puts the placeholder back under the mask. avatarPath is kept, but the cleared photoPath
        // alone is enough to block Next.
        photoPath = null;
        avatarFrame.removeAllViews();
        avatarFrame.addView(ivAddPhoto);
        avatarFrame.addView(mask);
        pictureGetterDialog.cancel();
        FlurryAgent.logEvent(FlurryConst.DELETE_PHOTO);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly with the tab transition instead of the default back handling.
        finish();
        overridePendingTransition(R.anim.tab_activity_transition_in, R.anim.tab_activity_transition_out);
    }
}
