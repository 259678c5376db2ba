/*
 * Drives deleting a conversation end to end under Robolectric. Bob writes to Ann, and Ann's chat
 * list shows the row. A leftward drag exposes the row's remove button. Clicking it must clear the
 * row, the local Conversation record and the server's list of conversations. The order matters:
 * the message must be showing before the row is taken, and the row must have slid before its
 * button is clicked.
 */
package social.game.socialnetwork.chat_personal;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.chatlists.ChatListActivity;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeleteConversationTest {

    /** A row swiped left shows its remove button; removing it drops the conversation here and on the server. */
    @Test
    public void aSwipedRowIsRemoved() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        ChatListActivity chats = ChatSteps.openChats(AppHost.signIn(ann));
        String convId = ChatSteps.conversationOf(bob, ann);
        ChatSteps.say(bob, convId, "Hi Ann");
        assertTrue(ChatSteps.shows(chats, "Hi Ann"));

        RecyclerView rows = ChatSteps.rows(chats, 1);
        View row = rows.getChildAt(0);
        // -300 drags the row leftwards; the later translationX check passes only if the row really
        // slid open.
        ChatSteps.drag(row, -300);
        // The condition is never true, so this just lets 1000 ms pass for the swipe to settle.
        AppHost.waitFor(1000, () -> false);
        assertTrue(row.getTranslationX() < 0);
        row.findViewById(R.id.ivRemove).performClick();

        ChatSteps.rows(chats, 0);
        // Uses the same rows reference taken before the click, so the adapter itself must have
        // dropped the item.
        assertEquals(0, rows.getAdapter().getItemCount());
        assertNull(Conversation.selectByConversationId(convId));
        // Gives the deletion two seconds to reach the server before Ann's conversations are
        // fetched with callChunked.
        AppHost.waitFor(2000, () -> false);
        assertEquals(0, AllProtosRefList.List_ConversationDto.parseFrom(ann.callChunked("Chat", "GetConversations")).getItemsCount());
    }
}
