/*
 * Exercises the like heart on another user's profile from both sides. The signed-in user opens the
 * first search result and taps the likes area, while the liked user's Player listens for
 * OnUserCounters pushes. The test then checks the screen's count and heart selection as well as
 * the pushed counter.
 */
package social.game.socialnetwork.profile;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.search.SearchActivity;
import social.game.socialnetwork.search.SearchScreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LikeUserTest {

    /** The heart on a profile likes the user (who is told the new count) and a second tap takes the like back. */
    @Test
    public void heartLikesAndUnlikes() throws Exception {
        // listen is chained onto registration, so the subscription exists before any like is sent.
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52).listen("UserProfile", "OnUserCounters");
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);

        SearchActivity search = SearchScreens.openSearch(ann);
        RecyclerView grid = (RecyclerView) search.findViewById(R.id.rvUsers);
        SearchScreens.awaitRows(grid, 1);
        // The search grid is awaited until it has a row and its first child is tapped; that
        // profile is Bob's, the only other user registered here.
        grid.getChildAt(0).performClick();
        final Activity profile = AppHost.follow(search, 5000, OtherUserProfileActivity.class);
        final TextView likes = (TextView) profile.findViewById(R.id.tvLikes);

        profile.findViewById(R.id.llLikes).performClick();
        assertTrue(AppHost.waitFor(10000, shows(likes, "1")));
        assertTrue(profile.findViewById(R.id.ivLikes).isSelected());
        // The push's first argument is MIME Base64 text, decoded here with java.util.Base64's MIME
        // decoder. The parsed UserCounterDto must report 1 like.
        AllProtosList.UserCounterDto counters = AllProtosList.UserCounterDto.parseFrom(Base64.getMimeDecoder()
                .decode(bob.awaitPush("OnUserCounters", 10000)[0].getAsString()));
        assertEquals(1, counters.getCountLikes());

        // A second tap on the same area withdraws the like, so the count is awaited back to 0 and
        // the heart must be deselected.
        profile.findViewById(R.id.llLikes).performClick();
        assertTrue(AppHost.waitFor(10000, shows(likes, "0")));
        assertFalse(profile.findViewById(R.id.ivLikes).isSelected());
    }

    private static Callable<Boolean> shows(final TextView view, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        };
    }
}
