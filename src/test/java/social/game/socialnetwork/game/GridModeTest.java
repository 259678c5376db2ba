package social.game.socialnetwork.game;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.awt.Color;
import java.time.Duration;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GridModeTest {

    /**
     * Alone in the search the game screen leaves its demo top for the normal one; there the grid is
     * chosen, the person who starts searching later fills a cell, and tapping the cell likes them.
     */
    @Test
    public void tappingAGridCellLikesThatPerson() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        final Activity game = People.signInAlone(ann);

        Player carl = People.searching("Carl", 30, AllProtosRefList.UserGender.Male, Color.GREEN).listen("GameSearch", "OnUserLikeYou");
        game.findViewById(R.id.viewSwitcher).performClick();
        game.findViewById(R.id.smallLayout).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        final RecyclerView grid = (RecyclerView) game.findViewById(R.id.rvUsers);
        assertTrue("a cell", AppHost.waitFor(10000, () -> grid.getChildCount() == 1));
        grid.getChildAt(0).performClick();

        assertEquals(ann.userId, People.userIdOf(People.awaitPush(carl, "OnUserLikeYou", 10000)));
    }
}
