/*
 * Shows an effect placed over a profile image. showEffect looks the effect up by id and stores its
 * fractional position, rotation and size; it then sets path to the profile URL and calls
 * showControlls. That leads to reInit, which adds a full-frame ImageView and loads the image.
 * After loading, the first layout pass works out where the bitmap is drawn inside that view and
 * places a square effect view over it. The effect drawable comes from Effect.getPreloadedEffect
 * or, if that returns null, from an ApngLoader. onDismiss cancels that loader and stops any
 * running animation.
 */
package social.game.socialnetwork.chat_implementation;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.BitmapHelper;
import social.game.socialnetwork.model.effect.Effect;
import social.game.socialnetwork.util.ApngLoader;

public class EffectViewerController extends BaseViewerController{

	private Effect effect;

	private ApngLoader apngLoader;

	private ImageView profileImageView;
	private double effectPosX;
	private double effectPosY;
	private int alpha;
	private double size;

	public EffectViewerController(View parent, OnViewerControllerCallback listener) {
		super(parent, listener);
	}

	/**
	 * An unknown effectId reports TYPE_NO_EFFECT and dismisses without showing anything. newX,
	 * newY and size are fractions of the drawn image, and alpha is used as the rotation in
	 * degrees.
	 */
	public void showEffect(String effectId, String profileUrl, double newX, double newY, int alpha, double size) {
		effect = Effect.selectById(effectId);
		if (effect == null) {
			if (listener!=null)
				listener.onShowError(TYPE_NO_EFFECT);
			dismiss();
		}
		else{
			effectPosX = newX;
			effectPosY = newY;

			this.alpha = alpha;
			this.size = size;
			path = profileUrl;
			showControlls();
		}

	}

	@Override
	protected void reInit() {
		super.reInit();

		profileImageView = new ImageView(getContext());
		profileImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		profileImageView.setOnTouchListener(this);
		getFrame().addView(profileImageView);

		loadImage();
	}

	/**
	 * Kept as a field so the click listener and onDismiss can reach the effect view.
	 */
	ImageView iv;
	
	@Override
	protected void onLoadingComplete(final Bitmap loadedImage) {
		Log.d("ANT", "onLoadingComplete , loadedImage.w:" + loadedImage.getWidth() + "loadedImage.h:" + loadedImage.getHeight());
		profileImageView.setImageBitmap(loadedImage);

		// Touches anywhere on the screen over back are delegated to profileImageView, whose
		// listener is this controller, so the swipe-up gesture works.
		back.setTouchDelegate(new TouchDelegate(new Rect(0,0, UIHelper.getW(), UIHelper.getH()), profileImageView));


		// Placement needs the view's measured size, which is only known once layout runs.
		profileImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

				Log.d("Edit", "We have effectPosX : " + effectPosX + "   effectPosY : " + effectPosY + "     size : " + size);
				Log.d("Edit", "profileImageView.getWidth() : " + profileImageView.getWidth() + "   touchImageView.getHeight() : " + profileImageView.getHeight());
				Log.d("Edit", "bitmap.getWidth() : " + loadedImage.getWidth() + "   bitmap.getHeight() : " + loadedImage.getHeight());

				Point p = BitmapHelper.getBitmapPadding(profileImageView, loadedImage);
				Log.d("Edit", "drawLeft : " + p.x + "   drawTop : " + p.y);

				iv = new ImageView(profileImageView.getContext());
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setClickable(false);
				// Example: view 1080x1920, p=(0,420), size 0.25, position 0.5/0.5. Drawn width is
				// 1080, so sizeEffect is 270. Left is 540-135=405, and top is
				// 420+(1080*0.5)-135=825.
				int sizeEffect = (int)((profileImageView.getWidth() - p.x * 2)*size);
				int resizedWidth = (int)(sizeEffect);
				int resizedHeight = (int)(sizeEffect);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(resizedWidth, resizedHeight);
				params.leftMargin = (int) (p.x + (profileImageView.getWidth() - p.x *2) * effectPosX - resizedWidth/2);
				params.topMargin = (int)(p.y + (profileImageView.getHeight() - p.y *2) * effectPosY - resizedHeight /2);
				Log.d("Edit", "sizeEffect : " + sizeEffect);
				Log.d("Edit", " p.leftMargin : " + params.leftMargin +  "     p.topMargin : " + params.topMargin);
				iv.setLayoutParams(params);
				iv.setRotation(alpha);
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping replays a one-shot animation from its first frame.
						if(iv.getDrawable() instanceof AnimationDrawable && ((AnimationDrawable)iv.getDrawable()).isOneShot()) {
							((AnimationDrawable)iv.getDrawable()).stop();
							((AnimationDrawable)iv.getDrawable()).start();
						}
					}
				});
				getFrame().addView(iv);

				// Removed so later layout passes don't add more effect views.
				profileImageView.removeOnLayoutChangeListener(this);
				iv.setVisibility(View.VISIBLE);

				final Drawable effectDrawable = Effect.getPreloadedEffect(effect.effectId);
				if(effectDrawable != null) {
					App.getConnHandler().post(new Runnable() {
						
						@Override
						public void run() {
							iv.setImageDrawable(effectDrawable);
							if (effectDrawable instanceof AnimationDrawable){
								((AnimationDrawable)effectDrawable).start();
							}
						}
					});
					// A cached drawable needs no loading, so the spinner is removed at once. The
					// ApngLoader path removes it when loading finishes, whether it succeeded or
					// not.
					removeProgress();
				}
				else{
					apngLoader = new ApngLoader(iv, effect.effectPath, effect.isPreloaded, new ApngLoader.OnApngListener() {
						public void onStarted() {
						}
						public void onFinished(boolean isSuccessfull) {
							removeProgress();
						}
					});

					apngLoader.execute();
				}
			}
		});


	}

	@Override
	protected void onDismiss() {
		if (apngLoader!=null){ apngLoader.cancel(true);}
		if (iv != null && iv.getDrawable()!=null && iv.getDrawable() instanceof AnimationDrawable)
			((AnimationDrawable)iv.getDrawable()).stop();
	}


}
