/*
 * Adapts SignalR client logging to Android Log, writing each message under the tag given at
 * construction, with Critical as error, Verbose as verbose and Information as info.
 */
package social.game.socialnetwork.util.loggers;

import android.util.Log;

import microsoft.aspnet.signalr.client.LogLevel;

public class Logger implements microsoft.aspnet.signalr.client.Logger {

    public static final String AUTH_CONNECTION_LOGGER = "AuthconnLogger";
    public static final String CONNECTION_LOGGER = "ConnLogger";

    private String tag;
    /**
     * Static, so clearing it silences every instance at once.
     */
    public static boolean logOutConnectionInfo = true;

    public Logger(String tag) {
        this.tag = tag;
    }

    @Override
    public void log(String s, LogLevel logLevel) {
        if (logOutConnectionInfo) {
            // Levels other than these three are dropped.
            switch (logLevel) {
                case Critical: {
                    Log.e(tag, s);
                    break;
                }
                case Verbose: {
                    Log.v(tag, s);
                    break;
                }
                case Information: {
                    Log.i(tag, s);
                    break;
                }
            }
        }
    }
}
