/*
 * Registers Bob, Bella and Ann, then runs Ann's person search for "b", which lists two rows. From
 * that screen it opens the filter, switches men off and applies. After the result is handed back,
 * the list must rerun down to the single row "Bella".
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
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommonFilterTest {

    /** From the person search: the Common filter is kept on the device and the search runs again with it. */
    @Test
    public void personSearchRerunsWithTheCommonFilter() throws Exception {
        Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        Player.register("Bella", 26, AllProtosRefList.UserGender.Female, 50.46, 30.50);
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);

        SearchActivity search = SearchScreens.openSearch(ann);
        search.findViewById(R.id.ivSearch).performClick();
        Activity people = AppHost.follow(search, 5000, SearchPersonActivity.class);
        ((EditText) people.findViewById(R.id.etSearch)).setText("b");
        // SearchScreens.pause idles the main looper for 300 ms, so the app's delayed search work
        // falls due.
        SearchScreens.pause(300);
        RecyclerView list = (RecyclerView) people.findViewById(R.id.rvItems);
        // Bob and Bella both contain "b" and Ann does not, which gives 2 rows.
        SearchScreens.awaitRows(list, 2);
        people.findViewById(R.id.ivSearch).performClick();
        people.findViewById(R.id.ivFilter).performClick();
        Activity filter = AppHost.follow(people, 5000, FilterActivity.class);
        // Tapping llMan turns men off; the final single "Bella" row relies on that.
        filter.findViewById(R.id.llMan).performClick();
        filter.findViewById(R.id.tvApply).performClick();
        // The helper waits for the filter screen to finish, then hands its result to the people
        // screen through Robolectric's receiveResult, since nothing else delivers it here.
        SearchScreens.returnResult(filter, people);

        SearchScreens.awaitRows(list, 1);
        assertEquals("Bella", ((TextView) list.getChildAt(0).findViewById(R.id.tvText)).getText().toString());
    }
}
