/*
 * Stand-in for the SignalR Java client, written for this project (the real client is not served).
 * It carries hub invocations and server pushes over plain HTTPS requests with a long poll to the
 * stand-in server in stubs/standin/server.
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.InvalidStateException;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.StateChangedCallback;

/**
 * A connection to the hubs under <url>/signalr/. Requests (all JSON, carrying the headers):
 * POST connect {hubs, os} -> {id}; POST send?id= {H, M, A} -> {R} or {E}; GET poll?id= -> [{H, M, A}]
 * (held open by the server until something is pushed); POST abort?id=. Results and pushes are
 * delivered on this connection's own threads, never on the caller's.
 */
public class HubConnection {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int POLL_READ_TIMEOUT_MS = 60000;
    private static final Gson GSON = new Gson();

    private final String url;
    private final Logger logger;
    private final Map<String, String> headers = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final Map<String, HubProxy> proxies = Collections.synchronizedMap(new HashMap<String, HubProxy>());
    private final ExecutorService requests = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SignalR-request");
            t.setDaemon(true);
            return t;
        }
    });

    private ConnectionState state = ConnectionState.Disconnected;
    private String connectionId;
    /** Goes up on every start, stop and loss, so a late answer of an older run is dropped. */
    private int generation;
    private volatile ErrorCallback errorCallback;
    private volatile StateChangedCallback stateChangedCallback;

    /**
     * The queryString argument is ignored in this stub, so it never reaches any request, unlike
     * the SignalR Java client, which adds it to the URL of each request it makes.
     */
    public HubConnection(String url, String queryString, boolean useDefaultUrl, Logger logger) {
        String base = url.endsWith("/") ? url : url + "/";
        this.url = useDefaultUrl ? base + "signalr/" : base;
        this.logger = logger;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public synchronized ConnectionState getState() {
        return state;
    }

    public HubProxy createHubProxy(String hubName) {
        synchronized (this) {
            if (state != ConnectionState.Disconnected) {
                throw new InvalidStateException(state);
            }
        }
        String key = hubName.toLowerCase(Locale.US);
        synchronized (proxies) {
            HubProxy proxy = proxies.get(key);
            if (proxy == null) {
                proxy = new HubProxy(this, hubName);
                proxies.put(key, proxy);
            }
            return proxy;
        }
    }

    public void error(ErrorCallback callback) {
        errorCallback = callback;
    }

    public void stateChanged(StateChangedCallback callback) {
        stateChangedCallback = callback;
    }

    /** Completes when the server has accepted the connection, or fails with the transport's error. */
    public SignalRFuture<Void> start() {
        final SignalRFuture<Void> future = new SignalRFuture<>();
        final int run;
        synchronized (this) {
            if (state != ConnectionState.Disconnected) {
                future.setResult(null);
                return future;
            }
            run = ++generation;
        }
        setState(run, ConnectionState.Connecting);
        requests.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject body = new JsonObject();
                JsonArray hubs = new JsonArray();
                synchronized (proxies) {
                    for (HubProxy proxy : proxies.values()) {
                        hubs.add(proxy.getHubName());
                    }
                }
                body.add("hubs", hubs);
                body.addProperty("os", Platform.getOSName());
                try {
                    String id = request("POST", "connect", body, READ_TIMEOUT_MS).getAsJsonObject().get("id").getAsString();
                    synchronized (HubConnection.this) {
                        if (run != generation) {
                            abort(id);
                            future.triggerError(new IOException("The connection was stopped while starting"));
                            return;
                        }
                        connectionId = id;
                    }
                    log("Connected to " + url + " as " + id, LogLevel.Information);
                    setState(run, ConnectionState.Connected);
                    startPolling(run, id);
                    future.setResult(null);
                } catch (IOException | RuntimeException e) {
                    lost(run, e);
                    future.triggerError(e);
                }
            }
        });
        return future;
    }

    public void stop() {
        String id;
        int run;
        synchronized (this) {
            if (state == ConnectionState.Disconnected) {
                return;
            }
            id = connectionId;
            connectionId = null;
            run = ++generation;
        }
        log("Stopping " + url, LogLevel.Information);
        setState(run, ConnectionState.Disconnected);
        if (id != null) {
            abort(id);
        }
    }

    public void disconnect() {
        stop();
    }

    Logger getLogger() {
        return logger;
    }

    <E> SignalRFuture<E> send(final Class<E> resultClass, String hubName, final String method, Object... args) {
        final String id;
        synchronized (this) {
            if (state != ConnectionState.Connected) {
                throw new WebsocketNotConnectedException();
            }
            id = connectionId;
        }
        final JsonObject message = new JsonObject();
        message.addProperty("H", hubName);
        message.addProperty("M", method);
        JsonArray jsonArgs = new JsonArray();
        for (Object arg : args) {
            jsonArgs.add(GSON.toJsonTree(arg));
        }
        message.add("A", jsonArgs);
        final SignalRFuture<E> future = new SignalRFuture<>();
        requests.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject reply = request("POST", "send?id=" + id, message, READ_TIMEOUT_MS).getAsJsonObject();
                    if (reply.has("E")) {
                        log("Hub error for " + method + ": " + reply.get("E").getAsString(), LogLevel.Information);
                        future.triggerError(new HubException(reply.get("E").getAsString()));
                    } else {
                        future.setResult(GSON.fromJson(reply.get("R"), resultClass));
                    }
                } catch (IOException | RuntimeException e) {
                    future.triggerError(e);
                }
            }
        });
        return future;
    }

    private void startPolling(final int run, final String id) {
        Thread poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isCurrent(run)) {
                    JsonElement messages;
                    try {
                        messages = request("GET", "poll?id=" + id, null, POLL_READ_TIMEOUT_MS);
                    } catch (IOException | RuntimeException e) {
                        lost(run, e);
                        return;
                    }
                    for (JsonElement element : messages.getAsJsonArray()) {
                        if (!isCurrent(run)) {
                            return;
                        }
                        dispatch(element.getAsJsonObject());
                    }
                }
            }
        }, "SignalR-receive");
        poller.setDaemon(true);
        poller.start();
    }

    private void dispatch(JsonObject message) {
        HubProxy proxy = proxies.get(message.get("H").getAsString().toLowerCase(Locale.US));
        if (proxy == null) {
            return;
        }
        JsonArray jsonArgs = message.getAsJsonArray("A");
        JsonElement[] args = new JsonElement[jsonArgs.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = jsonArgs.get(i);
        }
        log("Received " + message.get("H").getAsString() + "." + message.get("M").getAsString(), LogLevel.Verbose);
        proxy.onEvent(message.get("M").getAsString(), args);
    }

    private synchronized boolean isCurrent(int run) {
        return run == generation && state == ConnectionState.Connected;
    }

    /** The transport failed: the connection is Disconnected and the error callback hears why. */
    private void lost(int run, Throwable e) {
        synchronized (this) {
            if (run != generation) {
                return;
            }
            connectionId = null;
            run = ++generation;
        }
        log("Connection lost: " + e, LogLevel.Critical);
        setState(run, ConnectionState.Disconnected);
        ErrorCallback callback = errorCallback;
        if (callback != null) {
            callback.onError(e);
        }
    }

    private void setState(int run, ConnectionState newState) {
        ConnectionState oldState;
        synchronized (this) {
            if (run != generation || state == newState) {
                return;
            }
            oldState = state;
            state = newState;
        }
        StateChangedCallback callback = stateChangedCallback;
        if (callback != null) {
            callback.stateChanged(oldState, newState);
        }
    }

    private void abort(final String id) {
        requests.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request("POST", "abort?id=" + id, new JsonObject(), READ_TIMEOUT_MS);
                } catch (IOException | RuntimeException e) {
                    log("Abort failed: " + e, LogLevel.Verbose);
                }
            }
        });
    }

    private JsonElement request(String method, String path, JsonElement body, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        // One TLS connection per request: the JDK's HttpsServer can leave a request that arrives on a kept-alive
        // connection unread until the client's read times out.
        connection.setRequestProperty("Connection", "close");
        List<Map.Entry<String, String>> headerList;
        synchronized (headers) {
            headerList = new ArrayList<>(headers.entrySet());
        }
        for (Map.Entry<String, String> header : headerList) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (body != null) {
            byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
        }
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            if (connection.getErrorStream() != null) {
                readAll(connection.getErrorStream());
            }
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + path);
        }
        return JsonParser.parseString(readAll(connection.getInputStream()));
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void log(String message, LogLevel level) {
        if (logger != null) {
            logger.log(message, level);
        }
    }
}
