package social.game.socialnetwork.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import social.game.socialnetwork.App.helpers.BitmapHelper;
import social.game.socialnetwork.crop.cropwindow.CropEffectControl;
import social.game.socialnetwork.crop.cropwindow.CropOverlayView;

/**
 * The photo (a RoundedImageViewFixed drawn FIT_CENTER), the crop overlay over it and the effect
 * image on top. In RECTANGLE mode the overlay's window chooses the part getCroppedImage returns.
 * In EFFECT mode touches anywhere move, rotate and scale the effect (CropEffectControl) and a tap
 * reports OnEffectClick.
 */
public class CropImageView extends FrameLayout {

    public enum CropShape {RECTANGLE, EFFECT}

    public interface OnEffectClick {
        void onEffectClick();
    }

    /**
     * The effect starts as a square this fraction of the view's shorter side, centred.
     */
    private static final float EFFECT_DEF_SIZE = 0.4f;

    private RoundedImageViewFixed mImageView;
    private CropOverlayView cropOverlayView;
    private ImageView ivEffect;
    private CropEffectControl cropEffectControl;
    private CropShape cropShape = CropShape.RECTANGLE;
    private OnEffectClick onEffectClick;
    private boolean effectPlaced = false;

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mImageView = new RoundedImageViewFixed(getContext());
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        cropOverlayView = new CropOverlayView(getContext());
        addView(cropOverlayView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ivEffect = new ImageView(getContext());
        ivEffect.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(ivEffect, new LayoutParams(0, 0, Gravity.TOP | Gravity.LEFT));

        cropEffectControl = new CropEffectControl(this);
        cropEffectControl.setIvEffect(ivEffect);
        cropEffectControl.setEffectCallback(new CropEffectControl.EffectCallback() {
            @Override
            public boolean isEffectInterceptEvent(MotionEvent event) {
                return cropShape == CropShape.EFFECT;
            }

            @Override
            public void onEffectClick() {
                if (onEffectClick != null) {
                    onEffectClick.onEffectClick();
                }
            }
        });
        setCropShape(cropShape);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateBitmapRect();
        }
        if (!effectPlaced && getWidth() > 0 && getHeight() > 0) {
            effectPlaced = true;
            // Posted: a size change inside a layout pass is only picked up by the next one.
            post(new Runnable() {
                @Override
                public void run() {
                    effectToDefState();
                }
            });
        }
    }

    /**
     * Where the bitmap is drawn in this view, from the same padding maths callers use.
     */
    private void updateBitmapRect() {
        Bitmap bitmap = getImageBitmap();
        RectF rect = new RectF();
        if (bitmap != null && mImageView.getWidth() > 0 && mImageView.getHeight() > 0) {
            Point p = BitmapHelper.getBitmapPadding(mImageView, bitmap);
            rect.set(mImageView.getLeft() + p.x, mImageView.getTop() + p.y,
                    mImageView.getRight() - p.x, mImageView.getBottom() - p.y);
        }
        cropOverlayView.setBitmapRect(rect);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return cropEffectControl.isEffectInterceptEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cropShape == CropShape.EFFECT) {
            cropEffectControl.onEffectTouch(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setOnEffectClick(OnEffectClick onEffectClick) {
        this.onEffectClick = onEffectClick;
    }

    /**
     * Turns the photo itself (not the view) by degrees, e.g. 90 clockwise.
     */
    public void rotateImage(int degrees) {
        Bitmap bitmap = getImageBitmap();
        if (bitmap == null) {
            return;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    public RoundedImageViewFixed getBackImageView() {
        return mImageView;
    }

    public ImageView getmImageView() {
        return mImageView;
    }

    public ImageView getIvEffect() {
        return ivEffect;
    }

    public CropShape getCropShape() {
        return cropShape;
    }

    /**
     * The effect shows only in EFFECT mode; RECTANGLE mode starts with a fresh crop window.
     */
    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        ivEffect.setVisibility(cropShape == CropShape.EFFECT ? View.VISIBLE : View.GONE);
        cropOverlayView.setCropShape(cropShape);
    }

    /**
     * Puts the effect back to its starting size, without rotation, in the middle of the view.
     */
    public void effectToDefState() {
        cropEffectControl.effectToDef();
        int size = (int) (Math.min(getWidth(), getHeight()) * EFFECT_DEF_SIZE);
        ViewGroup.LayoutParams p = ivEffect.getLayoutParams();
        p.width = size;
        p.height = size;
        ivEffect.setLayoutParams(p);
        ivEffect.setScaleX(1f);
        ivEffect.setScaleY(1f);
        ivEffect.setRotation(0f);
        ivEffect.setTranslationX((getWidth() - size) / 2f);
        ivEffect.setTranslationY((getHeight() - size) / 2f);
    }

    public Bitmap getImageBitmap() {
        return mImageView.getOrigBitmap();
    }

    /**
     * The part of the bitmap under the crop window, in bitmap pixels.
     */
    public Bitmap getCroppedImage() {
        Bitmap bitmap = getImageBitmap();
        if (bitmap == null) {
            return null;
        }
        Point p = BitmapHelper.getBitmapPadding(mImageView, bitmap);
        float drawnW = mImageView.getWidth() - p.x * 2;
        RectF crop = cropOverlayView.getCropRect();
        if (drawnW <= 0 || crop.isEmpty()) {
            return bitmap;
        }
        float scale = bitmap.getWidth() / drawnW;
        float originX = mImageView.getLeft() + p.x;
        float originY = mImageView.getTop() + p.y;
        int x = Math.max(0, Math.round((crop.left - originX) * scale));
        int y = Math.max(0, Math.round((crop.top - originY) * scale));
        int w = Math.min(bitmap.getWidth() - x, Math.round(crop.width() * scale));
        int h = Math.min(bitmap.getHeight() - y, Math.round(crop.height() * scale));
        if (w <= 0 || h <= 0) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    public void setImageBitmap(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
        updateBitmapRect();
    }

    public void setImageResource(int resId) {
        // Through setImageDrawable, so RoundedImageViewFixed keeps the bitmap for getImageBitmap.
        mImageView.setImageDrawable(getResources().getDrawable(resId));
        updateBitmapRect();
    }

    public void setFixedAspectRatio(boolean fixed) {
        cropOverlayView.setFixedAspectRatio(fixed);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        cropOverlayView.setAspectRatio(aspectRatioX, aspectRatioY);
    }

    /**
     * 0: no guidelines, 1: while the window is touched, 2: always.
     */
    public void setGuidelines(int mode) {
        cropOverlayView.setGuidelines(mode);
    }

    public View getCropOverlayView() {
        return cropOverlayView;
    }

    /**
     * The colour around the photo.
     */
    public void setOuterBacgroundColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * The colour the overlay paints around the photo in EFFECT mode.
     */
    public void setEffectBackgroundPainter(int color) {
        cropOverlayView.setEffectBackgroundColor(color);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        mImageView.setScaleType(scaleType);
    }
}
