package social.game.socialnetwork.chat_personal;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonElement;

import org.robolectric.Shadows;

import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.chat_personal.chatlists.ChatListActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/** Steps the personal chat tests share: another person writing, and the Chats tab opened. */
final class ChatSteps {

    private ChatSteps() {
    }

    /** The other person's personal conversation with the user (CreatePersonalConversation). */
    static String conversationOf(Player from, Player to) throws Exception {
        return from.call("Chat", "CreatePersonalConversation", to.userId);
    }

    /** The other person sends a text to the conversation as the app does; returns the server id. */
    static String say(Player from, String convId, String text) throws Exception {
        return from.call("Chat", "SendMessage", AllProtosRefList.MessageDto.newBuilder()
                .setConversationId(convId).setSenderId(from.userId).setReceiverId("")
                .setMessageContent("{\"text\":\"" + text + "\",\"isIdolMessage\":false}")
                .setIsInPersonal(true).setMessageContentType(1).setMessageType(1).build());
    }

    /** Taps the Chats tab of a tab screen and returns the conversation list. */
    static ChatListActivity openChats(Activity tabScreen) throws Exception {
        tabScreen.findViewById(R.id.vChat).performClick();
        ChatListActivity chats = (ChatListActivity) AppHost.follow(tabScreen, 10000, ChatListActivity.class);
        AppHost.settle();
        return chats;
    }

    /** Lays the screen out at a phone's size, as a device draws it. */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The list's rows once it shows that many. */
    static RecyclerView rows(final Activity chats, final int count) throws Exception {
        final RecyclerView rows = (RecyclerView) chats.findViewById(R.id.rvChatThreads);
        AppHost.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout(chats);
                return rows.getChildCount() == count;
            }
        });
        return rows;
    }

    /** A finger pressed on the view, moved by dx and lifted. */
    static void drag(View view, float dx) {
        drag(view, dx, 0);
    }

    /** A finger pressed on the view, moved by dx, dy and lifted. */
    static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        if (dx != 0 || dy != 0) {
            for (int i = 1; i <= 4; i++) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, 10 + dy * i / 4, 0));
            }
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, 10 + dy, 0));
    }

    /** Taps the first conversation row and returns the chat it opens. */
    static PersonalChatActivity openFirstChat(ChatListActivity chats) throws Exception {
        drag(rows(chats, 1).getChildAt(0), 0);
        PersonalChatActivity chat = (PersonalChatActivity) AppHost.follow(chats, 10000, PersonalChatActivity.class);
        layout(chat);
        return chat;
    }

    /** The chat of the user with the other person, opened from the list after the other wrote first. */
    static PersonalChatActivity chatAfterHello(Player me, Player other) throws Exception {
        ChatListActivity chats = openChats(AppHost.signIn(me));
        say(other, conversationOf(other, me), "Hi " + me.firstName);
        if (!shows(chats, "Hi " + me.firstName)) {
            throw new AssertionError("no conversation row");
        }
        return openFirstChat(chats);
    }

    /** Waits until the screen shows the text; the main looper's clock runs on meanwhile (animations). */
    static boolean shows(final Activity activity, final String text) throws Exception {
        return AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                layout(activity);
                return AppHost.visibleTexts(activity).contains(text);
            }
        });
    }

    /** The next push of that name to the other person, while the app's main looper runs. */
    static JsonElement[] awaitPush(final Player player, final String event) throws Exception {
        final JsonElement[][] push = new JsonElement[1][];
        AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    push[0] = player.awaitPush(event, 50);
                    return true;
                } catch (AssertionError notYet) {
                    return false;
                }
            }
        });
        if (push[0] == null) {
            throw new AssertionError("no push " + event + " for " + player.firstName);
        }
        return push[0];
    }

    /** The next message the other person receives. */
    static AllProtosRefList.MessageDto receivedBy(Player player) throws Exception {
        return AllProtosRefList.MessageDto.parseFrom(Base64.getMimeDecoder().decode(awaitPush(player, "ReceiveMessage")[0].getAsString()));
    }
}
