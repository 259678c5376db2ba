/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The hub transport under /signalr/ as the stand-in client speaks it (all bodies JSON):
 * POST connect {hubs, os} -> {id}, Welcome(serverTime) pushed at once on RegisterUser and UserProfile;
 * POST send?id= {H, M, A} -> {R} or {E}; GET poll?id= -> [{H, M, A}...], held until something is
 * queued or POLL_WAIT_MS pass; POST abort?id=. An unknown or closed connection id answers 404.
 * A connection naming any hub but RegisterUser must carry a known authtoken (else 401).
 */
final class SignalRHandler {
    private static final long POLL_WAIT_MS = 25000;
    private static final String AUTH_HUB = "registeruser";

    private final State state;
    private final Map<String, Hub> hubs;

    SignalRHandler(State state, Map<String, Hub> hubs) {
        this.state = state;
        this.hubs = hubs;
    }

    void handle(HttpExchange exchange, String action) throws IOException {
        if (action.equals("connect")) {
            connect(exchange);
            return;
        }
        Connection connection = state.connections.get(String.valueOf(StandInServer.query(exchange).get("id")));
        if (connection == null || connection.closed) {
            StandInServer.reply(exchange, 404, "application/json", "{}");
            return;
        }
        connection.lastSeen = System.currentTimeMillis();
        switch (action) {
            case "send":
                send(exchange, connection);
                break;
            case "poll":
                poll(exchange, connection);
                break;
            case "abort":
                state.removeConnection(connection);
                StandInServer.log(connection.id + " closed by the client");
                StandInServer.reply(exchange, 200, "application/json", "{}");
                break;
            default:
                StandInServer.reply(exchange, 404, "application/json", "{}");
        }
    }

    private void connect(HttpExchange exchange) throws IOException {
        JsonObject body = readJson(exchange);
        Set<String> names = new HashSet<>();
        for (JsonElement hub : body.getAsJsonArray("hubs")) {
            names.add(hub.getAsString().toLowerCase(Locale.US));
        }
        String token = exchange.getRequestHeaders().getFirst("authtoken");
        UserRecord user = state.userByToken(token);
        Set<String> needToken = new HashSet<>(names);
        needToken.remove(AUTH_HUB);
        if (user == null && !needToken.isEmpty()) {
            StandInServer.log("connect refused: hubs " + names + " need a known authtoken");
            StandInServer.reply(exchange, 401, "application/json", "{}");
            return;
        }
        Connection connection = new Connection(state.newId("c"), token, names);
        state.connections.put(connection.id, connection);
        StandInServer.log(connection.id + " connected: hubs " + names + ", user " + (user == null ? "-" : user.id));
        JsonObject reply = new JsonObject();
        reply.addProperty("id", connection.id);
        StandInServer.reply(exchange, 200, "application/json", reply.toString());
        long serverTime = System.currentTimeMillis() / 1000;
        connection.push("RegisterUser", "Welcome", serverTime);
        connection.push("UserProfile", "Welcome", serverTime);
    }

    private void send(HttpExchange exchange, Connection connection) throws IOException {
        JsonObject message = readJson(exchange);
        String hubName = message.get("H").getAsString();
        String method = message.get("M").getAsString();
        JsonArray args = message.getAsJsonArray("A");
        Hub hub = hubs.get(hubName.toLowerCase(Locale.US));
        JsonObject reply = new JsonObject();
        try {
            if (hub == null || !connection.hasHub(hubName)) {
                throw new Hub.HubError("'" + hubName + "' Hub could not be resolved.");
            }
            Object result = hub.call(new Call(state, connection, hubName, method, args));
            reply.add("R", result == null ? JsonNull.INSTANCE : StandInServer.GSON.toJsonTree(result));
        } catch (Hub.HubError e) {
            reply.addProperty("E", e.getMessage());
        } catch (RuntimeException e) {
            reply.addProperty("E", "Server error in " + method + ": " + e);
        }
        StandInServer.log(connection.id + " " + hubName + "." + method + abbreviate(args.toString()) + " -> " + abbreviate(reply.toString()));
        StandInServer.reply(exchange, 200, "application/json", reply.toString());
    }

    private void poll(HttpExchange exchange, Connection connection) throws IOException {
        JsonArray messages;
        connection.polling++;
        try {
            messages = connection.poll(POLL_WAIT_MS);
        } catch (InterruptedException e) {
            messages = new JsonArray();
        } finally {
            connection.polling--;
            connection.lastSeen = System.currentTimeMillis();
        }
        if (connection.closed) {
            StandInServer.reply(exchange, 404, "application/json", "[]");
            return;
        }
        StandInServer.reply(exchange, 200, "application/json", messages.toString());
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String abbreviate(String text) {
        return text.length() > 160 ? text.substring(0, 157) + "..." : text;
    }
}
