/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

/** Hub "Chat": its methods are added here, one switch case each. */
final class ChatHub extends Hub {
    @Override
    Object call(Call call) throws HubError {
        switch (call.method) {
            default:
                throw unknownMethod(call);
        }
    }
}
