/*
 * Shows one user's profile picture with an animated effect placed over it, lets the user crop,
 * rotate or hand-edit the picture, and returns where the effect sits on the picture. onCreate
 * reads the effect and user ids, wires the buttons and starts two loads, the effect drawable and
 * the avatar, and the progress dialog closes once both have reported through onInited. Pressing OK
 * loads the effect's big thumbnail, then the Calculate task measures the effect's position and
 * saves the image container to a file. postCalculate then picks or uploads an image URL, and
 * afterSendProfileImage returns everything in the result intent. currentMode switches the screen
 * between placement and cropping, and the back button obeys it.
 */
package social.game.socialnetwork.chat_game;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.BitmapHelper;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.ImageLoaderHelper;
import social.game.socialnetwork.App.http_helpers.FileSync;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.image.ImageEditActivity;
import social.game.socialnetwork.crop.CropImageView;
import social.game.socialnetwork.model.effect.Effect;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.ApngLoader;
import social.game.socialnetwork.util.loggers.Informer;

public class PlaceEffectActivity extends BaseActivity {
    /**
     * Incoming intent extra holding the id looked up with Effect.selectById; the result intent
     * uses the literal key "EFFECT_ID" instead.
     */
    public static final String EFFECT_ID="effect_id";
    /**
     * Key used both to read the user id from the launching intent and to return it in the result
     * intent.
     */
    public static final String USER_ID="USER_ID";
    /**
     * EFFECT_PLACE is the default screen with a square effect frame; CROP shows a free rectangular
     * crop frame and its own confirm and cancel buttons.
     */
    private enum Mode{EFFECT_PLACE,CROP}

    private String userId;
    private int backColor;
    /**
     * Counts finished startup loads; onInited closes the progress dialog when it reaches 2.
     */
    private int initCounter;
    /**
     * When still false at OK time, postCalculate reuses the stored profile photo URL instead of
     * uploading the shown bitmap.
     */
    private boolean wasCroppedOrPainted;
    private CropImageView cropImageView;
    private ImageView ivCrop,ivPainter,ivOk,ivCropOk,ivCropCancel;
    private LinearLayout llCropButtonsContainer,llButtonsContainer;
    private FrameLayout flImageContainer;
    private View ivClose,ivRotate,ivBack, mainParent,darkenLayout;
    private Mode currentMode=Mode.EFFECT_PLACE;
    private TextView tvTitle;

    private Effect effect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wasCroppedOrPainted=false;
        initCounter=0;
        setContentView(R.layout.activity_place_effect);
        showProgress(true);
        darkenLayout=findViewById(R.id.darkenLayout);
        // Dark grey used as the page and outer background only while cropping; placement mode
        // switches to ColorManager.whiteHack.
        backColor = Color.parseColor("#333333");
        String effectId=getIntent().getStringExtra(EFFECT_ID);
        effect=Effect.selectById(effectId);
        userId=getIntent().getStringExtra(USER_ID);
        initActionBar();
        // Order matters here: setMode, called from initCropView, touches views that initActionBar
        // and initViews look up, so initCropView must run last.
        initViews();

        initCropView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the effect animation whenever the screen returns, since leaving the screen or
        // entering crop mode stops it.
        startDrawable();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ANT", "onActivityResult");
        switch (requestCode) {
            // Matches the request code that the painter button passes to startActivityForResult.
            case 2317:
                onPhotoEdited(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * On success the editor returns a File under "FILE_NAME"; it is decoded with sampling bounds
     * of 2000 by 3000 and replaces the picture. Other result codes leave the picture as it was.
     */
    public void onPhotoEdited(int result, Intent data) {
        if (result == RESULT_OK) {
            File file = (File) data.getSerializableExtra("FILE_NAME");
            cropImageView.setImageBitmap(BitmapHelper.decodeSampledBitmapFromFilename(file.getAbsolutePath(), 2000, 3000));
        }
    }

    private void initActionBar(){
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ivClose = findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close returns RESULT_OK with no data, unlike the OK button, which returns
                // placement extras.
                setResult(RESULT_OK, null);
                PlaceEffectActivity.this.finish();
                PlaceEffectActivity.this.overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
            }
        });

        ivRotate = findViewById(R.id.ivRotate);
        ivRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rotate is only visible in crop mode; any rotation counts as a change, so the
                // picture will be uploaded.
                cropImageView.rotateImage(90);
                wasCroppedOrPainted=true;
            }
        });
    }

    private void initViews(){
        llCropButtonsContainer=(LinearLayout)findViewById(R.id.llCropButtonsContainer);
        llButtonsContainer=(LinearLayout)findViewById(R.id.llButtonsContainer);
        flImageContainer=(FrameLayout)findViewById(R.id.flImageContainer);
        mainParent=findViewById(R.id.mainParent);
        ivPainter=(ImageView)findViewById(R.id.ivPainter);
        ivPainter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zero width or height means the background image has not been laid out yet, so
                // there is nothing to hand to the editor.
                if(cropImageView.getBackImageView().getWidth()==0 || cropImageView.getBackImageView().getHeight()==0) return;

                // The effect overlay is reset to its default state before the bitmap is taken for
                // editing.
                if(cropImageView.getCropShape()== CropImageView.CropShape.EFFECT) {
                    cropImageView.effectToDefState();
                }
                Bitmap btm = cropImageView.getImageBitmap();
                // Set before the editor returns, so even a cancelled edit makes postCalculate
                // upload the picture.
                wasCroppedOrPainted=true;
                Intent intent = new Intent(PlaceEffectActivity.this, ImageEditActivity.class);
                intent.putExtra("FILE_NAME", BitmapHelper.bitmapToFile(btm).getAbsolutePath());
                // Passed to the editor as-is under this key, alongside the file path of the
                // current bitmap written to disk.
                intent.putExtra("Arrived_from_activity",
                        9322);
                startActivityForResult(intent, 2317);
                overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
            }
        });
        ivCrop=(ImageView)findViewById(R.id.ivCrop);
        ivCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCropStarted();
            }
        });

        ivOk=(ImageView)findViewById(R.id.ivOk);
        ivOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same layout guard as the painter button: OK does nothing until the
                // background image has a size.
                if(cropImageView.getBackImageView().getWidth()==0 || cropImageView.getBackImageView().getHeight()==0) return;

                // Clears the ROUND_RADIUS corners that placement mode applies before the picture
                // is measured and saved.
                cropImageView.getBackImageView().setCornerRadius(0);

                final ImageLoaderHelper.ImageLoaderInst imageLoaderInst = new ImageLoaderHelper.ImageLoaderInst();
                // The thumbnail has to load before the calculation starts. A failure or
                // cancellation closes the progress dialog and shows an error instead of finishing.
                imageLoaderInst.load(effect.bigThumb, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        hideProgress();
                        Informer.informError(PlaceEffectActivity.this,R.string.you_have_not_loaded_this_effect);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap thumbImage) {
                        final Intent intent=new Intent();
                        intent.putExtra(USER_ID,userId);
                        showProgress(false);
                        // Calculate measures the effect in the background, saves the container
                        // image on the UI thread, and only then calls onComplete, so postCalculate
                        // sees FILE_NAME already in the intent.
                        new Calculate(intent,thumbImage,new BaseController.OnCompletionListener() {
                            @Override
                            public void onComplete(String value) {
                                postCalculate(intent);
                            }

                            @Override
                            public void onError(String error) {

                            }
                        }).execute();

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        hideProgress();
                        Informer.informError(PlaceEffectActivity.this,R.string.no_intenet_connection_line);
                    }
                });
                // Opened after the load starts; cancelling the dialog only hides progress when the
                // loader reports that it actually cancelled.
                showProgress(true, new OnDialogCancel() {
                    @Override
                    public void onCancel(BaseActivity activity, DialogInterface dialog) {
                        if(imageLoaderInst.cancel()) hideProgress();
                    }
                });


            }
        });
        ivCropOk=(ImageView)findViewById(R.id.ivCropOk);
        ivCropOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the picture with the cropped region and goes back to placement mode;
                // cancel skips the replacement.
                cropImageView.setImageBitmap(cropImageView.getCroppedImage());
                setMode(Mode.EFFECT_PLACE);
                wasCroppedOrPainted=true;
            }
        });
        ivCropCancel=(ImageView)findViewById(R.id.ivCropCancel);
        ivCropCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(Mode.EFFECT_PLACE);
            }
        });
    }


    /**
     * Completes the result with a picture URL. An unchanged picture reuses the user's stored
     * profilePhotoUrl with no network call. A changed one is written to a file and uploaded, and
     * the returned URL is used. Upload failure hides the darkening and progress and keeps the
     * screen open.
     */
    private void postCalculate(final Intent intent){
        if(!wasCroppedOrPainted){
            intent.putExtra("URL", User.selectById(userId).profilePhotoUrl);
            afterSendProfileImage(intent);
        }else{
            File f = BitmapHelper.bitmapToFile(cropImageView.getImageBitmap());
            // The task id is kept so cancelling the progress dialog can abort this exact upload.
            final int taskId =FileSync.uploadFile(f, new FileSync.OnFileUploadListener() {
                @Override
                public void onSuccess(String fileUrl) {
                    intent.putExtra("URL", fileUrl);
                    afterSendProfileImage(intent);
                }

                @Override
                public void onFailure(String reason) {
                    Informer.informError(PlaceEffectActivity.this, R.string.no_intenet_connection_line);
                    darkenLayout.setVisibility(View.GONE);
                    hideProgress();
                }
            });
            showProgress(true, new OnDialogCancel() {
                @Override
                public void onCancel(BaseActivity activity, DialogInterface dialog) {
                    FileSync.cancel(taskId);
                    darkenLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Final step of OK: the intent already holds USER_ID, the position extras, FILE_NAME and URL;
     * the effect id is added and the activity closes with RESULT_OK.
     */
    private void afterSendProfileImage(Intent intent){
        stopDrawable();
        intent.putExtra("EFFECT_ID",effect.effectId);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Runs calculatePosition off the UI thread, then saves the image container to a file from
     * onPostExecute. The constructor darkens the screen as soon as the task is created.
     */
    private class Calculate extends AsyncTask<Void, Void, Void> {
        Intent data;
        Bitmap thumbImage;
        BaseController.OnCompletionListener listener;

        public Calculate(Intent data, Bitmap thumbImage,BaseController.OnCompletionListener listener) {
            this.data=data;
            this.thumbImage=thumbImage;
            this.listener=listener;
            darkenLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            calculatePosition(data,thumbImage);
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
         BitmapHelper.SaveCropImageViewBitmapAsyncTask task =   new BitmapHelper.SaveCropImageViewBitmapAsyncTask(flImageContainer, new BitmapHelper.OnFileSavedListener() {
             @Override
             public void onComplete(File file) {
                 data.putExtra("FILE_NAME",file.getAbsolutePath());
                 // The empty string is ignored; the caller's onComplete only needs the signal to
                 // move on to postCalculate.
                 listener.onComplete("");
             }
         },false);
            task.execute();
        }

    }



    /**
     * Corner radius of the background image in placement mode, obtained from UIHelper.getPixel for
     * 10.
     */
    private static final int ROUND_RADIUS=UIHelper.getPixel(10.0F);

    // Stores the effect's center, rotation and width relative to the shown bitmap in the intent.
    private void calculatePosition(Intent data, Bitmap thumbImage) {
        Log.d("Edit", "rotation : " + cropImageView.getIvEffect().getRotation());
        float effectW = cropImageView.getIvEffect().getWidth() * cropImageView.getIvEffect().getScaleX();
        float effectH = cropImageView.getIvEffect().getHeight() * cropImageView.getIvEffect().getScaleY();
        int alpha = (int) cropImageView.getIvEffect().getRotation();
        while (alpha < 0)
            alpha += 360;
        alpha = alpha % 360;
        Log.d("Edit", "rotation : " + alpha);
        Log.d("Edit", "effect width/heiht  w : " + effectW + "    h : " + effectH);
        int[] locationAllImage = new int[2];
        cropImageView.getmImageView().getLocationOnScreen(locationAllImage);
        Log.d("Edit", "mImageView location  x :" + locationAllImage[0] +"  | y:" +  locationAllImage[1] );

        int[] locationEffect = new int[2];
        cropImageView.getIvEffect().getLocationOnScreen(locationEffect);
        Log.d("Edit", "effect location  x :" + locationEffect[0] +"  | y:" +  locationEffect[1] );

        // For angles of 90 or more, the measured screen location is shifted by effectW times sines
        // and cosines of the angle, and workAlpha is reduced into 0 to 89. For example, alpha 120
        // moves x left by sin(60)·W ≈ 0.866W and y up by 0.5W, with workAlpha 30. The int array
        // compound assignments truncate each shifted value.
        float workAlpha=alpha;
        if (alpha >= 90) {
            if (alpha < 180) {
                locationEffect[0] -= Math.sin(Math.toRadians(180 - alpha)) * effectW;
                locationEffect[1] -= Math.cos(Math.toRadians(180 - alpha)) * effectW;
                workAlpha=alpha-90;
            } else if (alpha < 270) {
                locationEffect[0] -= effectW* (Math.cos(Math.toRadians(alpha - 180)) - Math.sin(Math.toRadians(alpha - 180)));
                locationEffect[1] -= effectW* (Math.cos(Math.toRadians(alpha - 180)) + Math.sin(Math.toRadians(alpha - 180)));
                workAlpha=alpha-180;
            } else {
                locationEffect[0] += Math.cos(Math.toRadians(360 - alpha)) * effectW;
                locationEffect[1] -= Math.sin(Math.toRadians(360 - alpha)) * effectW;
                workAlpha=alpha-270;
            }
        }
        Log.d("Edit", "NEW effect location  x :" + locationEffect[0] +"  | y:" +  locationEffect[1] );

        // The padding is the blank margin around the scaled bitmap inside the image view;
        // subtracting it on both sides gives the drawn bitmap size. For example, a 1000 px view
        // with 100 px side padding gives btmWidth 800.
        Point bitmapPadding=BitmapHelper.getBitmapPadding(cropImageView.getmImageView(), cropImageView.getImageBitmap());
        Log.d("Edit","drawLeft : "+bitmapPadding.x+"   drawTop : "+bitmapPadding.y);
        int btmWidth = cropImageView.getmImageView().getWidth() - bitmapPadding.x * 2;
        int btmHeight = cropImageView.getmImageView().getHeight() - bitmapPadding.y * 2;

        Log.d("Edit","btmWidth : "+btmWidth+"   btmHeight : "+btmHeight);


        // The corner is expressed relative to the drawn bitmap's top-left, not the screen or the
        // view.
        float leftTopX = locationEffect[0] - locationAllImage[0]-bitmapPadding.x;
        float leftTopY = locationEffect[1] - locationAllImage[1]-bitmapPadding.y;
        Log.d("Edit","leftTopX effect x : "+leftTopX+"   leftTopY effect y : "+leftTopY);

        // Adds half the rotated diagonal offsets to get the centre. With workAlpha 0, cos 0 minus
        // cos 90 is 1 and sin 0 plus sin 90 is 1, so the centre is the corner plus half of effectW
        // and half of effectH.
        float effectCenterX=(float) (leftTopX+effectW*(Math.cos(Math.toRadians(workAlpha))-Math.cos(Math.toRadians(90-workAlpha)))/2);
        float effectCenterY=(float) (leftTopY+effectH*(Math.sin(Math.toRadians(workAlpha))+Math.sin(Math.toRadians(90-workAlpha)))/2);

        Log.d("Edit","effectCenterX effect x : "+effectCenterX+"   effectCenterY effect y : "+effectCenterY);


        // The centre becomes a fraction of the bitmap size. For example, centre x 200 on an 800 px
        // bitmap gives 0.25. Only the width fraction is stored for size, and the height is left to
        // the effect's own proportions.
        float persentCenterX = (effectCenterX) / btmWidth;
        float persentCenterY = (effectCenterY) / btmHeight;

        Log.d("Edit","persentX : "+persentCenterX+"   persentY : "+persentCenterY);
        float persentW = effectW / btmWidth;
        Log.d("Edit","persentW : "+persentW);
        data.putExtra(AppConstants.POSITION_X, persentCenterX);
        data.putExtra(AppConstants.POSITION_Y, persentCenterY);
        // The normalised integer angle, not workAlpha, is what gets returned.
        data.putExtra(AppConstants.ALPHA, alpha);
        data.putExtra(AppConstants.SIZE_W, persentW);
    }
    private void onCropStarted(){
        setMode(Mode.CROP);
    }

    /**
     * Applies all UI state for a mode. Back and close are hidden in crop mode, so leaving a crop
     * goes through the crop buttons or onBackPressed. The addRule call re-anchors the image
     * container above whichever button row is visible.
     */
    private void setMode(Mode mode){
        currentMode = mode;
        switch (mode){
            case CROP:
                tvTitle.setText(R.string.cropping);
                // The effect animation is paused while cropping and restarted at the end of the
                // placement branch.
                stopDrawable();
                llCropButtonsContainer.setVisibility(View.VISIBLE);
                llButtonsContainer.setVisibility(View.GONE);
                ivRotate.setVisibility(View.VISIBLE);
                ivBack.setVisibility(View.GONE);
                ivClose.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams)flImageContainer.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.llCropButtonsContainer);
                cropImageView.setFixedAspectRatio(false);
                cropImageView.setGuidelines(2);
                cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
                mainParent.setBackgroundColor(backColor);
                cropImageView.getCropOverlayView().setVisibility(View.VISIBLE);
                cropImageView.setOuterBacgroundColor(backColor);
                cropImageView.setEffectBackgroundPainter(ColorManager.whiteHack);
                cropImageView.getBackImageView().setCornerRadius(0);
                break;
            case EFFECT_PLACE:
                tvTitle.setText(R.string.effect_name);
                llCropButtonsContainer.setVisibility(View.GONE);
                llButtonsContainer.setVisibility(View.VISIBLE);
                ivRotate.setVisibility(View.GONE);
                ivBack.setVisibility(View.VISIBLE);
                ivClose.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams)flImageContainer.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.llButtonsContainer);
                // Placement locks the frame to a 1:1 square with no guidelines, while cropping
                // frees the aspect ratio and shows guidelines.
                cropImageView.setAspectRatio(1, 1);
                cropImageView.setFixedAspectRatio(true);
                cropImageView.setGuidelines(0);
                cropImageView.setCropShape(CropImageView.CropShape.EFFECT);
                mainParent.setBackgroundColor(ColorManager.whiteHack);
                cropImageView.getCropOverlayView().setVisibility(View.VISIBLE);
                cropImageView.setOuterBacgroundColor(ColorManager.whiteHack);
                cropImageView.setEffectBackgroundPainter(ColorManager.whiteHack);
                cropImageView.getBackImageView().setCornerRadius(ROUND_RADIUS);
                startDrawable();
                break;
        }
    }
    private void initCropView() {
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        // Tapping the effect replays its animation.
        cropImageView.setOnEffectClick(new CropImageView.OnEffectClick() {
            @Override
            public void onEffectClick() {
                startDrawable();
            }
        });
        setMode(Mode.EFFECT_PLACE);
        cropImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        cropImageView.getBackImageView().setCornerRadius(ROUND_RADIUS);
        initCounter=0;
        cropImageView.getCropOverlayView().setVisibility(View.VISIBLE);
        // A preloaded drawable counts as one of the two startup loads at once. Otherwise
        // ApngLoader loads it and counts it when finished, whether or not it succeeded.
        Drawable effectDrawable = Effect.getPreloadedEffect(effect.effectId);
        if (effectDrawable != null) {
            cropImageView.getIvEffect().setImageDrawable(effectDrawable);
            onInited();
        } else {
            ApngLoader loader = new ApngLoader(cropImageView.getIvEffect(), effect.effectPath, effect.isPreloaded, new ApngLoader.OnApngListener() {
                @Override
                public void onStarted() {
                    // The progress dialog is shown again when the APNG load begins, in case it was
                    // hidden already.
                    showProgress(true);
                }

                @Override
                public void onFinished(boolean isSuccessfull) {
                    onInited();
                }
            });
            loader.execute();
        }


        final User user= User.selectById(userId);
        // The avatar is the second startup load. A null bitmap or a failure shows the user's
        // placeholder image, and both paths count toward initCounter.
        AvatarLoader.getProfileImage(user,new AvatarLoader.OnLoaded() {
            @Override
            public void onLoaded(Bitmap loadedImage) {
                onInited();
                if (loadedImage == null) {
                    cropImageView.setImageResource(AvatarLoader.getProperProfilePlaceholder(user));
                } else {
                    cropImageView.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onFailed() {
                onInited();
                cropImageView.setImageResource(AvatarLoader.getProperProfilePlaceholder(user));

            }
        });
    }

    /**
     * Progress closes only on exactly the second call, which comes from one effect load and one
     * avatar load.
     */
    private void onInited(){
        initCounter++;
        if(initCounter==2) hideProgress();
    }

    @Override
    public void onBackPressed() {
        // In crop mode, back behaves like crop cancel and leaves the picture uncropped; otherwise
        // the animation is stopped and the activity exits with the slide-out transition.
        if(currentMode==Mode.CROP){
            setMode(Mode.EFFECT_PLACE);
        }else{
            stopDrawable();
            super.onBackPressed();
            overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
        }

    }



    /**
     * Only AnimationDrawable effects are paused; other drawables and an empty effect view are left
     * alone.
     */
    private void stopDrawable() {
        if (cropImageView.getIvEffect() != null && cropImageView.getIvEffect().getDrawable() != null) {
            if (cropImageView.getIvEffect().getDrawable() instanceof AnimationDrawable) {
                Log.d("TRT", "stop");
                ((AnimationDrawable) cropImageView.getIvEffect().getDrawable()).stop();
            }
        }
    }

    private void startDrawable() {
        if (cropImageView.getIvEffect() != null && cropImageView.getIvEffect().getDrawable() != null) {
            if (cropImageView.getIvEffect().getDrawable() instanceof AnimationDrawable) {
                Log.d("TRT", "start");
                // A one-shot animation is stopped first so start() replays it from the first
                // frame, since start() does nothing on an animation that is still running.
                if (((AnimationDrawable) cropImageView.getIvEffect().getDrawable()).isOneShot())
                    ((AnimationDrawable) cropImageView.getIvEffect().getDrawable()).stop();
                ((AnimationDrawable) cropImageView.getIvEffect().getDrawable()).start();
            }
        }
    }
}
