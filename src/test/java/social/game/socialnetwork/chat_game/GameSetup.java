package social.game.socialnetwork.chat_game;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.robolectric.Shadows;

import java.util.Base64;
import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/**
 * Test helper for the game: the fans like the idol in the search and the idol starts the game; the other
 * players' messages; finding what the game screens show.
 */
public final class GameSetup {

    private GameSetup() {
    }

    /**
     * Short game times of the stand-in server; set before it starts. Under Robolectric the game screen takes
     * seconds to build (after the fan's 6 s invitation), and pushes that come meanwhile queue up: two
     * questions queued for one receiver fail ("Broadcast already finished"). So the first question comes
     * after about 12 s (idol) or 15 s (fan), and the questions come some seconds apart.
     */
    public static void shortTimes(int startSeconds, int questionSeconds, int selectionSeconds) {
        System.setProperty("standin.gameStartSeconds", String.valueOf(startSeconds));
        System.setProperty("standin.questionSeconds", String.valueOf(questionSeconds));
        System.setProperty("standin.selectionSeconds", String.valueOf(selectionSeconds));
    }

    /**
     * The fans like the idol in the search, then the idol (any connection of that account) starts the game.
     * The app runs after each like, so it takes one new fan at a time as a device does.
     */
    public static void start(Player idol, Player... fans) throws Exception {
        idol.call("GameSearch", "StartGameSearch");
        AllProtosList.List_IdDto.Builder ids = AllProtosList.List_IdDto.newBuilder();
        for (Player fan : fans) {
            fan.call("GameSearch", "StartGameSearch");
            fan.call("GameSearch", "LikeSuggestedUser", idol.userId);
            pass(300);
            ids.addItems(AllProtosList.IdDto.newBuilder().setStringId(fan.userId));
        }
        idol.call("GameSearch", "StartGame", ids.build(), "en");
    }

    /** Runs the app for that long. */
    public static void pass(long ms) throws Exception {
        AppHost.waitFor(ms, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        });
    }

    /**
     * AppHost.follow with the clock running: creates each screen the app starts until one of that class was
     * started (Robolectric hands a stack started at once top first, so that one need not end on top).
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, long timeoutMs, final Class<T> until) throws Exception {
        final Activity[] top = {from, null};
        AppHost.waitFor(timeoutMs, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Intent next = Shadows.shadowOf(top[0].getApplication()).getNextStartedActivity();
                while (next != null) {
                    top[0] = AppHost.launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
                    top[1] = until.isInstance(top[0]) ? top[0] : top[1];
                    next = Shadows.shadowOf(top[0].getApplication()).getNextStartedActivity();
                }
                return top[1] != null;
            }
        });
        if (top[1] == null) {
            throw new AssertionError("expected " + until.getSimpleName() + " but " + top[0].getClass().getSimpleName() + " is on top");
        }
        return (T) top[1];
    }

    /** Another player writes a text to everybody in the game conversation. */
    public static void say(Player player, String conversationId, String text) throws Exception {
        player.call("Chat", "SendMessage", AllProtosRefList.MessageDto.newBuilder()
                .setConversationId(conversationId).setSenderId(player.userId).setReceiverId("")
                .setMessageContent("{\"text\":\"" + text + "\"}")
                .setMessageContentType(1).setMessageType(1).build());
    }

    /** A fan answers the idol's question of that order (an Answeir message to the idol). */
    public static void answer(Player fan, String conversationId, Player idol, int order, String text) throws Exception {
        fan.call("Chat", "SendMessage", AllProtosRefList.MessageDto.newBuilder()
                .setConversationId(conversationId).setSenderId(fan.userId).setReceiverId(idol.userId)
                .setMessageContent("{\"text\":\"" + text + "\",\"isGameAnswerLiked\":false,\"answerOrder\":" + order + "}")
                .setMessageContentType(1).setMessageType(4).build());
    }

    /** The next message the player receives (ReceiveMessage, the player listening to it), the app running meanwhile until its calls are done. */
    public static AllProtosRefList.MessageDto awaitMessage(final Player player, long timeoutMs) throws Exception {
        final AllProtosRefList.MessageDto[] received = {null};
        AppHost.waitFor(timeoutMs, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    JsonElement[] args = player.awaitPush("ReceiveMessage", 10);
                    received[0] = AllProtosRefList.MessageDto.parseFrom(Base64.getMimeDecoder().decode(args[0].getAsString()));
                    return true;
                } catch (AssertionError none) {
                    return false;
                }
            }
        });
        if (received[0] == null) {
            throw new AssertionError("no message for " + player.firstName);
        }
        AppHost.settle();
        return received[0];
    }

    /** The visible text view of the screen showing exactly that text, or null. */
    public static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the fan's question panel "Question n: tap to view" and taps it. */
    public static void tapQuestion(final Activity game, int number) throws Exception {
        final String label = "Question " + number + ": tap to view";
        AppHost.waitFor(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(game.getWindow().getDecorView(), label) != null;
            }
        });
        View panel = findText(game.getWindow().getDecorView(), label);
        while (!panel.hasOnClickListeners()) {
            panel = (View) panel.getParent();
        }
        panel.performClick();
    }

    /** Opens the player drawer of the game screen and taps the player of that first name. */
    public static void openPlayer(Activity game, String firstName) throws Exception {
        game.findViewById(social.game.socialnetwork.R.id.ivProfile).performClick();
        pass(300);
        android.widget.ListView players = (android.widget.ListView) game.findViewById(social.game.socialnetwork.R.id.lvPlayers);
        for (int i = 0; i < players.getAdapter().getCount(); i++) {
            if (firstName.equals(((social.game.socialnetwork.model.user.User) players.getAdapter().getItem(i)).firstName)) {
                players.performItemClick(players.getAdapter().getView(i, null, players), i, i);
                return;
            }
        }
        throw new AssertionError("no player " + firstName + " in the drawer");
    }

    /** The id of the player's game (the game conversation's), as GetGame tells it. */
    public static String gameId(Player player) throws Exception {
        return AllProtosRefList.CurrentGameDto.parseFrom(player.callChunked("GameSearch", "GetGame", "en"))
                .getGame().getConversation().getConversationId();
    }
}
