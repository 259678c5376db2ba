/*
 * Lets a test act as another user of the test server, over SignalR hubs. The register method opens
 * a temporary connection to the RegisterUser hub and sends a Base64 protobuf registration. It then
 * waits for the reply chunks, keyed by the operation id that the invoke returns, and builds a
 * Player from the user id and access token it parses out. The constructor opens a connection that
 * carries that token and creates proxies for the three hubs in HUBS. Each proxy's OnReciveChunk
 * handler fills the shared chunks and chunkCounts maps under the lock of chunks, and awaitChunks
 * waits on that lock. Pushes from events subscribed through listen all go to one queue, which
 * awaitPush drains.
 */
package social.game.socialnetwork;

import com.google.gson.JsonElement;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/**
 * Another person using the app: a client of the stand-in server that speaks its protocol (hub calls with
 * Base64 protobuf arguments, chunked replies, pushes), for the tests. The server scripts no players.
 */
public final class Player {

    /**
     * Hubs that get a proxy in the constructor; call and listen find hubs by these names, so any
     * other name has no proxy.
     */
    private static final String[] HUBS = {"UserProfile", "GameSearch", "Chat"};
    /**
     * Logger that discards every message; it is passed to each HubConnection this class opens.
     */
    private static final Logger QUIET = new Logger() {
        @Override
        public void log(String message, LogLevel level) {
        }
    };

    public final String userId;
    public final String token;
    public final String firstName;
    private final HubConnection connection;
    private final Map<String, HubProxy> proxies = new HashMap<>();
    /**
     * Chunks per operation id, kept in a TreeMap keyed by chunk index so they join in index order
     * whatever order they arrive in; guarded by synchronizing on this map.
     */
    private final Map<String, TreeMap<Integer, byte[]>> chunks = new HashMap<>();
    /**
     * Announced chunk count per operation id; written by the chunk handler and read by awaitChunks
     * under the lock of chunks.
     */
    private final Map<String, Integer> chunkCounts = new HashMap<>();
    /**
     * Every push of every event registered through listen, in arrival order, as a pair of event
     * name and arguments.
     */
    private final BlockingQueue<Object[]> pushes = new LinkedBlockingQueue<>();

    private Player(String userId, String token, String firstName) throws Exception {
        this.userId = userId;
        this.token = token;
        this.firstName = firstName;
        // The token goes into the authtoken header before start(), so the connection is opened
        // with it.
        connection = new HubConnection(AppConstants.getServerPath(), null, true, QUIET);
        connection.getHeaders().put("authtoken", token);
        for (String hub : HUBS) {
            proxies.put(hub, subscribed(connection.createHubProxy(hub), hub));
        }
        // The proxies and their chunk handlers are all in place before the connection starts;
        // get() blocks until it is open or throws if it fails.
        connection.start().get();
    }

    /** Registers a new account on the stand-in server (as the app's RegisterNewUser does) and connects it. */
    public static Player register(String firstName, int age, AllProtosRefList.UserGender gender,
                                  double latitude, double longitude) throws Exception {
        // An empty Facebook id also leaves the Facebook token empty.
        return register(firstName, age, gender, latitude, longitude, "");
    }

    /** The same, for an account that registered with its Facebook id (as the app does after a Facebook sign-in). */
    public static Player register(String firstName, int age, AllProtosRefList.UserGender gender,
                                  double latitude, double longitude, String facebookId) throws Exception {
        AppHost.ensureServer();
        HubConnection auth = new HubConnection(AppConstants.getServerPath(), null, true, QUIET);
        // A bare Player used only for its chunk maps and handler, because the registration reply
        // arrives by chunks before any real Player exists.
        Player collector = new Player();
        HubProxy hub = collector.subscribed(auth.createHubProxy("RegisterUser"), "RegisterUser");
        auth.start().get();
        byte[] dto = AllProtosRefList.UserRegisterDto.newBuilder()
                .setOsType(AllProtosRefList.OsType.Android).setFirstName(firstName).setLastName("")
                .setAge(age).setGender(gender).setLatitude(latitude).setLongitude(longitude)
                .setLanguageCode("en").setDeviceId("device-" + firstName).setFacebookId(facebookId)
                .setFacebookToken(facebookId.isEmpty() ? "" : "registered-" + facebookId).build().toByteArray();
        // The invoke returns only an operation id; the reply itself comes as OnReciveChunk pushes
        // tagged with that id.
        String op = hub.invoke(String.class, "RegisterNewUser", Base64.getEncoder().encodeToString(dto)).get();
        // Waits up to the ten-second limit of awaitChunks, then parses the joined bytes as the
        // registration result.
        AllProtosRefList.UserResultDto result = AllProtosRefList.UserResultDto.parseFrom(collector.awaitChunks(op));
        // The registration connection is closed; the new Player opens its own connection with the
        // token the server issued.
        auth.stop();
        return new Player(result.getUser().getUserId(), result.getUser().getAccessToken(), firstName);
    }

    /**
     * Used only as the chunk collector in register: it holds no identity and no connection.
     */
    private Player() {
        userId = null;
        token = null;
        firstName = null;
        connection = null;
    }

    /**
     * Adds the chunk handler to a proxy and returns the proxy. Arguments are read by position: 0
     * is the Base64 data, 1 the chunk index, 2 the chunk count and 3 the operation id.
     */
    private HubProxy subscribed(HubProxy proxy, final String hub) {
        proxy.subscribe("OnReciveChunk").addReceivedHandler(new Action<JsonElement[]>() {
            @Override
            public void run(JsonElement[] args) {
                synchronized (chunks) {
                    String op = args[3].getAsString();
                    // The map entry is created before the count is stored, so awaitChunks never
                    // finds a count without a map.
                    if (!chunks.containsKey(op)) {
                        chunks.put(op, new TreeMap<Integer, byte[]>());
                    }
                    // The count is stored even when it is zero, so a reply with no chunks ends
                    // awaitChunks at once with an empty array (size 0 < 0 is false).
                    chunkCounts.put(op, args[2].getAsInt());
                    if (args[2].getAsInt() > 0) {
                        // A repeated index replaces the earlier piece rather than counting twice.
                        // The MIME decoder accepts line breaks in the Base64 text.
                        chunks.get(op).put(args[1].getAsInt(), Base64.getMimeDecoder().decode(args[0].getAsString()));
                    }
                    // Wakes awaitChunks, which waits on this same map.
                    chunks.notifyAll();
                }
            }
        });
        return proxy;
    }

    /** Subscribes to a push of a hub; the arguments of each push arrive in {@link #awaitPush}. */
    public Player listen(String hub, final String event) {
        proxies.get(hub).subscribe(event).addReceivedHandler(new Action<JsonElement[]>() {
            @Override
            public void run(JsonElement[] args) {
                // All listened events share this one queue, and each entry is tagged with its
                // event name so awaitPush can filter.
                pushes.add(new Object[]{event, args});
            }
        });
        return this;
    }

    /** Waits for the next push of that name (others received meanwhile are dropped). */
    public JsonElement[] awaitPush(String event, long timeoutMs) throws InterruptedException {
        // Pushes with other names are polled off the queue and discarded while waiting, so a later
        // awaitPush for them will not see them.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // The wait is at least 1 ms, so poll never gets a zero or negative timeout when the
            // deadline is reached between the loop check and this line.
            Object[] push = pushes.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (push != null && push[0].equals(event)) {
                return (JsonElement[]) push[1];
            }
        }
        // Reached only when the deadline passes with no push of that name.
        throw new AssertionError("no push " + event + " for " + firstName);
    }

    /** Invokes a hub method and returns its reply. Protobuf arguments go as Base64 text. */
    public String call(String hub, String method, Object... args) throws Exception {
        // Each protobuf message is sent as the Base64 text of its bytes; other arguments are
        // passed on unchanged for the hub client to serialize.
        List<Object> wire = new ArrayList<>();
        for (Object arg : args) {
            wire.add(arg instanceof com.google.protobuf.MessageLite
                    ? Base64.getEncoder().encodeToString(((com.google.protobuf.MessageLite) arg).toByteArray()) : arg);
        }
        // Blocks until the hub answers, and returns the answer as a String.
        return proxies.get(hub).invoke(String.class, method, wire.toArray()).get();
    }

    /** Invokes a hub method that answers by chunks and returns the reassembled bytes. */
    public byte[] callChunked(String hub, String method, Object... args) throws Exception {
        // The reply of the plain call is the operation id that the chunks carry.
        return awaitChunks(call(hub, method, args));
    }

    /**
     * A fixed ten-second limit, counted from entry.
     */
    private byte[] awaitChunks(String op) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (chunks) {
            // Loops until a count is known for op and that many distinct indices have arrived.
            // Each wait lasts at most 100 ms, so the deadline is checked even when no notification
            // comes.
            while (!chunkCounts.containsKey(op) || chunks.get(op).size() < chunkCounts.get(op)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no chunks for " + op);
                }
                chunks.wait(100);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // TreeMap values come in ascending index order; for example, indices arriving as 2, 0,
            // 1 are written as 0, 1, 2. The entry is removed from chunks as it is read.
            for (byte[] piece : chunks.remove(op).values()) {
                out.write(piece, 0, piece.length);
            }
            return out.toByteArray();
        }
    }

    public void leave() {
        connection.stop();
    }
}
