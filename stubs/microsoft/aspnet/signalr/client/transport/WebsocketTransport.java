/*
 * Stand-in for the SignalR Java client, written for this project (the real client is not served).
 * It carries hub invocations and server pushes over plain HTTPS requests with a long poll to the
 * stand-in server in stubs/standin/server.
 */
package microsoft.aspnet.signalr.client.transport;

import java.io.File;

/**
 * Only the keystore setting the app makes. The file is kept, not read: the stand-in's certificate
 * is verified by the JVM trust store (-Djavax.net.ssl.trustStore).
 */
public class WebsocketTransport {
    private static File keystore;

    public static void setKeystore(File bksKeystore) {
        keystore = bksKeystore;
    }

    public static File getKeystore() {
        return keystore;
    }
}
