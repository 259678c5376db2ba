/*
 * Loads the current user's profile photo into a crop view held to a square, and on Done writes the
 * cropped bitmap to a file that goes back to the caller with RESULT_OK. Back, a missing URL and
 * any failed or cancelled load all end the screen with RESULT_CANCELED, so the caller gets a file
 * only through onDone. The progress shown before the load is hidden on each of the listener's
 * three exits, before the bitmap is set or the screen closes.
 */
package social.game.socialnetwork.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.helpers.BitmapHelper;
import social.game.socialnetwork.App.helpers.ImageLoaderHelper;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.crop.CropImageView;
import social.game.socialnetwork.util.loggers.Informer;

/**
 * Avatar chooser: the user picks a square part of the current user's profile photo (a "file:///"
 * path or an uploaded URL), which is saved and returned as a File under FILE_NAME.
 */
public class MiniatureChooserActivity extends BaseActivity {
    /**
     * Holds the loaded bitmap; onDone reads whether it has one as the sign that the photo is
     * shown.
     */
    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_chooser);

        initActionBar();
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        // Rectangle plus a fixed 1:1 ratio makes every crop square, whatever the user drags.
        cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        cropImageView.setAspectRatio(1, 1);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setGuidelines(0);

        loadProfilePhoto(CtrlReg.get().profileController.getThisUser().profilePhotoUrl);
        // Logged each time onCreate runs, before the user picks anything, so it also counts
        // openings that end cancelled.
        FlurryAgent.logEvent(FlurryConst.MINIATURE_CHOSEN);
    }

    private void initActionBar() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.choose_miniature);
        // The photo was already turned upright in the photo editor.
        findViewById(R.id.ivRotate).setVisibility(View.GONE);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.tvDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
    }

    private void loadProfilePhoto(String photoUrl) {
        // Fails at once without showing the progress, so there is nothing to hide on this path.
        if (photoUrl == null || photoUrl.length() == 0) {
            onLoadFailed();
            return;
        }
        showProgress(false);
        // Loaded without a target view; the bitmap only reaches the screen through
        // onLoadingComplete.
        new ImageLoaderHelper.ImageLoaderInst().load(photoUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                hideProgress();
                onLoadFailed();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                hideProgress();
                // A completed load with no bitmap counts as a failure, like onLoadingFailed.
                if (loadedImage == null) {
                    onLoadFailed();
                } else {
                    cropImageView.setImageBitmap(loadedImage);
                }
            }

            // A cancelled load also closes the screen, since there is nothing left to crop.
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                hideProgress();
                onLoadFailed();
            }
        });
    }

    /**
     * No photo to choose from: the caller gets RESULT_CANCELED.
     */
    private void onLoadFailed() {
        // Called from four places; every one of them ends the activity, so the caller never sees
        // an empty crop screen.
        Informer.informError(this, R.string.error_image);
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onDone() {
        // Ignores the tap until the photo is shown.
        if (cropImageView.getImageBitmap() == null) return;

        // The selected square region is written out by BitmapHelper; the File object itself goes
        // in the extra, which works because File is Serializable.
        File avatar = BitmapHelper.bitmapToFile(cropImageView.getCroppedImage());
        Intent intent = new Intent();
        // Callers read it back with getSerializableExtra as a File.
        intent.putExtra("FILE_NAME", avatar);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
    }

    @Override
    public void onBackPressed() {
        // Set explicitly so the caller's result handler sees a cancel here, as it does on a load
        // failure.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
    }
}
