/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

/**
 * The HTTP API next to the hubs. /api/files: POST multipart (part "file", header authtoken) stores the
 * bytes and answers ["<url>"], the url ending in the Base64 MD5 of the bytes; GET serves a stored
 * file; DELETE (header authtoken) removes it. /api/activity/activitychanged: the usage report GET.
 */
final class FileApi {
    private static final String FILES = "/api/files/";

    private final State state;

    FileApi(State state) {
        this.state = state;
    }

    void files(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        String key = path.startsWith(FILES) ? path.substring(FILES.length()) : "";
        if (method.equals("POST") && key.isEmpty()) {
            upload(exchange);
            return;
        }
        State.StoredFile file = state.files.get(key);
        if (file == null) {
            StandInServer.reply(exchange, 404, "text/plain", "Not found");
        } else if (method.equals("GET")) {
            StandInServer.reply(exchange, 200, file.contentType, file.bytes);
        } else if (method.equals("DELETE")) {
            if (state.userByToken(exchange.getRequestHeaders().getFirst("authtoken")) == null) {
                StandInServer.reply(exchange, 401, "text/plain", "Unauthorized");
                return;
            }
            state.files.remove(key);
            StandInServer.reply(exchange, 200, "application/json", "true");
        } else {
            StandInServer.reply(exchange, 405, "text/plain", "Method not allowed");
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        UserRecord user = state.userByToken(exchange.getRequestHeaders().getFirst("authtoken"));
        if (user == null) {
            StandInServer.reply(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        byte[] body = StandInServer.readBody(exchange);
        Part part = at < 0 ? null : findPart(body, contentType.substring(at + "boundary=".length()).replace("\"", ""), "file");
        if (part == null) {
            StandInServer.reply(exchange, 400, "text/plain", "No multipart part named file");
            return;
        }
        String key = state.newId("f") + "/" + Call.base64(md5(part.bytes));
        state.files.put(key, new State.StoredFile(part.bytes, part.contentType, user.id));
        String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + FILES + key;
        StandInServer.reply(exchange, 200, "application/json", StandInServer.GSON.toJson(new String[]{url}));
    }

    void activityChanged(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandInServer.query(exchange);
        state.recordActivity(query.get("deviceId"), query.get("activityName"));
        StandInServer.reply(exchange, 200, "application/json", "true");
    }

    private static final class Part {
        byte[] bytes;
        String contentType = "application/octet-stream";
    }

    /** The body of the multipart part with the given name, or null. */
    private static Part findPart(byte[] body, String boundary, String name) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, headerEnd, headersStart);
            if (headersEnd < 0) {
                return null;
            }
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + name + "\"")) {
                Part part = new Part();
                part.bytes = Arrays.copyOfRange(body, headersEnd + headerEnd.length, next);
                for (String header : headers.split("\r\n")) {
                    if (header.toLowerCase().startsWith("content-type:")) {
                        part.contentType = header.substring("content-type:".length()).trim();
                    }
                }
                return part;
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
