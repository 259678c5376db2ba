package social.game.socialnetwork.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import social.game.socialnetwork.App.helpers.BitmapHelper;
import social.game.socialnetwork.App.helpers.ExifHelper;
import social.game.socialnetwork.App.helpers.ImageLoaderHelper;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.crop.CropImageView;
import social.game.socialnetwork.util.loggers.Informer;

/**
 * Photo editor for the full profile photo: the picture is cropped (free rectangle) and rotated,
 * saved to a file, and its path is returned as PATH_OF_IMAGE. Input is a local PATH_OF_IMAGE or a
 * URL; with URL, NO_BACK set to true keeps the user from backing out.
 */
public class ProfilePhotoChooserActivity extends BaseActivity {
    /**
     * The photo is decoded at least this size on both sides (e.g. 4000x3000 becomes 2000x1500).
     */
    private static final int MIN_PHOTO_SIDE = 1000;

    private CropImageView cropImageView;
    private boolean noBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_chooser);

        String path = getIntent().getStringExtra("PATH_OF_IMAGE");
        String url = getIntent().getStringExtra("URL");
        noBack = getIntent().getBooleanExtra("NO_BACK", false);

        initActionBar();
        initCropView();

        if (path != null && path.length() > 0) {
            loadFile(path);
        } else if (url != null && url.length() > 0) {
            loadUrl(url);
        } else {
            onLoadFailed();
        }
    }

    private void initActionBar() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.cropping);

        View ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Without a way back, the user can only confirm the photo.
        ivBack.setVisibility(noBack ? View.GONE : View.VISIBLE);

        findViewById(R.id.ivRotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.rotateImage(90);
            }
        });
        findViewById(R.id.tvDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
    }

    private void initCropView() {
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        cropImageView.setFixedAspectRatio(false);
        cropImageView.setGuidelines(2);
    }

    /**
     * A local photo is turned upright from its EXIF rotation, as the camera app stores it.
     */
    private void loadFile(String path) {
        Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromFilename(path, MIN_PHOTO_SIDE, MIN_PHOTO_SIDE);
        if (bitmap == null) {
            onLoadFailed();
            return;
        }
        cropImageView.setImageBitmap(bitmap);
        int rotation = ExifHelper.getPhotoRotation(path);
        if (rotation != 0) {
            cropImageView.rotateImage(rotation);
        }
    }

    private void loadUrl(String url) {
        final ImageLoaderHelper.ImageLoaderInst imageLoaderInst = new ImageLoaderHelper.ImageLoaderInst();
        // Shown before the load starts, because a cached picture is delivered at once. With
        // NO_BACK the load cannot be cancelled either, so the screen never stays empty.
        showProgress(!noBack, new OnDialogCancel() {
            @Override
            public void onCancel(BaseActivity activity, DialogInterface dialog) {
                if (imageLoaderInst.cancel()) {
                    hideProgress();
                    onBackPressed();
                }
            }
        });
        imageLoaderInst.load(url, new ImageLoadingListener() {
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
                if (loadedImage == null) {
                    onLoadFailed();
                } else {
                    cropImageView.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                hideProgress();
                onLoadFailed();
            }
        });
    }

    /**
     * Nothing to edit: the caller gets RESULT_CANCELED.
     */
    private void onLoadFailed() {
        Informer.informError(this, R.string.error_image);
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onDone() {
        // Ignores the tap until a picture is shown.
        if (cropImageView.getImageBitmap() == null) return;

        File file = BitmapHelper.bitmapToFile(cropImageView.getCroppedImage());
        Intent intent = new Intent();
        intent.putExtra("PATH_OF_IMAGE", file.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.tab_activity_transition_in, R.anim.tab_activity_transition_out);
    }

    @Override
    public void onBackPressed() {
        if (noBack) return;
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.tab_activity_transition_in, R.anim.tab_activity_transition_out);
    }
}
