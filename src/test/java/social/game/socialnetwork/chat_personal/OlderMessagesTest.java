package social.game.socialnetwork.chat_personal;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_implementation.adapter.ChatMessagesAdapter;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.chat_personal.chatlists.ChatListActivity;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OlderMessagesTest {

    /**
     * A conversation written while the app was away comes with the list a push opens; the chat opens
     * with the newest page and scrolling to the top brings the older messages.
     */
    @Test
    public void scrollingUpBringsTheOlderMessages() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        String convId = ChatSteps.conversationOf(bob, ann);
        // more than a page: a short first page (the new ones spanning a second) brings one page before it at once
        for (int i = 1; i <= 25; i++) {
            ChatSteps.say(bob, convId, "old " + i);
        }
        Thread.sleep(1100);
        for (int i = 1; i <= 20; i++) {
            ChatSteps.say(bob, convId, "new " + i);
        }
        Activity game = AppHost.signIn(ann);
        ChatSteps.layout(game);
        // as the notification of a message push opens it: the list is fetched at once
        Intent push = new Intent(game, ChatListActivity.class).putExtra(ChatListActivity.UPDATE_FLAG, true);
        ChatListActivity chats = AppHost.launch(ChatListActivity.class, push);
        assertTrue(ChatSteps.shows(chats, "new 20"));
        assertTrue(ChatSteps.shows(chats, "Bob"));
        final PersonalChatActivity chat = ChatSteps.openFirstChat(chats);
        final RecyclerView feed = (RecyclerView) chat.findViewById(R.id.rvChat);
        assertTrue(AppHost.waitFor(10000, () -> texts(feed).contains("new 19")));
        assertFalse(texts(feed).contains("old 1"));

        assertTrue(AppHost.waitFor(20000, () -> {
            ChatSteps.layout(chat);
            feed.scrollBy(0, -100000);
            AppHost.waitFor(500, () -> false);
            return texts(feed).contains("old 1");
        }));
        assertTrue(texts(feed).containsAll(Arrays.asList("old 5", "new 1", "new 20")));
    }

    /** The texts of the feed's messages. */
    private static List<String> texts(RecyclerView feed) {
        List<String> texts = new ArrayList<>();
        for (Message message : ((ChatMessagesAdapter) feed.getAdapter()).getMesseges()) {
            texts.add(message.message);
        }
        return texts;
    }
}
