/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Everything the server knows, in memory: users, connections, files, reports. */
final class State {
    /** A connection that has not polled for this long is dropped, as a client that went away. */
    private static final long STALE_MS = 60000;

    final Map<String, UserRecord> usersById = new ConcurrentHashMap<>();
    final Map<String, UserRecord> usersByToken = new ConcurrentHashMap<>();
    final Map<String, UserRecord> usersByFacebookId = new ConcurrentHashMap<>();
    /** Facebook access token -> Facebook id, learned when a user registers with both. */
    final Map<String, String> facebookIdsByToken = new ConcurrentHashMap<>();
    final Map<String, Connection> connections = new ConcurrentHashMap<>();
    final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    /** Device id -> the last SetDeviceParams arguments (intIp, extIp, latitude, longitude). */
    final Map<String, Object[]> deviceParams = new ConcurrentHashMap<>();
    /** "deviceId activityName" lines, from the usage report GET and the AndroidActivityChanged hub call. */
    final List<String> activityReports = new ArrayList<>();
    final Cities cities;
    private final AtomicLong counter = new AtomicLong();
    /** The game search and games, the chat conversations, and who is online (GameSearch and Chat hubs). */
    final Games games = new Games(this);
    final Conversations conversations = new Conversations(this);
    final Presence presence = new Presence(this);

    State(Cities cities) {
        this.cities = cities;
    }

    static final class StoredFile {
        final byte[] bytes;
        final String contentType;
        final String ownerId;

        StoredFile(byte[] bytes, String contentType, String ownerId) {
            this.bytes = bytes;
            this.contentType = contentType;
            this.ownerId = ownerId;
        }
    }

    /** A new id such as "u12": the prefix tells what it names, the number is unique in this run. */
    String newId(String prefix) {
        return prefix + counter.incrementAndGet();
    }

    UserRecord addUser() {
        UserRecord user = new UserRecord(newId("u"), UUID.randomUUID().toString().replace("-", ""));
        usersById.put(user.id, user);
        usersByToken.put(user.token, user);
        return user;
    }

    UserRecord userByToken(String token) {
        return token == null ? null : usersByToken.get(token);
    }

    void linkFacebook(UserRecord user, String facebookId, String facebookToken) {
        user.facebookId = facebookId;
        if (facebookId.length() > 0) {
            usersByFacebookId.put(facebookId, user);
            if (facebookToken.length() > 0) {
                facebookIdsByToken.put(facebookToken, facebookId);
            }
        }
    }

    void recordActivity(String deviceId, String activityName) {
        synchronized (activityReports) {
            activityReports.add(deviceId + " " + activityName);
        }
    }

    /** The open connections of a user (those that connected with the user's token). */
    List<Connection> connectionsOf(String userId) {
        List<Connection> result = new ArrayList<>();
        for (Connection connection : connections.values()) {
            UserRecord user = userByToken(connection.token);
            if (!connection.closed && user != null && user.id.equals(userId)) {
                result.add(connection);
            }
        }
        return result;
    }

    /** Sends an event to every connection of the user whose proxies include the hub. */
    void pushToUser(String userId, String hub, String event, Object... args) {
        for (Connection connection : connectionsOf(userId)) {
            connection.push(hub, event, args);
        }
    }

    void removeConnection(Connection connection) {
        connections.remove(connection.id);
        connection.close();
    }

    void dropStaleConnections() {
        long now = System.currentTimeMillis();
        for (Connection connection : connections.values()) {
            if (connection.polling == 0 && now - connection.lastSeen > STALE_MS) {
                StandInServer.log(connection.id + " dropped: no poll for " + (now - connection.lastSeen) + " ms");
                removeConnection(connection);
            }
        }
    }
}
