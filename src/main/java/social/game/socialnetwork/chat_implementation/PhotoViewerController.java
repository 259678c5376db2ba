/*
 * Shows a single photo from a path in a TouchImageView that can zoom up to 8x. Touches that
 * TouchImageView reports as non-scaling are passed to the base onTouch, so swipe-up dismissal
 * still works alongside pinch zoom.
 */
package social.game.socialnetwork.chat_implementation;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.chat_game.image.painter.TouchImageView;

public class PhotoViewerController extends BaseViewerController implements TouchImageView.OnNoScaleTouchListener{
	
	private TouchImageView touchImageView;


	public PhotoViewerController(View parent, OnViewerControllerCallback listener) {
		super(parent, listener);
	}

	/**
	 * Setting path before showControlls matters, because showControlls calls reInit, which starts
	 * loading that path.
	 */
	public void showPhoto(String path) {
		this.path = path;
		showControlls();
	}
	
	@Override
	protected void reInit() {
		super.reInit();
		loadImage();
	}
	
	@Override
	protected void onLoadingComplete(final Bitmap loadedImage) {
		Log.d("ANT", "onLoadingComplete , loadedImage.w:" + loadedImage.getWidth() + "loadedImage.h:" + loadedImage.getHeight());
		removeProgress();
		
	
		touchImageView = new TouchImageView(getContext(), loadedImage);

		touchImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		touchImageView.setMaxZoom(8f);

		touchImageView.setOnNoScaleTouchListener(this);
		// Touches over back across the whole screen are forwarded to the zoomable view.
		back.setTouchDelegate(new TouchDelegate(new Rect(0,0, UIHelper.getW(), UIHelper.getH()), touchImageView));
		getFrame().addView(touchImageView);
	}

	@Override
	protected void onDismiss() {
		
	}

	@Override
	public void onTouch(MotionEvent event) {
		onTouch(touchImageView, event);
	}
}
