/*
 * An Android screen that shows an image, lets the user draw or erase over it, and returns the
 * merged picture as a saved file. onCreate reads a local file name or image URL from the launching
 * intent and finishes with RESULT_CANCELED if both are null or empty. Otherwise initDrawingArea
 * builds a TouchImageView, from the file at once or from the URL after an asynchronous load, and
 * afterInit stacks a DrawingView over it and then sets up the size, color and transparency panels.
 * A single open panel is tracked in currentPanel, and the toolbar buttons' selected states are
 * kept in step with it. Save flattens both layers into one bitmap, writes it in a background task,
 * asks the media scanner to index it and finishes with the file and the caller's origin code.
 */
package social.game.socialnetwork.chat_game.image;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import social.game.socialnetwork.App.helpers.BitmapHelper;
import social.game.socialnetwork.App.helpers.ExifHelper;
import social.game.socialnetwork.App.helpers.ImageLoaderHelper;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.image.painter.DrawingView;
import social.game.socialnetwork.chat_game.image.painter.TouchImageView;
import social.game.socialnetwork.chat_game.image.painter.panels.ColorPanelControl;
import social.game.socialnetwork.chat_game.image.painter.panels.IPanelControl;
import social.game.socialnetwork.chat_game.image.painter.panels.SizePanelControl;
import social.game.socialnetwork.chat_game.image.painter.panels.TransparencyPanelControl;
import social.game.socialnetwork.util.loggers.Informer;

/**
 * Besides being the screen, it receives the image view's ready signal and the selections made in
 * the three drawing panels.
 */
public class ImageEditActivity extends BaseActivity implements TouchImageView.OnReadyListener, SizePanelControl.OnSizePanelClickListener,
        ColorPanelControl.OnColorPickerListener, TransparencyPanelControl.OnTransparencyChangeListener {

    /* static variables */
    public static final String IMAGE_URL = "IMAGE_URL";

    /* [start] variables from layout */
    private ImageView ivEraser,
            ivRedo,
            ivPenSize,
            ivColorPicker,
            ivOpacity;
    private TextView tvBack, tvSave;

    /* [end] variables from layout */

    private ViewGroup frame;
    /**
     * Replaced on every initDrawingArea call; on the URL path it stays unset until the load
     * completes.
     */
    private TouchImageView touchImageView;
    /**
     * Transparent drawing overlay created in afterInit and placed above the image.
     */
    private DrawingView drawingView;
    /**
     * Origin code from the launching intent, defaulting to 192 when absent; it is passed back
     * unchanged in the result.
     */
    private int fromWhere;

    /* [start] variables for Panels */
    private SizePanelControl sizePanelController;
    private ColorPanelControl colorPanelControl;
    private TransparencyPanelControl transparencyPanelControl;
    /**
     * The panel treated as open, or null when none is; only disappearPreviousPanel reassigns it.
     */
    private IPanelControl currentPanel;

    /* [end] variables for Panels */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_image_edit);

        final String fileName = getIntent().getStringExtra("FILE_NAME");
        final String imageUrl = getIntent().getStringExtra(IMAGE_URL);

        fromWhere = getIntent().getIntExtra("Arrived_from_activity", 192);

        // Both inputs must be empty for the screen to close, e.g. fileName null and imageUrl ""
        // cancels, while fileName "" with any URL continues.
        if ((fileName == null || fileName.equalsIgnoreCase("")) &&
                (imageUrl == null || imageUrl.equalsIgnoreCase(""))) {
            Informer.informError(ImageEditActivity.this, R.string.no_file_seleced);
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // init must run before initDrawingArea, and frame must be found first, because loading
            // clears frame and may reach afterInit, which uses the toolbar buttons.
            initActionBar();
            init();
            frame = (ViewGroup) findViewById(R.id.frame);
            initDrawingArea(fileName, imageUrl);
        }
    }


    /**
     * Image loaded; init the drawing panels
     */
    private void initDrawingPanels() {
        // All three panels share this container.
        ViewGroup frameLayout = (ViewGroup) findViewById(R.id.frameLayout);

        sizePanelController = new SizePanelControl(frameLayout);
        sizePanelController.setOnSizePanelClickListener(this);

        colorPanelControl = new ColorPanelControl(frameLayout);
        colorPanelControl.setOnColorPickerListener(this);

        transparencyPanelControl = new TransparencyPanelControl(frameLayout);
        transparencyPanelControl.setOnTransparencyChangeListener(this);

        // The color panel's default is copied into the size panel and the paint so the first
        // stroke matches what the panels show.
        sizePanelController.setColor(colorPanelControl.getDefault());
        drawingView.setPaintColor(colorPanelControl.getDefault());
        drawingView.setPaintSize(sizePanelController.getDefault());
        // The screen starts in pen mode with the pen button selected; appearPanel also makes the
        // size panel the currentPanel.
        drawingView.setMode(DrawingView.MODE.DRAW_PEN);
        ivPenSize.setSelected(true);

        appearPanel(sizePanelController);
    }

    private void initDrawingArea(String fileName, String imageUrl) {
        showProgress(false);
        // Clears any previous image and drawing when this is called again from onActivityResult.
        frame.removeAllViews();

        // A non-empty file name wins over the URL when both are given.
        if (fileName != null && !fileName.equalsIgnoreCase("")) {
            // The EXIF rotation read from the file is handed to the view along with the path.
            final int rot = ExifHelper.getPhotoRotation(fileName);
            touchImageView = new TouchImageView(this, rot, fileName);
            // The local path finishes synchronously, so the layers are built right away.
            afterInit();
        } else {
            // The URL path is asynchronous; afterInit runs only from onLoadingComplete.
            final ImageLoaderHelper.ImageLoaderInst imageLoaderInst = new ImageLoaderHelper.ImageLoaderInst();
            imageLoaderInst.load(imageUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed load ends the screen the same way as missing input.
                    Informer.informError(ImageEditActivity.this, R.string.no_file_seleced);
                    setResult(RESULT_CANCELED);
                    finish();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap thumbImage) {
                    // The view is built from the loaded bitmap instead of a path.
                    touchImageView = new TouchImageView(ImageEditActivity.this, thumbImage);
                    showProgress(false);
                    afterInit();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // A cancelled load also ends the screen with RESULT_CANCELED.
                    Informer.informError(ImageEditActivity.this, R.string.no_file_seleced);
                    setResult(RESULT_CANCELED);
                    finish();

                }
            });

            // cancel the image loading when the progress dialog is cancelled
            showProgress(true, new OnDialogCancel() {
                @Override
                public void onCancel(BaseActivity activity, DialogInterface dialog) {
                    // The progress dialog is hidden only when cancel() reports that the load was
                    // stopped.
                    if (imageLoaderInst.cancel()) {
                        hideProgress();
                    }
                }
            });
        }
    }

    /**
     * init the drawing panels and listeners after the
     * image load from the gallery or anywhere else
     */
    private void afterInit() {
        // onReady hides the progress dialog once the image view reports it is ready.
        touchImageView.setOnReadyListener(this);
        touchImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        touchImageView.setMaxZoom(4f);
        // Adding the image first and the drawing view second puts the drawing view on top, so it
        // receives touches first.
        frame.addView(touchImageView);

        drawingView = new DrawingView(ImageEditActivity.this);
        drawingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        frame.addView(drawingView);
        // Registers the overlay with the image view so the image view can call back into it.
        touchImageView.addTouchImageViewCallback(drawingView);

        drawingView.setOnTouchCallback(new DrawingView.TouchCallback() {
            @Override
            public void onTouchDownOccured() {
                // Any touch-down on the canvas closes whichever panel is open; null leaves no
                // panel current.
                disappearPreviousPanel(null);
            }

            @Override
            public void onStartMultiTouch(MotionEvent ev1, MotionEvent ev2) {
                // Two-finger gestures are passed down to the image view, which lies under the
                // overlay and would not otherwise get them.
                touchImageView.sendOnTouch(ev1);
                touchImageView.sendOnTouch(ev2);
            }

            @Override
            public void onMoveTouch(MotionEvent ev1) {
                touchImageView.sendOnTouch(ev1);
            }
        });


        // Must come after the drawing view exists, since the panels' defaults are applied to its
        // paint.
        initDrawingPanels();
    }


    private void initActionBar() {
        tvBack = (TextView) findViewById(R.id.tvBack);
        tvSave = (TextView) findViewById(R.id.tvSave);

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked();
            }
        });

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Request 2182 reloads the area with the returned file name; the URL still comes from the
     * launching intent and is used only if that name is null or empty.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2182:
                if (resultCode == RESULT_OK) {
                    String fileName = data.getStringExtra("FILE_NAME");
                    String imageUrl = getIntent().getStringExtra(IMAGE_URL);
                    initDrawingArea(fileName, imageUrl);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void init() {
        ivEraser = (ImageView) findViewById(R.id.ivEraser);
        ivRedo = (ImageView) findViewById(R.id.ivRedo);
        ivPenSize = (ImageView) findViewById(R.id.ivPenSize);
        ivColorPicker = (ImageView) findViewById(R.id.ivColorPicker);
        ivOpacity = (ImageView) findViewById(R.id.ivOpacity);

        /* [start] listeners */
        ivEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEraserClicked();
                disappearPreviousPanel(null);
            }
        });

        ivRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Despite the button's name, this calls undo on the drawing.
                drawingView.undo();
            }
        });

        ivPenSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing the pen always clears the eraser button.
                ivEraser.setSelected(false);
                // With the size panel current, open and the pen selected, a tap only closes the
                // panel; currentPanel stays on it, so the next tap finds it closed and reopens it
                // through the else branch.
                if (currentPanel == sizePanelController && sizePanelController.isOpened()) {
                    if (ivPenSize.isSelected()) {
                        sizePanelController.disappear();
                    } else {
                        drawingView.setMode(DrawingView.MODE.DRAW_PEN);
                        appearPanel(sizePanelController);
                        ivPenSize.setSelected(true);
                    }
                } else {
                    drawingView.setMode(DrawingView.MODE.DRAW_PEN);
                    appearPanel(sizePanelController);
                    ivPenSize.setSelected(true);
                }


            }
        });

        ivColorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected flag decides whether the tap opens or closes the panel,
                // and it is flipped afterwards.
                if (ivColorPicker.isSelected()) {
                    colorPanelControl.disappear();
                } else {
                    appearPanel(colorPanelControl);
                }

                ivColorPicker.setSelected(!ivColorPicker.isSelected());
            }
        });

        ivOpacity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the color button, driven by the opacity button's selected flag.
                if (ivOpacity.isSelected()) {
                    transparencyPanelControl.disappear();
                } else {
                    appearPanel(transparencyPanelControl);
                }

                ivOpacity.setSelected(!ivOpacity.isSelected());

            }
        });

        /* [end] listeners */

    }


    /**
     * Reopening the current panel skips the close step but still calls appear on it.
     */
    private void appearPanel(IPanelControl panel) {
        disappearPreviousPanel(panel);
        panel.appear();
    }

    private void disappearPreviousPanel(IPanelControl newPanel) {

        if (currentPanel != null) {
            // Returning here keeps currentPanel and its button states unchanged.
            if (newPanel != null && newPanel == currentPanel) {
                return;
            }

            currentPanel.disappear();

            // Only the color and opacity buttons are cleared here; the pen and eraser buttons are
            // managed by their own handlers.
            if (currentPanel == colorPanelControl) {
                ivColorPicker.setSelected(false);
            } else if (currentPanel == transparencyPanelControl) {
                ivOpacity.setSelected(false);
            }
        }

        // Passing null leaves no panel current.
        currentPanel = newPanel;
    }

    /**
     * handle onClick for eraser
     */
    private void onEraserClicked() {
        // Eraser and pen are exclusive, so choosing the eraser clears the pen button.
        ivPenSize.setSelected(false);

        // This runs before the click handler closes panels, so with the size panel open the eraser
        // is forced on instead of toggled, e.g. a second tap with the panel open leaves it on.
        if (currentPanel != null && currentPanel.isOpened()) {
            ivEraser.setSelected(true);
            drawingView.setMode(DrawingView.MODE.ERASER);
        } else {
            ivEraser.setSelected(!ivEraser.isSelected());
            if (ivEraser.isSelected()) {
                drawingView.setMode(DrawingView.MODE.ERASER);
            } else {
                // Toggling the eraser off leaves no tool active rather than returning to the pen.
                drawingView.setMode(DrawingView.MODE.NONE);
            }
        }
    }


    /**
     * flatten the touchImageView and the drawingView
     */
    private void onDoneClicked() {
        // Nothing happens unless both the image and the drawing have drawables.
        if (touchImageView.getDrawable() != null &&
                drawingView.getFinalDrawable() != null) {

            // Layer order matters: the photo is drawn first and the strokes over it.
            Drawable[] layers = new Drawable[]{
                    touchImageView.getDrawable(),
                    drawingView.getFinalDrawable()
            };

            LayerDrawable layerDrawable = new LayerDrawable(layers);

            // The layers are flattened into one bitmap on this thread; the task writes it to a
            // file and reports the result through the listener.
            BitmapHelper.DrawableToFileTask task = new BitmapHelper.DrawableToFileTask(BitmapHelper.drawableToBitmap(layerDrawable)
                    , new BitmapHelper.OnFileSavedListener() {
                @Override
                public void onComplete(File outFile) {

                    //broadcast the file save to android
                    Intent mediaScanIntent =
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    // The scan broadcast lets the media store index the new file.
                    Uri contentUri = Uri.fromFile(outFile);
                    mediaScanIntent.setData(contentUri);
                    ImageEditActivity.this.sendBroadcast(mediaScanIntent);


                    Intent data = new Intent();
                    // The File object is stored under FILE_NAME, with the origin code returned
                    // beside it.
                    data.putExtra("FILE_NAME", outFile);
                    data.putExtra("Arrived_from_activity", fromWhere);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });

            task.execute();
            showProgress(false);
        }
    }

    @Override
    public void onReady() {
        hideProgress();
    }

    @Override
    public void onSizePanelClicked(int size) {
        // Picking a size closes the panel, but currentPanel still points to it.
        sizePanelController.disappear();
        drawingView.setPaintSize(size);
    }

    @Override
    public void onColorSelected(int color) {
        colorPanelControl.disappear();
        ivColorPicker.setSelected(false);
        // The size panel gets the color too, so its samples match the paint.
        sizePanelController.setColor(color);
        drawingView.setPaintColor(color);
    }

    @Override
    public void onTrancparencyChanged(int alpha) {
        // The alpha is applied to the paint at once and the panel stays open.
        drawingView.setPaintAlpha(alpha);
    }


    @Override
    public void onBackPressed() {
        // Finishes without setting a result and plays a custom exit animation instead of the
        // default.
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
    }
}
