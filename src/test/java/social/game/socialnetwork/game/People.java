package social.game.socialnetwork.game;

import android.app.Activity;
import android.view.View;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/**
 * Other people of the game tests: a player who puts a profile photo on the file API and then searches for
 * a game, as the app's own user sees them in the card stack (a card shows only a user whose photo loads).
 */
public final class People {

    private People() {
    }

    /** Registers a player near Kyiv with a one-colour profile photo and starts the player's game search. */
    static Player searching(String firstName, int age, AllProtosRefList.UserGender gender, Color photo) throws Exception {
        return startSearch(withPhoto(firstName, age, gender, photo));
    }

    /** Registers a player near Kyiv with a one-colour profile photo. */
    static Player withPhoto(String firstName, int age, AllProtosRefList.UserGender gender, Color photo) throws Exception {
        Player player = Player.register(firstName, age, gender, 50.45, 30.52);
        String url = upload(player, photo);
        player.call("UserProfile", "UpdateUser", AllProtosRefList.UserRegisterDto.newBuilder()
                .setOsType(AllProtosRefList.OsType.Android).setFirstName(firstName).setLastName("")
                .setAge(age).setGender(gender).setPhotoUrl(url).setThumbUrl(url)
                .setLanguageCode("en").setDeviceId("device-" + firstName).build());
        return player;
    }

    static Player startSearch(Player player) throws Exception {
        if (!"I.OK".equals(player.call("GameSearch", "StartGameSearch"))) {
            throw new AssertionError(player.firstName + " could not search");
        }
        return player;
    }

    /** Signs in as the user alone in the search: the game screen leaves its demo top for the normal one (its filter button). */
    static Activity signInAlone(Player user) throws Exception {
        final Activity game = AppHost.signIn(user);
        if (!AppHost.waitFor(20000, () -> game.findViewById(R.id.viewSwitcher) != null
                && game.findViewById(R.id.noPeopleNear).getVisibility() == View.VISIBLE)) {
            throw new AssertionError("no normal top");
        }
        return game;
    }

    /**
     * Signs in as the user, lets the fan like the user, and opens my fans from the game screen's fan strip
     * (the demo top shows it with the first fan); returns the fans screen showing the fan.
     */
    static Activity openMyFans(Player user, Player fan) throws Exception {
        final Activity game = AppHost.signIn(user);
        AppHost.waitFor(10000, () -> game.findViewById(R.id.buttonsContainer).getVisibility() == View.VISIBLE);
        fan.call("GameSearch", "LikeSuggestedUser", user.userId);
        if (!AppHost.waitFor(10000, () -> game.findViewById(R.id.youAreLiked).getVisibility() == View.VISIBLE)) {
            throw new AssertionError("no fan strip");
        }
        game.findViewById(R.id.youAreLiked).performClick();
        final Activity fans = AppHost.follow(game, 10000, MyFanActivity.class);
        if (!AppHost.waitFor(5000, () -> AppHost.visibleTexts(fans).contains(fan.firstName + ","))) {
            throw new AssertionError("no fan " + fan.firstName);
        }
        return fans;
    }

    /** Waits for the player's next push of that name while the app's main looper runs (its calls go out from it). */
    static JsonElement[] awaitPush(Player player, String event, long timeoutMs) throws Exception {
        final JsonElement[][] push = {null};
        AppHost.waitFor(timeoutMs, () -> {
            try {
                push[0] = player.awaitPush(event, 50);
            } catch (AssertionError notYet) {
                return false;
            }
            return true;
        });
        if (push[0] == null) {
            throw new AssertionError("no push " + event + " for " + player.firstName);
        }
        return push[0];
    }

    /** The user id of the GameUserDto a push carries (OnUserLikeYou). */
    static String userIdOf(JsonElement[] push) throws Exception {
        return AllProtosRefList.GameUserDto.parseFrom(Base64.getDecoder().decode(push[0].getAsString())).getUserId();
    }

    /** POSTs a PNG of one colour as multipart part "file" with the player's token; returns its URL. */
    public static String upload(Player player, Color colour) throws Exception {
        BufferedImage image = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 300, 400);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String boundary = "people" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConstants.getFileServerPath()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("authtoken", player.token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            String json = body.toString("UTF-8");
            return json.substring(json.indexOf('"') + 1, json.lastIndexOf('"')).replace("\\/", "/");
        }
    }
}
