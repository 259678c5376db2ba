/*
 * Checks typing signals in both directions and the online state. One character in Ann's input must
 * reach Bob as an OnUserTyping push carrying the conversation id and Ann's id. Bob's UserTyping
 * call must then make Ann's chat show a line naming Bob as typing. Bob leaving must switch the
 * status from online to offline. Bob listens for OnUserTyping before the chat opens so that push
 * is caught.
 */
package social.game.socialnetwork.chat_personal;

import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TypingOnlineTest {

    /** Each side sees the other typing, and the chat shows the other going offline. */
    @Test
    public void typingAndGoingOfflineShowOnTheOtherSide() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        final Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        bob.listen("Chat", "OnUserTyping");
        final PersonalChatActivity chat = ChatSteps.chatAfterHello(ann, bob);
        // The conversation id is read from the intent the chat was started with, so it matches
        // what the app sends.
        String convId = chat.getIntent().getStringExtra(PersonalChatActivity.CONVERSATION_ID);

        ((EditText) chat.findViewById(R.id.etMessege)).setText("H");
        JsonElement[] typing = ChatSteps.awaitPush(bob, "OnUserTyping");
        // The push arguments come in order: the conversation id first, then the typer's user id.
        assertEquals(convId, typing[0].getAsString());
        assertEquals(ann.userId, typing[1].getAsString());

        bob.call("Chat", "UserTyping", convId);
        assertTrue(AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the footer's dots run on the main looper's clock
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                ChatSteps.layout(chat);
                // Any visible text containing both "Bob" and "typing" counts, so the exact wording
                // and dots do not matter.
                for (String text : AppHost.visibleTexts(chat)) {
                    if (text.contains("Bob") && text.contains("typing")) {
                        return true;
                    }
                }
                return false;
            }
        }));

        // Online is asserted before leave so the offline check proves a change, not just a
        // starting state.
        assertTrue(ChatSteps.shows(chat, chat.getString(R.string.online)));
        bob.leave();
        assertTrue(ChatSteps.shows(chat, chat.getString(R.string.offline)));
    }
}
