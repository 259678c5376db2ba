/*
 * Checks that a city picked in the profile settings becomes Ann's place on the server. Ann goes
 * from the game screen to her profile, her settings and the places search, types "lv" and taps the
 * first row. SearchScreens pauses, waits for rows, taps, and returns the result to settings. The
 * settings line is then checked, and Bob's session reads Ann's city from the server.
 */
package social.game.socialnetwork.profile;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.search.SearchPlacesActivity;
import social.game.socialnetwork.search.SearchScreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChangeLocationTest {

    /** A city picked by name in the profile settings becomes the user's place on the server. */
    @Test
    public void cityPickedInSettingsIsWhereOthersSeeMe() throws Exception {
        // Bob only reads Ann's profile, so the check goes through another user's view of her.
        final Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        final Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);

        Activity game = AppHost.signIn(ann);
        game.findViewById(R.id.vProfileButton).performClick();
        Activity profile = AppHost.follow(game, 5000, ProfileActivity.class);
        profile.findViewById(R.id.ivProfileSettingsIcon).performClick();
        Activity settings = AppHost.follow(profile, 5000, ProfileSettingsActivity.class);
        settings.findViewById(R.id.llLocation).performClick();
        Activity places = AppHost.follow(settings, 5000, SearchPlacesActivity.class);
        ((EditText) places.findViewById(R.id.etSearch)).setText("lv");
        // Gives the typed query 300 ms before rows are awaited.
        SearchScreens.pause(300);
        RecyclerView list = (RecyclerView) places.findViewById(R.id.rvItems);
        SearchScreens.awaitRows(list, 1);
        SearchScreens.tap(list.getChildAt(0).findViewById(R.id.tvText));
        SearchScreens.returnResult(places, settings);

        // The settings line shows city and country, while the server's city field is compared
        // below with the city alone.
        assertEquals("Lviv, Ukraine", ((TextView) settings.findViewById(R.id.tvLocation)).getText().toString());
        // Polled for up to 10 s, since the check reads the server rather than the screen.
        assertTrue(AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The answer is a Base64 GameUserDto, requested in English for Ann's id.
                return AllProtosRefList.GameUserDto.parseFrom(Base64.getDecoder()
                        .decode(bob.call("UserProfile", "GetGameUserById", ann.userId, "en"))).getCity().equals("Lviv");
            }
        }));
    }
}
