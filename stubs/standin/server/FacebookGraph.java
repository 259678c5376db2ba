/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

/**
 * graph.facebook.com for the Facebook sign-in stand-in: /<version>/oauth/access_token exchanges
 * fb_exchange_token for a long-lived token (the same one each time for the same short token) and
 * answers "access_token=<token>&expires=<seconds>", remembering the account the token belongs to; /<id>/picture answers a plain square PNG whose
 * colour comes from the id.
 */
final class FacebookGraph {
    private static final int PICTURE_SIZE = 200;
    private final State state;

    FacebookGraph(State state) {
        this.state = state;
    }

    void handle(HttpExchange exchange, String path) throws IOException {
        if (path.endsWith("/oauth/access_token")) {
            String shortToken = StandInServer.query(exchange).get("fb_exchange_token");
            if (shortToken == null || shortToken.isEmpty()) {
                StandInServer.reply(exchange, 400, "application/json",
                        "{\"error\":{\"message\":\"Missing fb_exchange_token\",\"type\":\"OAuthException\"}}");
                return;
            }
            String longToken = longLivedToken(shortToken);
            // The graph knows whose token it is: the sign-in stand-in's tokens read "fbstandin.<id>.<hex>".
            String[] parts = shortToken.split("\\.");
            if (parts.length == 3) {
                state.facebookIdsByToken.put(longToken, parts[1]);
            }
            StandInServer.reply(exchange, 200, "text/plain", "access_token=" + longToken + "&expires=5183999");
        } else if (path.endsWith("/picture")) {
            String id = path.substring(1, path.length() - "/picture".length());
            StandInServer.reply(exchange, 200, "image/png", picture(id));
        } else {
            StandInServer.reply(exchange, 404, "application/json", "{\"error\":{\"message\":\"Unknown path\"}}");
        }
    }

    private static String longLivedToken(String shortToken) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(shortToken.getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder("EAAL");
            for (int i = 0; i < 20; i++) {
                token.append(String.format("%02x", digest[i]));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] picture(String id) throws IOException {
        BufferedImage image = new BufferedImage(PICTURE_SIZE, PICTURE_SIZE, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < PICTURE_SIZE; y++) {
            for (int x = 0; x < PICTURE_SIZE; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
