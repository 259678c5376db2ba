/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** One client connection: the hubs it named when it connected, its token and its outbox of pushes. */
final class Connection {
    private static final Gson GSON = new Gson();

    final String id;
    /** The authtoken header it connected with, or null. */
    final String token;
    private final Set<String> hubs;
    private final LinkedBlockingQueue<JsonObject> outbox = new LinkedBlockingQueue<>();
    volatile long lastSeen = System.currentTimeMillis();
    volatile int polling;
    volatile boolean closed;

    Connection(String id, String token, Set<String> hubs) {
        this.id = id;
        this.token = token;
        this.hubs = hubs;
    }

    boolean hasHub(String hub) {
        return hubs.contains(hub.toLowerCase(Locale.US));
    }

    /** Queues an event for this connection's proxy of the hub; a hub it did not name gets nothing. */
    void push(String hub, String event, Object... args) {
        if (closed || !hasHub(hub)) {
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("H", hub);
        message.addProperty("M", event);
        JsonArray jsonArgs = new JsonArray();
        for (Object arg : args) {
            jsonArgs.add(GSON.toJsonTree(arg));
        }
        message.add("A", jsonArgs);
        outbox.add(message);
        StandInServer.log(id + " <- push " + hub + "." + event);
    }

    /** Waits up to waitMs for the first queued event, then takes all that are queued. */
    JsonArray poll(long waitMs) throws InterruptedException {
        JsonArray messages = new JsonArray();
        JsonObject first = outbox.poll(waitMs, TimeUnit.MILLISECONDS);
        if (first != null && !closed) {
            messages.add(first);
            JsonObject next;
            while ((next = outbox.poll()) != null) {
                messages.add(next);
            }
        }
        return messages;
    }

    void close() {
        closed = true;
        outbox.add(new JsonObject());
    }
}
