/*
 * Sets up the Universal Image Loader singleton once and holds the display options and tinted
 * placeholder drawables that other screens share. init must run first: it stores the context,
 * builds a configuration and initializes the loader, then calls initPrivate to build the drawables
 * and option sets. Every getter returns null until that has happened. The configuration uses a
 * frequency-limited memory cache sized to one eighth of the maximum heap, a 100 MB disk cache with
 * MD5 file names, LIFO task order and a downloader chosen by the release flag. ImageLoaderInst
 * wraps a single loadImage call so a caller can stop the final callback from reaching its
 * listener.
 */
package social.game.socialnetwork.App.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.R;
import social.game.socialnetwork.util.ColorFilterStateDrawable;

public class ImageLoaderHelper {
	public static final String DRAWABLE_PREF = "drawable://";
	public static final String FILE_SYSTEM_PREF = "file:///";
	
	/**
	 * Shared by getImageLoader and getDrawable, so it must be set before either runs; null until
	 * init.
	 */
	private static Context context;
	private static DisplayImageOptions imageDefOptions, giftDefOptions, profilePhotoOpts,
		effectDefOptions, defCacheOptions;
	private static Drawable presentLoadingDrawable, effectLoadingDrawable, imageLoadingDrawable;
	private static Drawable presentErrorDrawable, effectErrorDrawable, imageErrorDrawable, progressDrawable;
	
	public static void init(Context c) {
		context = c;
		
		// Get max available VM memory in bytes, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = (int) Runtime.getRuntime().maxMemory();

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = memClass / 8;
		// Example: with a 256 MB maximum heap, cacheSize is 33554432 bytes and this logs 32.0MB.
		Log.d("UILHelper", String.format("memoryCache size : %sMB", (cacheSize / 1048576f)));
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.diskCacheFileNameGenerator(new Md5FileNameGenerator())
			.diskCacheSize(100 * 1024 * 1024) // 100MB
			.memoryCacheSizePercentage(30)
			.memoryCache(new UsingFreqLimitedMemoryCache(cacheSize))
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.imageDownloader(getImageLoader())
			.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
			.writeDebugLogs()
			.build();
		
		// The downloader passed in the builder above reads the context field, which is why context
		// is assigned before the configuration is built.
		ImageLoader.getInstance().init(config);
		
		// Runs after the loader is configured; it builds the drawables through getDrawable, which
		// needs the context stored above.
		initPrivate();
	}
	
	/**
	 * Both branches use a 5000 ms connect timeout and a 30000 ms read timeout. Non-release builds
	 * get a subclass that opens connections and streams itself and logs the time of each step.
	 */
	private static ImageDownloader getImageLoader() {
		if(AppConstants.RELEASE)
			return new BaseImageDownloader(context, 5 * 1000, 30 * 1000);
		else
			return new BaseImageDownloader(context, 5 * 1000, 30 * 1000) {
				@Override
				protected HttpURLConnection createConnection(String url,
						Object extra) throws IOException {
					// Characters in this list are left as they are, so URL separators and existing
					// percent escapes survive, while any other characters, such as spaces, are
					// percent-encoded.
					String encodedUrl = Uri.encode(url,
							"@#&=*+-_.,:!?()/~'%");
					Log.i("Loader", " -- createConnection : "
							+ " time:" + TimeUtils.getCurrentTime());
					HttpURLConnection conn = (HttpURLConnection) new URL(
							encodedUrl).openConnection();
					Log.i("Loader", " -- createConnection done : "
							+ " time:" + TimeUtils.getCurrentTime());
					// connectTimeout and readTimeout are the values given to the constructor, 5000
					// and 30000 ms.
					conn.setConnectTimeout(connectTimeout);
					conn.setReadTimeout(readTimeout);
					return conn;
				}

				@Override
				protected InputStream getStreamFromNetwork(String imageUri,
						Object extra) throws IOException {
					Log.i("Loader", "BEGIN getStreamFromNetwork imageUri : "
							+ imageUri + " " + " time:"
							+ TimeUtils.getCurrentTime());
					HttpURLConnection conn = createConnection(imageUri, extra);
					Log.i("Loader",
							" -- HttpURLConnection conn = createConnection : "
									+ imageUri + " " + " time:"
									+ TimeUtils.getCurrentTime());
					// Follows at most 5 redirects, each time opening a new connection to the
					// Location header. Example: a 301 and then a 302 followed by a 200 opens two
					// extra connections. If the sixth response is still 3xx, the loop stops and
					// that response's stream is read anyway.
					int redirectCount = 0;
					while (conn.getResponseCode() / 100 == 3
							&& redirectCount < 5) {
						conn = createConnection(conn.getHeaderField("Location"),
								extra);
						redirectCount++;
					}
					Log.i("Loader", " -- while end : " + imageUri + " "
							+ " time:" + TimeUtils.getCurrentTime());
					InputStream imageStream;
					try {
						imageStream = conn.getInputStream();
					} catch (IOException e) {
						// Read all data to allow reuse connection
						IoUtils.readAndCloseStream(conn.getErrorStream());
						// The original IOException is passed on to the loader once the error
						// stream has been drained.
						throw e;
					}
					Log.i("Loader",
							" -- imageStream = conn.getInputStream(); : "
									+ imageUri + " " + " time:"
									+ TimeUtils.getCurrentTime());
					// The 32 KB buffer wraps the raw stream, and the length reported to the loader
					// comes from the Content-Length header, which getContentLength gives as -1
					// when it is absent.
					ContentLengthInputStream c = new ContentLengthInputStream(
							new BufferedInputStream(imageStream, 32768), conn
									.getContentLength());
					Log.i("Loader", "END getStreamFromNetwork imageUri : "
							+ imageUri + " " + " time:"
							+ TimeUtils.getCurrentTime());
					return c;
				}
			};
	}
	
	/**
	 * Every placeholder is its resource wrapped in a ColorFilterStateDrawable with
	 * ColorManager.rose and null. All seven are created once, here.
	 */
	private static void initPrivate() {
		presentLoadingDrawable = 
			new ColorFilterStateDrawable(getDrawable(R.drawable.ic_gift_loading), 
					ColorManager.rose, null);
		effectLoadingDrawable = 
			new ColorFilterStateDrawable(getDrawable(R.drawable.ic_effect_loading), 
					ColorManager.rose, null);
		effectErrorDrawable = 
			new ColorFilterStateDrawable(getDrawable(R.drawable.ic_effect_error), 
					ColorManager.rose, null);
		presentErrorDrawable = 
			new ColorFilterStateDrawable(getDrawable(R.drawable.ic_gift_error), 
					ColorManager.rose, null);
		imageLoadingDrawable = 
			new ColorFilterStateDrawable(getDrawable(R.drawable.ic_photo_loading), 
					ColorManager.rose, null);
		imageErrorDrawable = 
			new ColorFilterStateDrawable(getDrawable(R.drawable.ic_photo_error), 
					ColorManager.rose, null);
		progressDrawable = 
			new ColorFilterStateDrawable(getDrawable(R.drawable.ic_wheel_big), 
					ColorManager.rose, null);
		
		// The effect, gift and image option sets differ only in their fail and loading drawables.
		// Each clears the view before loading, caches in memory and on disk, and decodes at a
		// power-of-two sample size.
		effectDefOptions = new DisplayImageOptions.Builder()
		.showImageOnFail(getEffectErrorDrawable())
		.showImageOnLoading(getEffectLoadingDrawable())
		.resetViewBeforeLoading(true).cacheInMemory(true)
		.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.build();
		
		giftDefOptions = new DisplayImageOptions.Builder()
		.showImageOnFail(getPresentErrorDrawable())
		.showImageOnLoading(getPresentLoadingDrawable())
		.resetViewBeforeLoading(true).cacheInMemory(true)
		.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.build();
		
		imageDefOptions = new DisplayImageOptions.Builder()
		.showImageOnFail(imageErrorDrawable).showImageOnLoading(imageLoadingDrawable)
		.resetViewBeforeLoading(true).cacheInMemory(true)
		.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.build();
		
		// No placeholders are set, and the view is not reset before loading, so the previous photo
		// stays visible until the new one arrives.
		profilePhotoOpts = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(false).cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.build();
		
		// Images loaded with these options go only to the disk cache and are not kept in memory.
		defCacheOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(false).cacheInMemory(false)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.build();
	}
	
	/**
	 * Like every getter below, this returns null until init has run initPrivate.
	 */
	public static DisplayImageOptions getImageOptions() {
		return imageDefOptions;
	}
	
	public static DisplayImageOptions getProfileOptions() {
		return profilePhotoOpts;
	}
	
	public static DisplayImageOptions getEffectOptions() {
		return effectDefOptions;
	}
	
	public static DisplayImageOptions getPresentOptions() {
		return giftDefOptions;
	}
	
	public static DisplayImageOptions getDefCacheOptions() {
		return defCacheOptions;
	}
	
	public static Drawable getPresentLoadingDrawable() {
		return presentLoadingDrawable;
	}
	
	public static Drawable getEffectLoadingDrawable() {
		return effectLoadingDrawable;
	}
	
	public static Drawable getImageLoadingDrawable() {
		return imageLoadingDrawable;
	}
	
	public static Drawable getEffectErrorDrawable() {
		return effectErrorDrawable;
	}
	
	public static Drawable getPresentErrorDrawable() {
		return presentErrorDrawable;
	}
	
	public static Drawable getImageErrorDrawable() {
		return imageErrorDrawable;
	}
	
	public static Drawable getProgressDrawable() {
		return progressDrawable;
	}
	
	private static Drawable getDrawable(int id) {
		return context.getResources().getDrawable(id);
	}
	
	/**
	 * status becomes true once any final callback (failed, complete or cancelled) has run. The
	 * cancel flag stops final callbacks from being forwarded.
	 */
	public static class ImageLoaderInst {
		public boolean status = false;
		public boolean cancel = false;
		
		/**
		 * onLoaded receives onLoadingStarted in every case; the other three callbacks reach it
		 * only while cancel is false.
		 */
		public void load(final String uri, final ImageLoadingListener onLoaded) {
			ImageLoader.getInstance().loadImage(uri, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// Reset at the start, so cancel() succeeds while a load is running.
					status = false;
					onLoaded.onLoadingStarted(imageUri, view);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
											FailReason failReason) {
					status = true;
					// A cancelled wrapper still records completion, but the caller's listener is
					// not told.
					if(!cancel)
						onLoaded.onLoadingFailed(imageUri, view, failReason);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
											  Bitmap loadedImage) {
					status = true;
					if(!cancel)
						onLoaded.onLoadingComplete(imageUri, view, loadedImage);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					status = true;
					if(!cancel)
						onLoaded.onLoadingCancelled(imageUri, view);
				}
			});
		}
		
		/**
		 * Returns false when a final callback has already run, since it is then too late to
		 * suppress it. Otherwise it sets the flag and returns true, including when no load has
		 * been started. It only mutes the callbacks; the ImageLoader task itself keeps running.
		 */
		public boolean cancel() {
			if(status)
				return false;
			
			cancel = true;
			return true;
		}
	}
}
