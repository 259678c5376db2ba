/*
 * Checks the Chats tab as a message arrives. Ann signs in and opens her conversation list, then
 * Bob, acting from the server side, opens a personal conversation with her and writes. The list
 * must show one row with Bob's name, his text and an unread count of 1.
 */
package social.game.socialnetwork.chat_personal;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.chatlists.ChatListActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    /** A message from another person shows as a conversation row with its sender, text and unread count. */
    @Test
    public void aMessageFromSomeoneShowsAsAnUnreadConversation() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        ChatListActivity chats = ChatSteps.openChats(AppHost.signIn(ann));

        // The conversation is created from Bob's side before he writes into it.
        ChatSteps.say(bob, ChatSteps.conversationOf(bob, ann), "Hi Ann");
        // Waits up to 10000 ms, running the main looper and laying out the screen, until the text
        // shows.
        assertTrue(ChatSteps.shows(chats, "Hi Ann"));

        // Waits until exactly one row shows, then takes that row.
        View row = ChatSteps.rows(chats, 1).getChildAt(0);
        // The name is trimmed, so spacing around it does not affect the check.
        assertEquals("Bob", ((TextView) row.findViewById(R.id.tvName)).getText().toString().trim());
        assertEquals("Hi Ann", ((TextView) row.findViewById(R.id.tvDescription)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.tvChatMessageCounter)).getText().toString());
    }
}
