/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Who is online: a user with an open connection to the Chat hub. Every CHECK_MS it compares with
 * the last look and tells the change to the user's conversation partners (Chat UserOnline and
 * UserOffline with the conversation id); a user who went offline also leaves the game search.
 */
final class Presence {
    private static final long CHECK_MS = 300;

    private final State state;
    private Set<String> online = new HashSet<>();

    Presence(State state) {
        this.state = state;
        Timer timer = new Timer("stand-in presence", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                check();
            }
        }, CHECK_MS, CHECK_MS);
    }

    synchronized boolean isOnline(String userId) {
        return online.contains(userId);
    }

    private void check() {
        Set<String> now = new HashSet<>();
        for (Connection connection : state.connections.values()) {
            UserRecord user = state.userByToken(connection.token);
            if (!connection.closed && user != null && connection.hasHub(Conversations.HUB)) {
                now.add(user.id);
            }
        }
        Set<String> before;
        synchronized (this) {
            before = online;
            online = now;
        }
        for (String userId : now) {
            if (!before.contains(userId)) {
                tellPeers(userId, "UserOnline");
            }
        }
        for (String userId : before) {
            if (!now.contains(userId)) {
                tellPeers(userId, "UserOffline");
                state.games.leaveSearch(userId);
            }
        }
    }

    private void tellPeers(String userId, String event) {
        StandInServer.log(userId + " " + event);
        for (Map.Entry<String, List<String>> conversation : state.conversations.peersOf(userId).entrySet()) {
            for (String peerId : conversation.getValue()) {
                state.pushToUser(peerId, Conversations.HUB, event, conversation.getKey(), userId);
            }
        }
    }
}
