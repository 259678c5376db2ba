package social.game.socialnetwork.App.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import social.game.socialnetwork.chat_personal.chatlists.ChatListActivity;
import social.game.socialnetwork.profile.ProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * A push about a message shows "Message from" the sender with the text and the badge; a tap opens the chat
     * list, and so does a tap on another conversation's notification after it, as a like notification opens the profile.
     */
    @Test
    public void messagePushShowsANotificationThatOpensTheChats() throws Exception {
        Notification n = deliver(push("Bob: see you at eight", "3", "c42"), "c42".hashCode());

        assertEquals("Message from Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("see you at eight", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, n.number);
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatListActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(ChatListActivity.UPDATE_FLAG, false));

        Notification other = deliver(push("Ana: hello", "4", "c43"), "c43".hashCode());
        Notification like = deliver(push("Bob likes you", null, null), "sender-1".hashCode());
        assertEquals(ChatListActivity.class.getName(), tapped(n));
        assertEquals(ChatListActivity.class.getName(), tapped(other));
        assertEquals(ProfileActivity.class.getName(), tapped(like));
    }

    /** The screen a tap on the notification starts. */
    private static String tapped(Notification n) throws Exception {
        n.contentIntent.send();
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    /** A push without a conversation is a like: shown while like pushes are on, never once they are off. */
    @Test
    public void likePushFollowsTheLikeSetting() throws Exception {
        Notification n = deliver(push("Bob likes you", null, null), "sender-1".hashCode());
        assertEquals("You got a like", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(ProfileActivity.class.getName(), Shadows.shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        manager().cancelAll();
        PushSettingsHelper.saveLike(false);
        start(push("Bob likes you", null, null));
        assertEquals(0, Shadows.shadowOf(manager()).size());
    }

    /** A badge that is not a number counts as 0; the icon badge goes to the launcher screen. */
    @Test
    public void badgeThatIsNotANumberCountsZero() throws Exception {
        Notification n = deliver(push("Bob: hi", "many", "c7"), "c7".hashCode());
        assertEquals(0, n.number);

        Intent badge = null;
        for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                badge = sent;
            }
        }
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals("social.game.socialnetwork.auth.SplashActivity", badge.getStringExtra("badge_count_class_name"));
    }

    private static Intent push(String alert, String badge, String conversationId) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        Bundle extras = new Bundle();
        extras.putString("from", "sender-1");
        extras.putString("alert", alert);
        extras.putString("badge", badge);
        extras.putString("conversationId", conversationId);
        return intent.putExtras(extras);
    }

    /**
     * The push host's part: the push is broadcast to the manifest's GCM receiver, and the service it
     * starts (found by its intent filter, as a device does) is run with the push as its intent.
     */
    @SuppressWarnings("unchecked")
    private static void start(Intent push) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(push);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        ServiceInfo service = app.getPackageManager().resolveService(started, 0).serviceInfo;
        Robolectric.buildService((Class<? extends Service>) Class.forName(service.name), started).create().startCommand(0, 1);
    }

    private static Notification deliver(Intent push, int id) throws Exception {
        start(push);
        Notification n = Shadows.shadowOf(manager()).getNotification(id);
        assertTrue("no notification " + id, n != null);
        return n;
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
