/*
 * Drives the photo-with-effect display of one chat row through three views supplied by the holder.
 * createEffect resets the views, looks up the Effect by id, spins the progress view and asks
 * Universal Image Loader for the photo; when the bitmap arrives, profileImageLoaded sizes and
 * places ivEffect over the drawn photo area and starts an ApngLoader that fills it with an
 * animation. The isResumed flag, set by resumeEffect and cleared by pauseEffect and destroyEffect,
 * decides whether a finished load plays at once or waits for resumeEffect. destroyEffect frees the
 * frames and cancels both loads, so createEffect must run again before reuse.
 */
package social.game.socialnetwork.chat_implementation.ui_control;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.helpers.BitmapHelper;
import social.game.socialnetwork.App.helpers.ImageLoaderHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.effect.Effect;
import social.game.socialnetwork.util.ApngLoader;

public class EffectViewHolderCtrl {
    private ImageView ivPhoto;
    private ImageView ivEffect;
    private ImageView progress;

    /**
     * One spinner animation per controller, built in the constructor and restarted on the progress
     * view for each load.
     */
    private Animation anim;

    private Effect effect;
    /**
     * Centre of the effect as fractions of the drawn photo's width and height; size is the
     * effect's side as a fraction of the drawn width, and alpha is applied as a rotation in
     * degrees.
     */
    private double effectPosX, effectPosY;
    private double size;
    private int alpha;

    protected String path;

    /**
     * Whether the row should be playing; read when the APNG load finishes.
     */
    private boolean isResumed = false;
    private ApngLoader apngLoader;

    public EffectViewHolderCtrl(ImageView ivPhoto, ImageView ivEffect, ImageView progress){
        this.ivPhoto = ivPhoto;
        this.ivEffect = ivEffect;
        this.progress = progress;
        initAnimation();
    }
    public void createEffect(String effectId, String profileUrl, double effectPosX, double effectPosY, int alpha, double size){
        createEffect(effectId, profileUrl, effectPosX, effectPosY, alpha, size, false);

    }
    public void createEffect(String effectId, String profileUrl, double effectPosX, double effectPosY, int alpha, double size, boolean isInProgress){
        // Clears what a previous message left in these reused views before anything else.
        toDefState();
        effect= Effect.selectById(effectId);
        // An unknown id leaves the views cleared and starts no spinner or load.
        if(effect == null){
            Log.d("ANIM", "effect == null !!!");
            return;
        }
        startProgressAnim();

        // With isInProgress true only the reset and the spinner run: position, size, rotation and
        // path keep their previous values and no photo or effect is loaded.
        if(!isInProgress) {
            this.effectPosX = effectPosX;
            this.effectPosY = effectPosY;
            this.alpha = alpha;
            this.size = size;

            path = profileUrl;
            loadProfileImage();
        }

    }
    private void toDefState() {
        ivEffect.setImageDrawable(null);
        ivPhoto.setImageDrawable(null);
        // INVISIBLE rather than GONE keeps ivPhoto laid out at its size, which profileImageLoaded
        // reads through getWidth and getHeight.
        ivPhoto.setVisibility(View.INVISIBLE);
        progress.setImageDrawable(ImageLoaderHelper.getProgressDrawable());
    }

    private void initAnimation() {
        if(anim == null) {
            // Turns from 360 to 0 degrees about the view's centre, one counter-clockwise turn
            // every 3000 ms at constant speed, repeating until cleared.
            anim = new RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(3000);
        }
    }

    private void startProgressAnim() {
        progress.setVisibility(View.VISIBLE);
        progress.startAnimation(anim);
    }

    private void stopProgressAnim() {
        progress.clearAnimation();
        progress.setVisibility(View.GONE);
    }

    private void loadProfileImage() {
        // Every failure path, including a null bitmap, goes through the private no-argument
        // onLoadingCancelled, which stops the spinner and shows the effect error drawable in
        // ivPhoto.
        ImageLoader.getInstance().displayImage(path, ivPhoto, ImageLoaderHelper.getDefCacheOptions(), new ImageLoadingListener() {

            private void onLoadingCancelled() {
                stopProgressAnim();
                ivPhoto.setImageDrawable(ImageLoaderHelper.getEffectErrorDrawable());
                ivPhoto.setVisibility(View.VISIBLE);

            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                onLoadingCancelled();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    profileImageLoaded(loadedImage);
                } else {
                    onLoadingCancelled();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                onLoadingCancelled();
            }
        });
    }

    private void profileImageLoaded(Bitmap loadedImage) {
        Log.d("Edit" ,"We have effectPosX : " + effectPosX + "   effectPosY : " + effectPosY + "     size : " + size);
        Log.d("Edit" ,"profileImageView.getWidth() : " + ivPhoto.getWidth() + "   touchImageView.getHeight() : " + ivPhoto.getHeight());
        Log.d("Edit" ,"bitmap.getWidth() : " + loadedImage.getWidth() + "   bitmap.getHeight() : " + loadedImage.getHeight());

        // Inset of the drawn bitmap inside ivPhoto on each side; the formulas below subtract it
        // twice to get the drawn width and height.
        Point bitmapPadding = BitmapHelper.getBitmapPadding(ivPhoto, loadedImage);

        Log.d("Edit", "drawLeft : " + bitmapPadding.x + "   drawTop : " + bitmapPadding.y);

        ivEffect.setScaleType(ImageView.ScaleType.FIT_XY);

        ivEffect.setClickable(false);

        // Example: ivPhoto 300 by 300, padding (0, 50), size 0.2, effectPosX 0.5, effectPosY 0.25
        // give sizeEffect 60, leftMargin 0 + 150 - 30 = 120 and topMargin 50 + 200 * 0.25 - 30 =
        // 70, each plus the dimension margin; the square's side always comes from the drawn width.
        int sizeEffect = (int) ((ivPhoto.getWidth() - bitmapPadding.x * 2) * size);

        RelativeLayout.LayoutParams  p = new RelativeLayout.LayoutParams(sizeEffect, sizeEffect);
        int margin = (int)App.getContext().getResources().getDimension(R.dimen.iv_photo_margin);
        p.leftMargin = (int) (bitmapPadding.x + (ivPhoto.getWidth() - bitmapPadding.x * 2) * effectPosX - sizeEffect/2) + margin;
        p.topMargin = (int) (bitmapPadding.y + (ivPhoto.getHeight() - bitmapPadding.y * 2) * effectPosY - sizeEffect/2) + margin;
        Log.d("Edit", "sizeEffect : " + sizeEffect);
        Log.d("Edit", " p.leftMargin : " + p.leftMargin + "     p.topMargin : " + p.topMargin);
        ivEffect.setLayoutParams(p);

        ivEffect.setRotation(alpha);

        ivEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a one-shot animation stops and restarts it so it replays from the first
                // frame; looping animations ignore taps.
                if(ivEffect.getDrawable() instanceof AnimationDrawable
                        && ((AnimationDrawable) ivEffect.getDrawable()).isOneShot()) {
                ((AnimationDrawable) ivEffect.getDrawable()).stop();
                ((AnimationDrawable) ivEffect.getDrawable()).start();
                }
            }
        });
        apngLoader = new ApngLoader(ivEffect, effect.effectPath, effect.isPreloaded, false, new ApngLoader.OnApngListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished(boolean isSuccessfull) {
                // Playback starts only if resumeEffect has run and no pause or destroy has
                // followed; a one-shot animation is stopped first so start() plays it from the
                // beginning.
                if(isResumed && ivEffect.getDrawable() != null && ivEffect.getDrawable() instanceof AnimationDrawable) {
                    Log.i("ANIM", "APNG resumeEffect success : "+isSuccessfull+"  Running : "+((AnimationDrawable) ivEffect.getDrawable()).isRunning());
                    if(((AnimationDrawable) ivEffect.getDrawable()).isOneShot()) {
                        ((AnimationDrawable) ivEffect.getDrawable()).stop();
                    }
                    ivPhoto.setVisibility(View.VISIBLE);
                    stopProgressAnim();
                    ((AnimationDrawable) ivEffect.getDrawable()).start();
                } else{
                    Log.i("ANIM", "NOT CREATED resumeEffect ApngLoader");
                }
                // On success while paused, the spinner keeps turning and ivPhoto stays hidden
                // until resumeEffect; on failure both are settled here regardless of isResumed.
                if(!isSuccessfull) {
                    ivPhoto.setVisibility(View.VISIBLE);
                    stopProgressAnim();
                }
            }
        });
        apngLoader.execute();


    }


    /**
     * Sets the flag first so a load still running will start playback in onFinished; if the
     * animation is already in ivEffect, it is revealed and started here instead.
     */
    public void resumeEffect() {
        isResumed = true;
        if(ivEffect.getDrawable() != null && ivEffect.getDrawable() instanceof AnimationDrawable) {
            Log.i("ANIM", "resumeEffect   Running : "+((AnimationDrawable) ivEffect.getDrawable()).isRunning());
            if(((AnimationDrawable) ivEffect.getDrawable()).isOneShot()) {
                ((AnimationDrawable) ivEffect.getDrawable()).stop();
            }
            ivPhoto.setVisibility(View.VISIBLE);
            stopProgressAnim();
            ((AnimationDrawable) ivEffect.getDrawable()).start();
        } else{
            Log.i("ANIM", "NOT CREATED resumeEffect ");
        }
    }

    /**
     * Stops the animation but keeps its frames, so a later resumeEffect can start it again.
     */
    public void pauseEffect() {
        isResumed = false;
        if(ivEffect != null && ivEffect.getDrawable() != null && ivEffect.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) ivEffect.getDrawable()).stop();
        }
    }

    /**
     * Each bitmap frame is recycled and every callback cleared, so the drawable cannot be shown
     * again and ivEffect is emptied; the null check on apngLoader lets this run more than once.
     */
    public void destroyEffect() {
        isResumed = false;
        if(ivEffect != null && ivEffect.getDrawable() != null) {
            if(ivEffect.getDrawable() instanceof AnimationDrawable) {
                ivEffect.getDrawable().setCallback(null);
                for(int i = 0; i < ((AnimationDrawable) ivEffect.getDrawable()).getNumberOfFrames(); i++){
                    Drawable frame = ((AnimationDrawable) ivEffect.getDrawable()).getFrame(i);
                    if(frame instanceof BitmapDrawable) {
                        ((BitmapDrawable) frame).getBitmap().recycle();
                    }
                    frame.setCallback(null);
                }
            }
            ivEffect.setImageDrawable(null);
        }
        if(apngLoader != null) {
            apngLoader.cancelTask();
            apngLoader = null;
        }
        stopProgressAnim();
        ImageLoader.getInstance().cancelDisplayTask(ivPhoto);
    }
}
