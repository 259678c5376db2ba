/*
 * Stores a Game filter for Ann on the server before she opens any screen, then checks that the
 * filter screen shows it: ages 20 to 40, women off, and 50 km. Clearing must put the screen back
 * to 18 to 30 with women on, and the server copy must change too. Finally a new filter is stored
 * through Ann's call, standing in for another device. The test waits until the device-side Filter
 * record holds it and checks that a freshly opened filter screen shows 30 to 50.
 */
package social.game.socialnetwork.search;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.Filter;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.search.ui_control.DualProgressBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FilterFromServerTest {

    /**
     * The clear button and OnFiltersChanged: with no filter on the device the filter screen shows the
     * one kept on the server; clearing resets it there and the screen shows the defaults again; a change
     * made elsewhere is pushed and shown the next time.
     */
    @Test
    public void filterScreenLoadsTheServersFilterAndClearsIt() throws Exception {
        final Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        // The radius is in metres: 50000 is shown below as "50 km", which is 50000 / 1000.
        ann.call("UserProfile", "AddUpdateUserFilter", AllProtosRefList.UserFilterDto.newBuilder()
                .setFilterType(AllProtosRefList.UserFilterType.Game).setAgeFrom(20).setAgeTo(40)
                .setIsMale(true).setIsFemale(false).setSearchRadius(50000).build());

        SearchActivity search = SearchScreens.openSearch(ann);
        search.findViewById(R.id.ivFilterButton).performClick();
        final Activity filter = AppHost.follow(search, 5000, FilterActivity.class);
        final DualProgressBar ages = (DualProgressBar) filter.findViewById(R.id.ageProgressBar);
        // The screen loads the filter asynchronously, so the values are polled for up to 10 s;
        // wrapping the wait in assertTrue makes a timeout fail the test.
        assertTrue(AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ages.getLeftValue() == 20 && ages.getRightValue() == 40;
            }
        }));
        // The woman toggle is off because the stored filter has setIsFemale(false).
        assertFalse(filter.findViewById(R.id.llWoman).isSelected());
        assertEquals("50 km", ((TextView) filter.findViewById(R.id.tvDistanceKM)).getText().toString());

        filter.findViewById(R.id.tvClearFilter).performClick();

        // The values 18, 30 and women on are what this test expects the cleared screen to show.
        assertTrue(AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ages.getLeftValue() == 18 && ages.getRightValue() == 30 && filter.findViewById(R.id.llWoman).isSelected();
            }
        }));
        // GetUserFilter takes the filter type's enum number and answers with Base64 text, decoded
        // here with java.util.Base64.
        AllProtosRefList.UserFilterDto stored = AllProtosRefList.UserFilterDto.parseFrom(Base64.getDecoder()
                .decode(ann.call("UserProfile", "GetUserFilter", AllProtosRefList.UserFilterType.Game.getNumber())));
        assertTrue(stored.getIsFemale());

        // OnFiltersChanged: the filter changed on another device of the same user reaches this one.
        filter.onBackPressed();
        ann.call("UserProfile", "AddUpdateUserFilter", AllProtosRefList.UserFilterDto.newBuilder()
                .setFilterType(AllProtosRefList.UserFilterType.Game).setAgeFrom(30).setAgeTo(50)
                .setIsMale(true).setIsFemale(true).setSearchRadius(100000).build());
        // agetFrom is the device-side Filter record's field; a value of 30 shows that the pushed
        // change has arrived.
        assertTrue(AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Filter.selectByFilterType(AllProtosRefList.UserFilterType.Game).agetFrom == 30;
            }
        }));
        search.findViewById(R.id.ivFilterButton).performClick();
        // The result of the follow is used directly, so the filter screen opened by this tap is
        // the one checked.
        DualProgressBar pushed = (DualProgressBar) AppHost.follow(search, 5000, FilterActivity.class).findViewById(R.id.ageProgressBar);
        assertEquals(30, pushed.getLeftValue());
        assertEquals(50, pushed.getRightValue());
    }
}
