/*
 * Registers three users around Ann: one about 1 km away, one about 20 km away and one about 470 km
 * away. Ann switches to the second search tab. The test finds that tab's grid inside its fragment
 * and expects two tiles, beyond the 100 km filter distance. The first tile must open Cat's
 * profile, since she is the nearest.
 */
package social.game.socialnetwork.search;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.profile.OtherUserProfileActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;

/**
 * RealTabHost and RealTabSpec replace Robolectric's tab shadows so the tab views exist and
 * getChildTabViewAt(1) has a view to click.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class NearbyUsersTest {

    /** The nearby tab shows the users within the filter's 100 km, nearest first; a tile opens that user's profile. */
    @Test
    public void nearbyTabShowsTheNearestFirst() throws Exception {
        // Bob is 0.06° north and 0.27° east of Ann: about 6.7 km and 19 km, so roughly 20 km away.
        Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.51, 30.79);
        // Cat is 0.01° south and 0.01° west of Ann: roughly 1.3 km away, the nearest.
        Player.register("Cat", 24, AllProtosRefList.UserGender.Female, 50.44, 30.51);
        // Dan is about 68 km south and 460 km west, roughly 470 km away, which is beyond 100 km.
        Player.register("Dan", 26, AllProtosRefList.UserGender.Male, 49.84, 24.03);
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);

        SearchActivity search = SearchScreens.openSearch(ann);
        ((FragmentTabHost) search.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        // Index 1 is the nearby page of the view pager.
        assertEquals(1, ((ViewPager) search.findViewById(R.id.viewpagerFragmentContainer)).getCurrentItem());
        RecyclerView grid = null;
        // rvUsers is also the popular grid's id on this screen, so the grid is looked up inside
        // the NearbyUsersFragment's own view.
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NearbyUsersFragment) {
                grid = (RecyclerView) fragment.getView().findViewById(R.id.rvUsers);
            }
        }
        SearchScreens.awaitRows(grid, 2);
        // The first child is the nearest tile, Cat.
        grid.getChildAt(0).performClick();
        Activity profile = AppHost.follow(search, 5000, OtherUserProfileActivity.class);

        assertEquals("Cat, 24", ((TextView) profile.findViewById(R.id.tvSurnameAndAge)).getText().toString());
    }
}
