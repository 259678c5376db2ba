/*
 * Registers Bob and Cat near Ann, and Dan at the coordinates of the place picked later. The test
 * opens the place picker from the filter and checks that a name with no match shows the empty
 * panel. It then types "lv", taps the single suggestion and passes it back to the filter as "Lviv,
 * Ukraine". After Apply, the grid must hold only Dan.
 */
package social.game.socialnetwork.search;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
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
public class PickPlaceTest {

    /** A place picked by name becomes the filter's place; after Apply the grid shows who lives there. */
    @Test
    public void placePickedByNameMovesTheSearch() throws Exception {
        Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        Player.register("Cat", 24, AllProtosRefList.UserGender.Female, 50.46, 30.50);
        Player.register("Dan", 26, AllProtosRefList.UserGender.Male, 49.84, 24.03);
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);

        SearchActivity search = SearchScreens.openSearch(ann);
        RecyclerView grid = (RecyclerView) search.findViewById(R.id.rvUsers);
        // Before the place changes, Bob and Cat fill the grid.
        SearchScreens.awaitRows(grid, 2);
        search.findViewById(R.id.ivFilterButton).performClick();
        Activity filter = AppHost.follow(search, 5000, FilterActivity.class);
        filter.findViewById(R.id.tvLocation).performClick();
        final Activity places = AppHost.follow(filter, 5000, SearchPlacesActivity.class);
        // The helper types "Atlantis", pauses 300 ms and waits for noItemsContainer; it returns
        // the same field for the next query.
        EditText field = SearchScreens.showsNothingFor(places, "Atlantis");

        field.setText("lv");
        SearchScreens.pause(300);
        RecyclerView list = (RecyclerView) places.findViewById(R.id.rvItems);
        SearchScreens.awaitRows(list, 1);
        // tap sends a press and a release through dispatchTouchEvent at the middle of the row's
        // text.
        SearchScreens.tap(list.getChildAt(0).findViewById(R.id.tvText));
        // Two results are handed back in turn: the place to the filter here, then the filter to
        // the search screen after Apply.
        SearchScreens.returnResult(places, filter);
        assertEquals("Lviv, Ukraine", ((TextView) filter.findViewById(R.id.tvLocation)).getText().toString());
        filter.findViewById(R.id.tvApply).performClick();
        SearchScreens.returnResult(filter, search);

        // Around the new place only Dan remains, so the grid has 1 tile.
        SearchScreens.awaitRows(grid, 1);
        grid.getChildAt(0).performClick();
        Activity profile = AppHost.follow(search, 5000, OtherUserProfileActivity.class);
        assertEquals("Dan, 26", ((TextView) profile.findViewById(R.id.tvSurnameAndAge)).getText().toString());
    }
}
