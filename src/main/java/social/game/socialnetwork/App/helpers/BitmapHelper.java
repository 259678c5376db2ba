package social.game.socialnetwork.App.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.AppConstants;

/**
 * Bitmap decoding, conversion and saving.
 */
public class BitmapHelper {
    private static final String TAG = "BitmapHelper";
    private static final int JPEG_QUALITY = 90;
    private static int fileCounter = 0;

    public interface OnFileSavedListener {
        void onComplete(File file);
    }

    /**
     * Draws the container (the photo with the placed effect) into a bitmap on the main thread when
     * created, then writes it in the background. With toGallery the file goes to the public
     * pictures folder, otherwise to the app's private files.
     */
    public static class SaveCropImageViewBitmapAsyncTask extends AsyncTask<Void, Void, File> {
        private final Bitmap bitmap;
        private final OnFileSavedListener listener;
        private final boolean toGallery;

        public SaveCropImageViewBitmapAsyncTask(View container, OnFileSavedListener listener, boolean toGallery) {
            this.bitmap = viewToBitmap(container);
            this.listener = listener;
            this.toGallery = toGallery;
        }

        @Override
        protected File doInBackground(Void... params) {
            return writeBitmap(bitmap, toGallery ? getGalleryDir() : getPrivateDir());
        }

        @Override
        protected void onPostExecute(File file) {
            listener.onComplete(file);
        }
    }

    /**
     * Writes the bitmap to the public pictures folder in the background; the caller media-scans
     * the result.
     */
    public static class DrawableToFileTask extends AsyncTask<Void, Void, File> {
        private final Bitmap bitmap;
        private final OnFileSavedListener listener;

        public DrawableToFileTask(Bitmap bitmap, OnFileSavedListener listener) {
            this.bitmap = bitmap;
            this.listener = listener;
        }

        @Override
        protected File doInBackground(Void... params) {
            return writeBitmap(bitmap, getGalleryDir());
        }

        @Override
        protected void onPostExecute(File file) {
            listener.onComplete(file);
        }
    }

    private static Bitmap viewToBitmap(View v) {
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static File getPrivateDir() {
        return App.getContext().getFilesDir();
    }

    private static File getGalleryDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                AppConstants.APP_FOLDER_IMAGES);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "no pictures folder, saving privately: " + dir);
            return getPrivateDir();
        }
        return dir;
    }

    private static synchronized String newFileName() {
        fileCounter++;
        return "IMG_" + System.currentTimeMillis() + "_" + fileCounter + ".jpg";
    }

    private static File writeBitmap(Bitmap bitmap, File dir) {
        File file = new File(dir, newFileName());
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.flush();
        } catch (IOException e) {
            App.printException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    App.printException(e);
                }
            }
        }
        return file;
    }

    /**
     * Saves the bitmap as a JPEG in the app's private files and returns the file.
     */
    public static File bitmapToFile(Bitmap bitmap) {
        return writeBitmap(bitmap, getPrivateDir());
    }

    /**
     * A mutable ARGB_8888 copy that a Canvas can draw on.
     */
    public static Bitmap createCopyBtm(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * The largest power of two that keeps both sides at least the requested size. For example,
     * 4000x3000 with 1000x1000 requested gives 2 (2000x1500).
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromFilename(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Renders any drawable at its intrinsic size (1x1 when it has none); null gives null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Rect oldBounds = new Rect(drawable.getBounds());
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(oldBounds);
        return bitmap;
    }

    /**
     * The empty margin on each side (x left and right, y top and bottom) when the bitmap is drawn
     * FIT_CENTER in the view. A 1000x500 bitmap in a 1080x1920 view is drawn 1080x540, so (0, 690).
     */
    public static Point getBitmapPadding(ImageView iv, Bitmap bitmap) {
        Point p = new Point(0, 0);
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return p;
        }
        int viewW = iv.getWidth() - iv.getPaddingLeft() - iv.getPaddingRight();
        int viewH = iv.getHeight() - iv.getPaddingTop() - iv.getPaddingBottom();
        float scale = Math.min((float) viewW / bitmap.getWidth(), (float) viewH / bitmap.getHeight());
        p.x = Math.round((viewW - bitmap.getWidth() * scale) / 2f);
        p.y = Math.round((viewH - bitmap.getHeight() * scale) / 2f);
        return p;
    }

    /**
     * A copy with its corners rounded by a quarter of the shorter side.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 4f;
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
