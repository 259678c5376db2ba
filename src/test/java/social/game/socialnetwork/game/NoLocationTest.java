/*
 * Covers the game screen's path when the user has no location. Ann registers at coordinates 0, 0
 * while Bob searches, and the screen must show its noGeo panel. From that panel the places search
 * opens. An unknown name must give the empty state, a short prefix must list places, and tapping
 * the first row must end the places screen with RESULT_OK. The game screen must then drop the
 * panel and show a card's buttons.
 */
package social.game.socialnetwork.game;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.awt.Color;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.search.SearchPlacesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NoLocationTest {

    /**
     * With no location the search answers E.LNV and the game screen asks for one; the place I pick
     * becomes my location, and the search starts and shows the person searching there.
     */
    @Test
    public void aPickedPlaceStartsTheSearch() throws Exception {
        // Coordinates 0, 0 are the only thing in this test that puts Ann in the no-location state.
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 0, 0);
        People.searching("Bob", 27, AllProtosRefList.UserGender.Male, Color.BLUE);
        final Activity game = AppHost.signIn(ann);
        assertTrue("asked for a location", AppHost.waitFor(10000, () -> game.findViewById(R.id.noGeo).getVisibility() == View.VISIBLE));

        game.findViewById(R.id.tvEnterGeo).performClick();
        final Activity places = AppHost.follow(game, 5000, SearchPlacesActivity.class);
        ((EditText) places.findViewById(R.id.etSearch)).setText("Atlantis");
        // The empty state is checked first, so the next query is seen to replace a no-results
        // answer with rows.
        assertTrue("no such place", AppHost.waitFor(10000, () -> places.findViewById(R.id.noItemsContainer).getVisibility() == View.VISIBLE));
        ((EditText) places.findViewById(R.id.etSearch)).setText("Ky");
        final RecyclerView rows = (RecyclerView) places.findViewById(R.id.rvItems);
        assertTrue("places", AppHost.waitFor(10000, () -> rows.getChildCount() > 0));
        // The row's text view is tapped with raw touch events rather than performClick.
        tap(rows.getChildAt(0).findViewById(R.id.tvText));
        // The result code is read on the shadow before following, so a cancelled pick fails here
        // and not as a timeout.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(places).getResultCode());
        AppHost.follow(places, 5000, GameCreatingActivity.class);

        // Both parts are needed: the panel must be gone and a card's buttons must be shown.
        assertTrue("the search runs", AppHost.waitFor(20000, () -> game.findViewById(R.id.noGeo).getVisibility() == View.GONE
                && game.findViewById(R.id.buttonsContainer).getVisibility() == View.VISIBLE));
    }

    /**
     * Sends a down and an up at point 5, 5 of the view. Both events share one down time and are 50
     * ms apart, so the view gets a whole touch gesture.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
