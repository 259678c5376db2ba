package social.game.socialnetwork.App.http_helpers;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import social.game.socialnetwork.App.App;

/**
 * Plain HTTP(S) GET requests.
 */
public class HttpHelper {
    private static final String TAG = "HttpHelper";
    private static final int TIMEOUT_MS = 15000;

    /**
     * Blocks until the whole body is read and returns it, or null when the request failed or the
     * server answered with an error status.
     */
    public static String get(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                Log.e(TAG, "GET " + url + " answered " + code);
                return null;
            }
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "GET " + url + " failed: " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    App.printException(e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Fire and forget: the request runs on its own thread and the answer is dropped.
     */
    public static void getAsync(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                get(url);
            }
        }, TAG).start();
    }
}
