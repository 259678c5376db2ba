/*
 * Opens the person search from Ann's search screen and checks three behaviours. A name with no
 * match ("zed") shows the empty panel. A query cleared before its answer arrives hides the wheel
 * and shows the list again. "bo" lists Bob alone, and tapping his row opens his profile.
 */
package social.game.socialnetwork.search;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
public class SearchPersonTest {

    /** A name that matches nobody shows the empty panel; a search cleared while it runs stops; part of a name lists that person, whose row opens the profile. */
    @Test
    public void typedNameFindsThePerson() throws Exception {
        Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        Player.register("Bella", 26, AllProtosRefList.UserGender.Female, 50.46, 30.50);
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);

        SearchActivity search = SearchScreens.openSearch(ann);
        search.findViewById(R.id.ivSearch).performClick();
        final Activity people = AppHost.follow(search, 5000, SearchPersonActivity.class);
        EditText field = SearchScreens.showsNothingFor(people, "zed");
        // a search cleared before it is answered stops its wheel and gives the list back
        field.setText("be");
        SearchScreens.pause(300);
        people.findViewById(R.id.ivClearSearch).performClick();
        // The wheel must be gone right after the clear, with no waiting.
        assertEquals(View.GONE, people.findViewById(R.id.progressWheel).getVisibility());
        assertEquals(View.VISIBLE, people.findViewById(R.id.rvItems).getVisibility());

        // Of Bob, Bella and Ann, only Bob contains "bo", so one row is expected.
        field.setText("bo");
        SearchScreens.pause(300);
        RecyclerView list = (RecyclerView) people.findViewById(R.id.rvItems);
        SearchScreens.awaitRows(list, 1);
        TextView row = (TextView) list.getChildAt(0).findViewById(R.id.tvText);
        assertEquals("Bob", row.getText().toString());
        // tap sends a press and a release through dispatchTouchEvent, not performClick.
        SearchScreens.tap(row);
        Activity profile = AppHost.follow(people, 5000, OtherUserProfileActivity.class);

        assertEquals("Bob, 27", ((TextView) profile.findViewById(R.id.tvSurnameAndAge)).getText().toString());
    }
}
