/*
 * Signs the app in as Ann while two other registered users send her personal messages through
 * server calls. It then checks Robolectric's record of posted notifications and the chat screen
 * that a tap opens.
 */
package social.game.socialnetwork.App.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {

    /**
     * Messages from Carol and then Bob, while Ann is on another screen, become two notifications; a tap on
     * Carol's opens her chat (and clears only hers); while that chat is open Carol's next message goes there.
     */
    @Test
    public void messageOutsideTheOpenChatIsNotified() throws Exception {
        // All three users share one position; only Ann runs the app, and the others act only
        // through Player.call.
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        Player carol = Player.register("Carol", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        AppHost.signIn(ann);
        // Robolectric's notification shadow lists what the app has posted, keyed by notification
        // id.
        final ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        // The call returns the conversation id; each notification is looked up under that string's
        // hashCode.
        final String withCarol = carol.call("Chat", "CreatePersonalConversation", ann.userId);
        send(carol, withCarol, ann, "Hi Ann");
        // waitFor runs the main looper while it polls, so the app's background work can post the
        // notification.
        assertTrue(AppHost.waitFor(10000, () -> notifications.getNotification(withCarol.hashCode()) != null));
        final String withBob = bob.call("Chat", "CreatePersonalConversation", ann.userId);
        send(bob, withBob, ann, "Coffee at five?");
        assertTrue(AppHost.waitFor(10000, () -> notifications.getNotification(withBob.hashCode()) != null));
        assertEquals("Coffee at five?", notifications.getNotification(withBob.hashCode()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Notification n = notifications.getNotification(withCarol.hashCode());
        assertEquals("Carol", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hi Ann", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap may hold a stack of intents; the last one is the screen it opens.
        Intent[] tap = Shadows.shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(withCarol, tap[tap.length - 1].getStringExtra(PersonalChatActivity.CONVERSATION_ID));
        // The chat is started from that very intent, as the system would start it after a tap.
        final PersonalChatActivity chat = (PersonalChatActivity) AppHost.launch(PersonalChatActivity.class, tap[tap.length - 1]);
        assertTrue(AppHost.waitFor(10000, () -> AppHost.visibleTexts(chat).contains("Hi Ann")));
        // Only Bob's notification should remain, because opening Carol's chat clears hers alone.
        assertEquals(1, notifications.size());

        send(carol, withCarol, ann, "I am in the chat");
        assertTrue(AppHost.waitFor(10000, () -> AppHost.visibleTexts(chat).contains("I am in the chat")));
        // Still one: a message for the chat that is open shows there and posts nothing new.
        assertEquals(1, notifications.size());
    }

    private static void send(Player from, String conversationId, Player to, String text) throws Exception {
        // The text goes unescaped into the JSON content, so callers pass only plain texts without
        // quotes or backslashes.
        from.call("Chat", "SendMessage", AllProtosRefList.MessageDto.newBuilder()
                .setConversationId(conversationId).setReceiverId(to.userId)
                .setMessageContent("{\"text\":\"" + text + "\"}")
                .setIsInPersonal(true).setMessageContentType(1).setMessageType(2).build());
    }
}
