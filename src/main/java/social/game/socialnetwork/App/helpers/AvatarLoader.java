package social.game.socialnetwork.App.helpers;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;

/**
 * Loads user photos through the image loader: the small avatar (avatarPhotoUrl) into lists and
 * chat rows, the large photo (profilePhotoUrl) into profile screens. A user without a photo, or
 * a failed load, shows the placeholder for the user's gender.
 */
public class AvatarLoader {

    /**
     * Appended to an http profilePhotoUrl for the large photo. MyFutureIdolCacheManager builds the
     * same URL to prefetch it, so both must use getProfileUrl's rule.
     */
    public static final String PROFILE_SUFFIX = "?size=profile";

    private static final Map<Integer, DisplayImageOptions> avatarOptions = new HashMap<Integer, DisplayImageOptions>();

    public interface OnLoaded {
        void onLoaded(Bitmap loadedImage);

        void onFailed();
    }

    public static int getProperPlaceholder(User u) {
        if (u != null && u.gender == User.Gender.FEMALE) {
            return R.drawable.fan_woman_1;
        }
        return R.drawable.fan_man_1;
    }

    public static int getProperProfilePlaceholder(User u) {
        return getProperPlaceholder(u);
    }

    private static DisplayImageOptions getAvatarOptions(int placeholder) {
        DisplayImageOptions options = avatarOptions.get(placeholder);
        if (options == null) {
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(placeholder)
                    .showImageForEmptyUri(placeholder)
                    .showImageOnFail(placeholder)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();
            avatarOptions.put(placeholder, options);
        }
        return options;
    }

    private static String getProfileUrl(User u) {
        if (u == null) {
            return null;
        }
        String url = u.profilePhotoUrl;
        if (url != null && url.length() >= 5 && url.startsWith("http")) {
            url += PROFILE_SUFFIX;
        }
        return url;
    }

    private static boolean isEmpty(String url) {
        return url == null || url.length() == 0;
    }

    /**
     * The user may be null (a message without a receiver); the placeholder shows then.
     */
    public static void display(ImageView iv, User user) {
        int placeholder = getProperPlaceholder(user);
        String url = user == null ? null : user.avatarPhotoUrl;
        if (isEmpty(url)) {
            ImageLoader.getInstance().cancelDisplayTask(iv);
            iv.setImageResource(placeholder);
            return;
        }
        ImageLoader.getInstance().displayImage(url, iv, getAvatarOptions(placeholder));
    }

    /**
     * Grid cells: the same small avatar, cropped by the cell's own scale type.
     */
    public static void displaySquare(ImageView iv, User user) {
        display(iv, user);
    }

    /**
     * The large photo under the URL the game search prefetched into the disk cache.
     */
    public static void loadGSProfile(ImageView iv, User user) {
        int placeholder = getProperProfilePlaceholder(user);
        String url = getProfileUrl(user);
        if (isEmpty(url)) {
            ImageLoader.getInstance().cancelDisplayTask(iv);
            iv.setImageResource(placeholder);
            return;
        }
        ImageLoader.getInstance().displayImage(url, iv, getAvatarOptions(placeholder));
    }

    public static void loadProfile(User u, ImageView image, ImageView placeholder, ImageView loading) {
        loadProfile(u, image, placeholder, loading, null);
    }

    /**
     * Shows loading while the large photo loads and placeholder when there is none or the load
     * fails. A user without a photo is reported as a completed load with a null bitmap.
     */
    public static void loadProfile(User u, final ImageView image, final ImageView placeholder,
                                   final ImageView loading, final ImageLoadingListener l) {
        // A placeholder the layout already draws (an add-photo icon) is kept.
        if (placeholder.getDrawable() == null) {
            placeholder.setImageResource(getProperProfilePlaceholder(u));
        }
        if (ImageLoaderHelper.getImageLoadingDrawable() != null) {
            loading.setImageDrawable(ImageLoaderHelper.getImageLoadingDrawable());
        }
        String url = getProfileUrl(u);
        if (isEmpty(url)) {
            ImageLoader.getInstance().cancelDisplayTask(image);
            image.setImageDrawable(null);
            loading.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);
            if (l != null) {
                l.onLoadingComplete(url, image, null);
            }
            return;
        }
        loading.setVisibility(View.VISIBLE);
        placeholder.setVisibility(View.GONE);
        ImageLoader.getInstance().displayImage(url, image, ImageLoaderHelper.getProfileOptions(),
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        if (l != null) {
                            l.onLoadingStarted(imageUri, view);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        loading.setVisibility(View.GONE);
                        placeholder.setVisibility(View.VISIBLE);
                        if (l != null) {
                            l.onLoadingFailed(imageUri, view, failReason);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        loading.setVisibility(View.GONE);
                        placeholder.setVisibility(loadedImage == null ? View.VISIBLE : View.GONE);
                        if (l != null) {
                            l.onLoadingComplete(imageUri, view, loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        loading.setVisibility(View.GONE);
                        if (l != null) {
                            l.onLoadingCancelled(imageUri, view);
                        }
                    }
                });
    }

    /**
     * Loads the large photo as a bitmap. A user without a photo gets onLoaded(null).
     */
    public static void getProfileImage(User u, final OnLoaded l) {
        String url = getProfileUrl(u);
        if (isEmpty(url)) {
            l.onLoaded(null);
            return;
        }
        ImageLoader.getInstance().loadImage(url, ImageLoaderHelper.getProfileOptions(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                l.onFailed();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                l.onLoaded(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                l.onFailed();
            }
        });
    }
}
