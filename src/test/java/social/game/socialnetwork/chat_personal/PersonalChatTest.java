package social.game.socialnetwork.chat_personal;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersonalChatTest {

    /**
     * Tapping a conversation opens the chat with the other person's name, online state and messages;
     * a conversation with no known partner closes with the error line.
     */
    @Test
    public void aConversationOpensWithTheOtherPersonAndTheirMessage() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);

        PersonalChatActivity chat = ChatSteps.chatAfterHello(ann, bob);

        assertTrue(ChatSteps.shows(chat, "Bob"));
        assertTrue(ChatSteps.shows(chat, chat.getString(R.string.online)));
        assertTrue(ChatSteps.shows(chat, "Hi Ann"));
        chat.findViewById(R.id.ivBack).performClick();
        assertTrue(chat.isFinishing());

        // a conversation whose other member is not known here cannot be shown: the error line, and the screen closes
        Intent unknown = new Intent(chat, PersonalChatActivity.class).putExtra(PersonalChatActivity.CONVERSATION_ID, "cv-unknown");
        // (a device does not start an activity that finished while it was created)
        PersonalChatActivity broken = Robolectric.buildActivity(PersonalChatActivity.class, unknown).create().get();
        assertTrue(broken.isFinishing());
        assertTrue(AppHost.visibleTexts(broken).contains(broken.getString(R.string.no_intenet_connection_line)));
    }
}
