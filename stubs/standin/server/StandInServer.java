/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import social.game.socialnetwork.proto_model.AllProtosRefList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in server's main class. Listens on loopback only, over HTTPS with the self-signed
 * certificate in stubs/standin/server-keystore.p12: port 8096 (prod-host.example, backend.example:
 * hubs under /signalr/, /api/files, /api/activity/activitychanged) and port 443 (graph.facebook.com).
 * Every request is served on every port. Settings (system properties): standin.dir (default
 * "stubs/standin"), standin.port (8096), standin.facebookPort (443; a port that cannot be bound is
 * reported and skipped), standin.address (a loopback address, default 127.0.0.1). One line goes to stdout for each call served.
 */
public final class StandInServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String KEYSTORE_PASSWORD = "standin";

    private final List<HttpsServer> servers = new ArrayList<>();
    private final Timer sweeper = new Timer("stand-in sweeper", true);
    final State state;
    /** The server this JVM started last, so an in-process run can read what it recorded. */
    private static volatile StandInServer started;

    private StandInServer(State state) {
        this.state = state;
    }

    public static void main(String[] args) throws Exception {
        start(new File(System.getProperty("standin.dir", "stubs/standin")),
                Integer.getInteger("standin.port", 8096),
                Integer.getInteger("standin.facebookPort", 443));
    }

    /** Starts the server on the given ports, with the keystore and city list from dir. */
    public static StandInServer start(File dir, int port, int facebookPort) throws IOException, GeneralSecurityException {
        final StandInServer server = new StandInServer(new State(new Cities(new File(dir, "cities.csv"))));
        Map<String, Hub> hubs = new HashMap<>();
        hubs.put("registeruser", new RegisterUserHub());
        hubs.put("userprofile", new UserProfileHub(new Catalogue(dir, port, server.state)));
        hubs.put("gamesearch", new GameSearchHub());
        hubs.put("chat", new ChatHub());
        HttpHandler router = server.router(new SignalRHandler(server.state, hubs), new FileApi(server.state), new FacebookGraph(server.state));
        SSLContext ssl = sslContext(new File(dir, "server-keystore.p12"));
        server.listen(port, ssl, router);
        try {
            server.listen(facebookPort, ssl, router);
        } catch (IOException e) {
            log("graph.facebook.com port " + facebookPort + " not served: " + e);
        }
        server.sweeper.schedule(new TimerTask() {
            @Override
            public void run() {
                server.state.dropStaleConnections();
            }
        }, 10000, 10000);
        started = server;
        return server;
    }

    /** The server this JVM started last, or null when it uses one running elsewhere. */
    public static StandInServer started() {
        return started;
    }

    /** The usage reports received so far, "deviceId activityName" each, oldest first. */
    public List<String> activityReports() {
        synchronized (state.activityReports) {
            return new ArrayList<>(state.activityReports);
        }
    }

    /** The push token the user's last registration or UpdateUser carried ("" when none), or null for no such user. */
    public String pushTokenOf(String userId) {
        UserRecord user = state.usersById.get(userId);
        return user == null ? null : user.pushId;
    }

    /** The reasons of the reports made against the user so far, oldest first, or null for no such user. */
    public List<String> reportsAgainst(String userId) {
        UserRecord user = state.usersById.get(userId);
        if (user == null) {
            return null;
        }
        List<String> reasons = new ArrayList<>();
        synchronized (user.profile) {
            for (AllProtosRefList.UserReportDto report : user.profile.reports) {
                reasons.add(report.getUserReportReasonType().name());
            }
        }
        return reasons;
    }

    /** Cuts the user's connections as a lost network would: each client's next poll finds its connection gone. */
    public void dropConnectionsOf(String userId) {
        for (Connection connection : state.connectionsOf(userId)) {
            log(connection.id + " dropped: network cut");
            state.removeConnection(connection);
        }
    }

    /** The loopback address to listen on: standin.address, else the loopback address. */
    static InetAddress address() throws IOException {
        String address = System.getProperty("standin.address");
        return address == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(address);
    }

    public void stop() {
        sweeper.cancel();
        for (HttpsServer server : servers) {
            server.stop(0);
        }
    }

    private void listen(int port, SSLContext ssl, HttpHandler router) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", router);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
        log("listening on https://" + address().getHostAddress() + ":" + port);
    }

    private HttpHandler router(final SignalRHandler signalR, final FileApi files, final FacebookGraph facebook) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                try {
                    if (path.startsWith("/signalr/")) {
                        signalR.handle(exchange, path.substring("/signalr/".length()));
                        return;
                    }
                    if (path.equals("/api/files") || path.startsWith("/api/files/")) {
                        files.files(exchange, path);
                    } else if (path.equals("/api/activity/activitychanged")) {
                        files.activityChanged(exchange);
                    } else {
                        facebook.handle(exchange, path);
                    }
                    log(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI()
                            + " -> " + exchange.getResponseCode());
                } catch (RuntimeException e) {
                    log("error serving " + path + ": " + e);
                    reply(exchange, 500, "text/plain", e.toString());
                }
            }
        };
    }

    private static SSLContext sslContext(File keystoreFile) throws IOException, GeneralSecurityException {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystoreFile)) {
            keystore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keystore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return ssl;
    }

    static void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [stand-in] " + line);
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    static void reply(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        reply(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // Each reply ends its connection: a client that kept it for its next request found it closed under load
        // ("Unexpected end of file from server" or a reset on a POST).
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
