/*
 * Has Cat open a personal conversation with Bob and send one message before Ann registers. Ann's
 * search grid must then show both of them with Cat's tile first, and that tile must open Cat's
 * profile.
 */
package social.game.socialnetwork.search;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.profile.OtherUserProfileActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PopularUsersTest {

    /** The search tab shows the other users, the most talkative first; a tile opens that user's profile. */
    @Test
    public void popularTileOpensTheMostTalkativeUser() throws Exception {
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        Player cat = Player.register("Cat", 24, AllProtosRefList.UserGender.Female, 50.46, 30.50);
        // The call returns the new conversation's id, which the message below is addressed to.
        String conversation = cat.call("Chat", "CreatePersonalConversation", bob.userId);
        cat.call("Chat", "SendMessage", AllProtosRefList.MessageDto.newBuilder().setConversationId(conversation)
                .setReceiverId(bob.userId).setMessageContent("hi").setIsInPersonal(true).build());
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);

        SearchActivity search = SearchScreens.openSearch(ann);
        RecyclerView grid = (RecyclerView) search.findViewById(R.id.rvUsers);
        // Bob and Cat make 2 tiles; Ann does not appear in her own grid.
        SearchScreens.awaitRows(grid, 2);
        // Cat sent the only message, so she is expected first.
        grid.getChildAt(0).performClick();
        Activity profile = AppHost.follow(search, 5000, OtherUserProfileActivity.class);

        assertEquals("Cat, 24", ((TextView) profile.findViewById(R.id.tvSurnameAndAge)).getText().toString());
    }
}
