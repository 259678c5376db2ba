/*
 * Checks that blank input is not sent and that an emoji from the smile keyboard lands at the
 * cursor and is delivered with the text. The blank send goes first, so the first message
 * receivedBy returns for Bob must be the greeting plus emoji; a sent blank would fail that check.
 * Afterwards the chat must still show the message and the input must be empty.
 */
package social.game.socialnetwork.chat_personal;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SendTextTest {

    /** A text with an emoji from the smile keyboard reaches the other person; an empty input sends nothing. */
    @Test
    public void textAndEmojiReachTheOtherPerson() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        bob.listen("Chat", "ReceiveMessage");
        PersonalChatActivity chat = ChatSteps.chatAfterHello(ann, bob);
        EditText input = (EditText) chat.findViewById(R.id.etMessege);

        input.setText("   ");
        chat.findViewById(R.id.ivSend).performClick();
        input.setText("Hello ");
        // Putting the cursor at the end makes the emoji follow "Hello " exactly, which the next
        // assertion expects.
        input.setSelection(input.length());
        chat.findViewById(R.id.ivSmile).performClick();
        // Layout lets the pager create its pages before the current page's rvSmile is looked up.
        ChatSteps.layout(chat);
        ViewPager pager = (ViewPager) chat.findViewById(R.id.pagerEmoji);
        RecyclerView page = (RecyclerView) pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.rvSmile);
        TextView emoji = (TextView) page.getChildAt(0);
        // The emoji's text is read from its view rather than fixed in the test, so whichever emoji
        // comes first works.
        String smile = emoji.getText().toString();
        emoji.performClick();
        assertEquals("Hello " + smile, input.getText().toString());
        chat.findViewById(R.id.ivSend).performClick();

        AllProtosRefList.MessageDto sent = ChatSteps.receivedBy(bob);
        assertEquals("Hello " + smile, new JSONObject(sent.getMessageContent()).getString("text"));
        // The sender id must be Ann's own user id, not Bob's.
        assertEquals(ann.userId, sent.getSenderId());
        chat.onBackPressed();
        assertTrue(ChatSteps.shows(chat, "Hello " + smile));
        // The input is cleared once the text has been sent, so it reads as an empty string.
        assertEquals("", input.getText().toString());
    }
}
