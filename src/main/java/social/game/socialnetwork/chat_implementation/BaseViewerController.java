/*
 * Base for a full-screen viewer overlaid on a parent view. The parent stays hidden until
 * showControlls makes it visible, fades it in and calls reInit. Subclasses extend reInit to add
 * views and call loadImage, which fetches the image at path through Universal Image Loader while a
 * progress view spins. Subclasses supply onLoadingComplete to display the bitmap and onDismiss to
 * release their resources. As a touch listener it handles swipe-up dismissal: dragging up moves
 * the frame and dims the back view, and releasing far enough calls dismiss. dismiss fades out,
 * then hides the parent and reports onRemoveViewerController. isShown makes late load callbacks
 * after dismissal do nothing.
 */
package social.game.socialnetwork.chat_implementation;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.custom.animatedviews.util.PureAnimationListener;
import social.game.socialnetwork.views.appviews.AppImageView;

public abstract class BaseViewerController implements View.OnTouchListener{

	/**
	 * onShowError receives TYPE_ERR or TYPE_NO_EFFECT; onRemoveViewerController is called after
	 * the viewer has been hidden.
	 */
	public static interface OnViewerControllerCallback {

		public void onShowError(int type);

		public void onRemoveViewerController();
	}

	public static final int TYPE_ERR = 1;
	public static final int TYPE_NO_EFFECT = 2;
	/**
	 * Fade range: views start at END_ALPHA when shown, and dragging to the top of the screen dims
	 * the back view down to it.
	 */
	private static final float START_ALPHA = 1.0f;
	private static final float END_ALPHA = 0.6f;
	/**
	 * One full turn of the spinner in milliseconds.
	 */
	private static final int DURATION = 3500;
	private static final int SMALL_ANIM_DURATION = 300;

	protected View back;

	private View photoViewContainer;
	private View parent;
	private Context context;

	private RotateAnimation anim;

	/**
	 * The parent must contain R.id.back, R.id.frame and R.id.progressView. back is looked up in
	 * initActionBar and the others just after it.
	 */
	public BaseViewerController(View parent, OnViewerControllerCallback listener) {
		this.parent = parent;
		this.listener = listener;
		context = parent.getContext();
		parent.setVisibility(View.GONE);
		initActionBar();
		initAnimation();
		frame = (ViewGroup) parent.findViewById(R.id.frame);
		progressView = (AppImageView) parent.findViewById(R.id.progressView);

		photoViewContainer = parent;

		// Consuming every touch on the frame keeps touches from reaching views underneath;
		// children added later get this controller as their listener instead.
		frame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

	}

	protected void reInit() {
		frame.removeAllViews();
		frame.clearAnimation();
		frame.setTranslationY(0);
		frame.setAlpha(1);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		PointF curr = new PointF(event.getRawX(), event.getRawY());
		Log.v("ANT", "event " + event.getAction());
		// Any action other than DOWN, CANCEL, MOVE or UP, such as a second finger's pointer-down,
		// marks a zoom. MOVE and UP then return false and leave the gesture alone until the next
		// DOWN resets the flag.
		if (event.getAction() != MotionEvent.ACTION_DOWN && 
				event.getAction() != MotionEvent.ACTION_CANCEL && 
				event.getAction() != MotionEvent.ACTION_MOVE &&
				event.getAction() != MotionEvent.ACTION_UP)
			zooming = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.v("ANT", "ACTION_DOWN");
			zooming = false;
			down.x = curr.x;
			down.y = curr.y;
			break;
		case MotionEvent.ACTION_CANCEL:
			Log.d("ANT", "ACTION_CANCEL");
			break;
		case MotionEvent.ACTION_MOVE:
			if (zooming)
				return false;
			// Only upward drags, where the finger is above its start point, move the frame.
			if (curr.y < down.y) {
				// Alpha falls linearly from 1.0 at the start point to 0.6 at the top of the
				// screen. For example, down.y 1000 and curr.y 500 give 0.4/1000*500+0.6 = 0.8.
				float f = (START_ALPHA - END_ALPHA) / down.y * curr.y
						+ END_ALPHA;
				back.setAlpha(f);

				frame.setTranslationY(curr.y - down.y);

			}
			Log.v("ANT", "ACTION_MOVE");
			break;
		case MotionEvent.ACTION_UP:
			if (zooming)
				return false;
			Log.d("ANT", "ACTION_UP");
			// Dismissal needs an upward travel over a sixth of the screen height, e.g. 320 px on a
			// 1920 px screen. Shorter drags animate back.
			if (down.y - curr.y > UIHelper.getH() / 6) {
				Log.d("ANT", "dismiss 1");			
				dismiss();
			}else {
				frame.animate().translationY(0).setDuration(SMALL_ANIM_DURATION).start();
				back.animate().alpha(1).setDuration(SMALL_ANIM_DURATION).start();
			}
			break;
		}
		return true;
	}

	/**
	 * The image is cached in memory and on disk and subsampled by powers of two. Failures and
	 * cancellations remove the spinner and dismiss, but only while the viewer is shown.
	 */
	protected void loadImage() {
		showProgress();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		ImageLoader.getInstance().loadImage(path, null, options,
				new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				Log.d("ANT", "onLoadingFailed failReason.getType() : " + failReason.getType().toString());
				removeProgress();
				if (!isShown)
					return;
				if (listener!=null)
					listener.onShowError(TYPE_ERR);

				dismiss();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					final Bitmap loadedImage) {
				if (isShown) {
					// A null bitmap is turned into an UNKNOWN failure so it takes the same error
					// path, which reports TYPE_ERR and dismisses.
					if (loadedImage == null) {

						Exception ex = new Exception("Error while downloading");
						FailReason failReason = new FailReason(
								FailReason.FailType.UNKNOWN, ex);
						onLoadingFailed(imageUri, view, failReason);
					} else {
						// Qualified because the listener has a method with the same name.
						BaseViewerController.this.onLoadingComplete(loadedImage);
					}
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				Log.d("ANT", "onLoadingCancelled");
				removeProgress();
				if (!isShown)
					return;
				dismiss();
			}
		});
	}
	private ViewGroup frame;
	protected OnViewerControllerCallback listener;
	private AppImageView progressView;
	private boolean progressShown = false;
	private boolean isShown = false;
	protected String path;
	private boolean zooming = false;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN, the reference for both the alpha and the
	 * dismissal threshold.
	 */
	private PointF down = new PointF();

	/**
	 * onDismiss runs first so subclasses stop their work before the 300 ms fade. The parent is
	 * hidden and the callback told only once the frame fade ends.
	 */
	public void dismiss() {
		onDismiss();
		Log.d("ANT", "dismiss");
		photoViewContainer.animate().alpha(0).setDuration(SMALL_ANIM_DURATION).start();
		if (frame != null) {
			frame.animate().alpha(0).setDuration(SMALL_ANIM_DURATION).setListener(new PureAnimationListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					sendDismissActionToParent();
					// The frame's animator keeps its listener for later animations, so it is
					// cleared to stop a later frame animation, such as the snap-back in onTouch,
					// from dismissing again.
					frame.animate().setListener(null);
				}
			}).start();
		}
		else
			sendDismissActionToParent();
	}

	protected abstract void onDismiss();

	public boolean isShown() {
		return isShown;
	}

	protected abstract void onLoadingComplete(Bitmap loadedImage);

	private void initAnimation() {
		// Spins from 360 to 0 degrees about the view's centre, counter-clockwise, repeating
		// forever at a constant speed.
		anim = new RotateAnimation(360, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);

		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(RotateAnimation.INFINITE);
		anim.setDuration(DURATION);
	}

	private void sendDismissActionToParent() {

		parent.setVisibility(View.GONE);
		isShown = false;
		listener.onRemoveViewerController();
	}

	/**
	 * Marks the viewer shown before reInit, because reInit in subclasses starts loading and load
	 * callbacks are ignored while isShown is false.
	 */
	protected void showControlls() {
		parent.setVisibility(View.VISIBLE);
		isShown = true;

		back.setAlpha(END_ALPHA);
		back.animate().alpha(START_ALPHA).setDuration(SMALL_ANIM_DURATION).start();
		photoViewContainer.setAlpha(END_ALPHA);
		photoViewContainer.animate().alpha(START_ALPHA).setDuration(SMALL_ANIM_DURATION).start();

		reInit();
	}

	protected void removeProgress() {
		progressView.clearAnimation();
		progressView.setVisibility(View.GONE);
		progressShown = false;
	}

	protected void showProgress() {
		// Keeps a second call from restarting the spinner.
		if (!progressShown) {
			progressView.setVisibility(View.VISIBLE);
			progressView.startAnimation(anim);
			progressShown = true;
		}
	}

	private void initActionBar() {
		back = parent.findViewById(R.id.back);
		back.setAlpha(1);
	}

	protected Context getContext() {
		return context;
	}

	protected ViewGroup getFrame() {
		return frame;
	}

}
