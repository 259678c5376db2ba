/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

/**
 * One hub: call() dispatches by method name (one switch case per hub method) and returns the reply
 * (a String, or null for none). A HubError becomes the client's ExecutionException with its message.
 */
abstract class Hub {
    abstract Object call(Call call) throws HubError;

    static final class HubError extends Exception {
        HubError(String message) {
            super(message);
        }
    }

    static HubError unknownMethod(Call call) {
        return new HubError("'" + call.method + "' method could not be resolved on hub '" + call.hub + "'");
    }
}
