package social.game.socialnetwork.App.http_helpers;

import android.os.Handler;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * Holds the handler that FileSync posts its listener calls to, and gives FileSync the shared
 * OkHttpClient. init runs on the main thread in App.initSync.
 */
public class HttpCommander {
    private static final int CONNECT_TIMEOUT_SEC = 15;
    private static final int READ_TIMEOUT_SEC = 60;

    public static Handler handelr;

    public static void init(Handler h) {
        handelr = h;
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS);
        client.setReadTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS);
        client.setWriteTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS);
        FileSync.init(client);
    }
}
