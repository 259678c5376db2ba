package social.game.socialnetwork.chat_game.image;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.util.loggers.Informer;

/**
 * In-app camera, opened by BaseActivity.openCameraAcivity (request 2182) when no camera app
 * exists. It shows the back camera's preview, takes one JPEG (with the flash when toggled on),
 * saves it in the public pictures folder like the camera app would, and returns its path as the
 * String extra FILE_NAME.
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = "CameraActivity";

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private boolean isSurfaceReady = false;
    private boolean isFlashOn = false;
    private boolean isTakingPicture = false;
    private View tvFlash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        SurfaceView svPreview = (SurfaceView) findViewById(R.id.svPreview);
        surfaceHolder = svPreview.getHolder();
        surfaceHolder.addCallback(this);

        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.ivCapture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        tvFlash = findViewById(R.id.tvFlash);
        tvFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFlashClicked();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        // The camera is shared with other apps, so it is held only while this screen is in front.
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            // Thrown when another app holds the camera.
            App.printException(e);
            camera = null;
        }
        if (camera == null) {
            Informer.informError(this, R.string.camera_unavailable);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The screen is locked to portrait: the preview and the saved JPEG are turned by 90.
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(90);
        initFlash(parameters);
        camera.setParameters(parameters);
        if (isSurfaceReady) {
            startPreview();
        }
    }

    private void initFlash(Camera.Parameters parameters) {
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            tvFlash.setVisibility(View.GONE);
            return;
        }
        tvFlash.setVisibility(View.VISIBLE);
        tvFlash.setSelected(isFlashOn);
        parameters.setFlashMode(isFlashOn ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
    }

    private void onFlashClicked() {
        if (camera == null) return;
        isFlashOn = !isFlashOn;
        Camera.Parameters parameters = camera.getParameters();
        initFlash(parameters);
        camera.setParameters(parameters);
    }

    private void startPreview() {
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            App.printException(e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            // A picture still pending on the released camera will not arrive.
            isTakingPicture = false;
        }
    }

    private void takePicture() {
        // One picture per screen: further taps are ignored while it is taken and saved.
        if (camera == null || isTakingPicture) return;
        isTakingPicture = true;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                onPictureSaved(savePicture(data));
            }
        });
    }

    private void onPictureSaved(File file) {
        if (file == null) {
            // Nothing was saved: the user may try again.
            isTakingPicture = false;
            Informer.informError(this, R.string.camera_unavailable);
            startPreview();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("FILE_NAME", file.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
    }

    /**
     * Writes the JPEG as "JPEG<yyyyMMddHHmmss><digits>.jpg" in the public pictures folder, the
     * same name the camera app gets from openCameraAcivity. Returns null when there is no picture
     * or it cannot be written.
     */
    private File savePicture(byte[] data) {
        if (data == null || data.length == 0) return null;
        FileOutputStream out = null;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            storageDir.mkdirs();
            File photoFile = File.createTempFile("JPEG" + timeStamp, ".jpg", storageDir);
            out = new FileOutputStream(photoFile);
            out.write(data);
            return photoFile;
        } catch (IOException e) {
            Log.e(TAG, "cannot save the picture", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    App.printException(e);
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
    }
}
