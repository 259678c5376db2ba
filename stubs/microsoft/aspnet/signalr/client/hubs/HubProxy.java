/*
 * Stand-in for the SignalR Java client, written for this project (the real client is not served).
 * It carries hub invocations and server pushes over plain HTTPS requests with a long poll to the
 * stand-in server in stubs/standin/server.
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonElement;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import microsoft.aspnet.signalr.client.SignalRFuture;

/** One hub on one connection: calls its methods and receives its events (names ignore case). */
public class HubProxy {
    private final HubConnection connection;
    private final String hubName;
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    HubProxy(HubConnection connection, String hubName) {
        this.connection = connection;
        this.hubName = hubName;
    }

    public synchronized Subscription subscribe(String eventName) {
        String key = eventName.toLowerCase(Locale.US);
        Subscription subscription = subscriptions.get(key);
        if (subscription == null) {
            subscription = new Subscription(eventName, connection.getLogger());
            subscriptions.put(key, subscription);
        }
        return subscription;
    }

    public void removeSubscription(String eventName) {
        subscriptions.remove(eventName.toLowerCase(Locale.US));
    }

    public <E> SignalRFuture<E> invoke(Class<E> resultClass, String method, Object... args) {
        return connection.send(resultClass, hubName, method, args);
    }

    String getHubName() {
        return hubName;
    }

    void onEvent(String eventName, JsonElement[] args) {
        Subscription subscription = subscriptions.get(eventName.toLowerCase(Locale.US));
        if (subscription != null) {
            subscription.onReceived(args);
        }
    }
}
