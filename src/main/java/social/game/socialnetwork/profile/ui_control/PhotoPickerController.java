/*
 * Drives the photo flow for a BaseActivity that also acts as its listener. Picking an image, or
 * taking one with the camera, leads to ProfilePhotoChooserActivity, whose result is uploaded as
 * the profile picture; success then opens MiniatureChooserActivity, whose result is uploaded as
 * the avatar. Each step is another startActivityForResult, so the host must forward its results to
 * onActivityResult for the flow to continue. Uploads show a cancelable progress dialog whose
 * cancel stops the FileSync task.
 */
package social.game.socialnetwork.profile.ui_control;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.login.LoginManager;

import java.io.File;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.helpers.FacebookLogInHelper;
import social.game.socialnetwork.App.http_helpers.FileSync;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.auth.ProfilePhotoChooserActivity;
import social.game.socialnetwork.profile.MiniatureChooserActivity;
import social.game.socialnetwork.profile.utils.ProfileImagePickerDialig;
import social.game.socialnetwork.util.loggers.Informer;

public class PhotoPickerController implements ProfileImagePickerDialig.ProfileImagePickerDialigListener {
    private OnPhotoPickerControllerListener listener;
    private BaseActivity activity;
    /**
     * Path returned when the camera is opened; read again when the camera result arrives under
     * request code 2182.
     */
    String cameraPhotoPath;

    public PhotoPickerController(BaseActivity activity) {
        this.activity = activity;
        // The activity must also implement OnPhotoPickerControllerListener, or this cast throws
        // ClassCastException.
        this.listener = (OnPhotoPickerControllerListener) activity;
    }

    /**
     * After release every method that touches the activity must not be called, since activity is
     * now null.
     */
    public void release() {
        activity = null;
    }


    @Override
    public void onCapturePhotoPressed() {
        cameraPhotoPath = activity.openCameraAcivity();
    }

    @Override
    public void onSelectPhotoFromGalleryPressed() {
        activity.openGalleryAcivity();
    }

    /**
     * Only the four request codes below are handled; others are ignored, so the host may pass
     * every result through here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Resolves the returned content URI to a file path; an empty or null path shows an
            // error and stops the flow before the editor opens.
            case 192:
                activity.closeCameraOrGalleryAcivity();
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImageUri = data.getData();
                    String photoPath = activity.getPath(selectedImageUri);
                    if (photoPath == null || photoPath.length() == 0) {
                        Informer.informError(activity, R.string.error_while_loading_photo);
                        break;
                    }
                    openImageEditorActivity(photoPath);
                }
                break;
            case 2182:
                activity.closeCameraOrGalleryAcivity();
                if (resultCode == Activity.RESULT_OK) {
                    // Falls back to the FILE_NAME extra only when no path was stored when the
                    // camera was opened.
                    if (cameraPhotoPath == null && data != null) {
                        cameraPhotoPath = data.getStringExtra("FILE_NAME");
                    }
                    openImageEditorActivity(cameraPhotoPath);
                }
                break;
            case 839:
                if (resultCode == Activity.RESULT_OK) {
                    // PATH_OF_IMAGE comes back from the editor and is uploaded as the profile
                    // picture.
                    String profilePhoto = data.getStringExtra("PATH_OF_IMAGE");
                    final int taskId =
                            CtrlReg.get().profileController.setProfilePicture(profilePhoto, new BaseController.OnCompletionListener() {
                                @Override
                                public void onComplete(String guid) {
                                    activity.hideProgress();
                                    listener.onProfileUpdated();
                                    // A successful profile upload goes straight on to the
                                    // miniature chooser, chaining to request code 3212.
                                    onAvatarChangedPressed();
                                }

                                @Override
                                public void onError(String error) {
                                    activity.hideProgress();
                                    Log.e("InRun", "profilePhoto onError Can not upload new profile image");
                                    Informer.informError(activity, R.string.can_not_connect_to_server);
                                }
                            });
                    // The progress dialog is shown after the upload starts so its cancel handler
                    // can reach taskId; cancelling it stops that FileSync task.
                    activity.showProgress(true, new BaseActivity.OnDialogCancel() {
                        @Override
                        public void onCancel(BaseActivity activity, DialogInterface dialog) {
                            FileSync.cancel(taskId);
                            activity.hideProgress();
                        }
                    });
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    activity.hideProgress();
                } else {
                    activity.hideProgress();
                    Informer.informError(activity, R.string.can_not_connect_to_server);
                }
                break;
            case 3212:
                if (resultCode == Activity.RESULT_OK) {
                    // The miniature chooser returns a File object under FILE_NAME, and its
                    // absolute path is uploaded as the avatar.
                    File avatarPhoto = (File) data.getSerializableExtra("FILE_NAME");

                    final int taskId =
                            CtrlReg.get().profileController.setAvatarPicture(avatarPhoto.getAbsolutePath(), new BaseController.OnCompletionListener() {
                                @Override
                                public void onComplete(String guid) {
                                    activity.hideProgress();
                                    listener.onAvatarUpdated();
                                }

                                @Override
                                public void onError(String error) {
                                    activity.hideProgress();
                                    Log.e("InRun", "avatarPhoto onError Can not upload new avatar image");
                                    Informer.informError(activity, R.string.can_not_connect_to_server);
                                }
                            });
                    activity.showProgress(true, new BaseActivity.OnDialogCancel() {
                        @Override
                        public void onCancel(BaseActivity activity, DialogInterface dialog) {
                            FileSync.cancel(taskId);
                            activity.hideProgress();
                        }
                    });
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    activity.hideProgress();
                } else {
                    activity.hideProgress();
                    Informer.informError(activity, R.string.can_not_connect_to_server);
                }
                break;
        }
    }

    private void openImageEditorActivity(String photoPath) {
        Intent intent = new Intent(activity, ProfilePhotoChooserActivity.class);
        intent.putExtra("PATH_OF_IMAGE", photoPath);
        // Both editor entry points use request code 839, so local photos and Facebook URLs come
        // back through the same branch.
        activity.startActivityForResult(intent, 839);
    }

    public void openImageEditorActivityForFB(String photoUrl) {
        Intent intent = new Intent(activity, ProfilePhotoChooserActivity.class);
        // Passes a URL instead of PATH_OF_IMAGE, for photos that are not local files.
        intent.putExtra("URL", photoUrl);
        activity.startActivityForResult(intent, 839);
    }

    @Override
    public void onFacebookPressed() {
        // Without an existing Facebook login only an error is shown; otherwise the listener is
        // told first, then publish permissions are requested through LoginManager.
        if (!FacebookLogInHelper.isLoggedIn()) {
            Informer.informError(activity, R.string.need_fb_auth);
        } else {
            listener.onFacebookPhotoAsk();
            LoginManager.getInstance().logInWithPublishPermissions(activity, FacebookLogInHelper.getFBPermissions());
        }
    }

    @Override
    public void onAvatarChangedPressed() {
        Intent intent = new Intent(activity, MiniatureChooserActivity.class);
        // Result arrives under request code 3212, which uploads the chosen file as the avatar.
        activity.startActivityForResult(intent, 3212);
        activity.overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
    }


    public interface OnPhotoPickerControllerListener {
        void onProfileUpdated();

        void onAvatarUpdated();

        void onFacebookPhotoAsk();
    }
}
