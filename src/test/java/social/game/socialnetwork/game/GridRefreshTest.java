package social.game.socialnetwork.game;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.awt.Color;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GridRefreshTest {

    /**
     * Pulling the full grid down skips every person it showed: with one more person searching than
     * the grid holds (15 cells: five rows of three on this screen), only that person is left.
     */
    @Test
    public void pullingTheGridSkipsAllItShowed() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        List<Player> people = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            people.add(People.withPhoto("P" + i, 20 + i % 10, AllProtosRefList.UserGender.Male, new Color(10 * i, 100, 200)));
        }
        final Activity game = People.signInAlone(ann);
        game.findViewById(R.id.viewSwitcher).performClick();
        game.findViewById(R.id.smallLayout).performClick();
        final RecyclerView grid = (RecyclerView) game.findViewById(R.id.rvUsers);
        AppHost.waitFor(2000, () -> grid.getAdapter() != null);
        for (Player person : people) {
            People.startSearch(person);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue("a full grid", AppHost.waitFor(20000, () -> grid.getAdapter().getItemCount() == 15));

        pullDown((SwipeRefreshLayout) game.findViewById(R.id.swipeContainer));

        AppHost.waitFor(10000, () -> grid.getAdapter().getItemCount() == 1);
        assertEquals("the one not shown is left", 1, grid.getAdapter().getItemCount());
    }

    /** The end of a pull-down gesture: the layout calls its refresh listener (the gesture's animation needs drawing). */
    private static void pullDown(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
