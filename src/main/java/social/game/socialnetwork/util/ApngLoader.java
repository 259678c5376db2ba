/*
 * Decodes an animated PNG on a background thread and shows it in an ImageView on the UI thread.
 * The stream comes either from preloaded effect data or from a file path, and PngAndroid turns it
 * into a Drawable. Open and decode errors are only logged and leave the drawable null. The
 * listener gets onStarted before the work and onFinished at the end, with true only when a
 * drawable was set and cancelTask was not called.
 */
package social.game.socialnetwork.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.ellerton.japng.android.api.PngAndroid;
import net.ellerton.japng.error.PngException;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.model.effect.Effect;

public class ApngLoader
        extends AsyncTask<Void, Void, Void> {

    private ImageView iv;
    /**
     * Written on the background thread and read in onPostExecute on the UI thread.
     */
    private volatile Drawable drawable;
    private String effectPath;

    private boolean startAnim;
    private boolean isPreloaded;

    private Context context;

    private OnApngListener listener;

    private boolean isCancelled = false;

    public ApngLoader(ImageView iv, String effectPath,
                      boolean isPreloaded, boolean startAnim, OnApngListener listener) {
        this.iv = iv;
        this.isPreloaded = isPreloaded;
        this.effectPath = effectPath;
        this.listener = listener;
        this.startAnim = startAnim;
        // The context is taken from the view here and later passed to the decoder.
        context = iv.getContext();
    }

    public ApngLoader(ImageView iv, String effectPath,
                      boolean isPreloaded, OnApngListener listener) {
        // Starts the animation by default.
        this(iv, effectPath, isPreloaded, true, listener);
    }

    public void cancelTask() {
        super.cancel(true);
        // onPostExecute also checks this flag and then reports failure.
        isCancelled = true;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) listener.onStarted();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (effectPath == null || effectPath.length() == 0) super.cancel(true);
        InputStream in_s = null;
        try {
            if (isPreloaded) {
                in_s = Effect.getPreloadedEffectInputStream(effectPath);
            } else {
                in_s = new FileInputStream(effectPath);
            }
            drawable = PngAndroid.readDrawable(context, in_s);
        } catch (FileNotFoundException e) {
            App.printException(e);
        } catch (PngException e) {
            App.printException(e);
        } finally {
            // The stream is closed whether decoding succeeded or not; a close failure is only
            // logged.
            if (in_s != null) {
                try {
                    in_s.close();
                } catch (IOException e) {
                    App.printException(e);
                }
            }
        }

        return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        if (listener != null) listener.onFinished(false);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The drawable stays null when the stream could not be opened or decoding threw, and that
        // is reported the same way as a cancel.
        if (isCancelled || drawable == null) onCancelled(aVoid);
        else {
            iv.setImageDrawable(drawable);
            if (startAnim && drawable instanceof AnimationDrawable)
                ((AnimationDrawable) drawable).start();
            if (listener != null) listener.onFinished(true);
        }
    }

    public interface OnApngListener {
        void onStarted();

        void onFinished(boolean ok);
    }

}
