/*
 * Opens another user's profile from the first search result and compares its leading visible texts
 * with what the server holds. These are the name and age, the city, and the like count that a
 * third user built up before the viewer registered.
 */
package social.game.socialnetwork.profile;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.search.SearchActivity;
import social.game.socialnetwork.search.SearchScreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OtherUserProfileTest {

    /** Another user's profile shows the name, age, city, the likes the server counts and that the user is online. */
    @Test
    public void profileShowsTheUserAsTheServerKnowsHim() throws Exception {
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        Player cat = Player.register("Cat", 24, AllProtosRefList.UserGender.Female, 46.48, 30.72);
        // Cat likes Bob before Ann exists, so the profile's first counter should read 1.
        cat.call("UserProfile", "LikeDislikeUser", bob.userId);
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);

        SearchActivity search = SearchScreens.openSearch(ann);
        RecyclerView grid = (RecyclerView) search.findViewById(R.id.rvUsers);
        SearchScreens.awaitRows(grid, 1);
        // Ann's grid is awaited to one row and its first child opened; the "Bob, 27" text checked
        // below shows that this row is Bob.
        grid.getChildAt(0).performClick();
        final Activity profile = AppHost.follow(search, 5000, OtherUserProfileActivity.class);
        // The online indicator turning VISIBLE marks the profile as filled, before its texts are
        // read.
        assertTrue(AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profile.findViewById(R.id.ivOnlineIndicator).getVisibility() == View.VISIBLE;
            }
        }));

        // The first four visible texts are compared as a list, so their order on screen matters
        // too.
        assertEquals(java.util.Arrays.asList("Bob, 27", "Kyiv, Ukraine", "1", "0"),
                AppHost.visibleTexts(profile).subList(0, 4));
    }
}
