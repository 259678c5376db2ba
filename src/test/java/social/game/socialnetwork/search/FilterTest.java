/*
 * Registers Bob (male), Cat (female) and Ann, then opens Ann's search grid with the other two.
 * Turning women off in the filter and applying must leave one tile, and the server's stored Game
 * filter must read women off and men on. Turning men off as well must empty the grid and show the
 * noPeopleNear panel.
 */
package social.game.socialnetwork.search;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    /**
     * Switching women off in the Game filter is stored on the server and the search grid reloads
     * without them; with men off too the grid is empty.
     */
    @Test
    public void gameFilterWithoutWomenLeavesOnlyMen() throws Exception {
        Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        Player.register("Cat", 24, AllProtosRefList.UserGender.Female, 50.46, 30.50);
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);

        SearchActivity search = SearchScreens.openSearch(ann);
        RecyclerView grid = (RecyclerView) search.findViewById(R.id.rvUsers);
        // The two rows are Bob and Cat; Ann is not in her own grid.
        SearchScreens.awaitRows(grid, 2);
        search.findViewById(R.id.ivFilterButton).performClick();
        Activity filter = AppHost.follow(search, 5000, FilterActivity.class);
        // llWoman starts selected, so this tap switches women off.
        filter.findViewById(R.id.llWoman).performClick();
        filter.findViewById(R.id.tvApply).performClick();
        // The filter's result only reaches the search screen through this helper, which calls
        // receiveResult once the filter screen is finishing.
        SearchScreens.returnResult(filter, search);

        SearchScreens.awaitRows(grid, 1);
        // Read back from the server to confirm that Apply stored the filter there and not only on
        // the screen.
        AllProtosRefList.UserFilterDto stored = AllProtosRefList.UserFilterDto.parseFrom(Base64.getDecoder()
                .decode(ann.call("UserProfile", "GetUserFilter", AllProtosRefList.UserFilterType.Game.getNumber())));
        assertFalse(stored.getIsFemale());
        assertTrue(stored.getIsMale());

        // Men off as well: nothing checks it, the grid is empty and says so.
        search.findViewById(R.id.ivFilterButton).performClick();
        filter = AppHost.follow(search, 5000, FilterActivity.class);
        // Men were still on, so this tap leaves both genders off.
        filter.findViewById(R.id.llMan).performClick();
        filter.findViewById(R.id.tvApply).performClick();
        SearchScreens.returnResult(filter, search);
        // The wait needs both the adapter count and the child count to be 0.
        SearchScreens.awaitRows(grid, 0);
        assertEquals(View.VISIBLE, search.findViewById(R.id.noPeopleNear).getVisibility());
    }
}
