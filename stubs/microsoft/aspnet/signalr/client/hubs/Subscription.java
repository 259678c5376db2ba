/*
 * Stand-in for the SignalR Java client, written for this project (the real client is not served).
 * It carries hub invocations and server pushes over plain HTTPS requests with a long poll to the
 * stand-in server in stubs/standin/server.
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;

/** The handlers of one event of one hub proxy; they accumulate until the subscription is removed. */
public class Subscription {
    private final List<Action<JsonElement[]>> handlers = new CopyOnWriteArrayList<>();
    private final String eventName;
    private final Logger logger;

    Subscription(String eventName, Logger logger) {
        this.eventName = eventName;
        this.logger = logger;
    }

    public void addReceivedHandler(Action<JsonElement[]> handler) {
        handlers.add(handler);
    }

    /** Runs on the connection's receive thread; a failing handler is logged and the others still run. */
    void onReceived(JsonElement[] args) {
        for (Action<JsonElement[]> handler : handlers) {
            try {
                handler.run(args);
            } catch (Exception e) {
                if (logger != null) {
                    logger.log("Handler of " + eventName + " failed: " + e, LogLevel.Critical);
                }
            }
        }
    }
}
