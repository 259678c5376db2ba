/*
 * Checks the fans screen across a lost connection. Once the server drops Ann's connections, the
 * screen must show the no-internet banner and then reconnect. After that, Bob must be gone from
 * the list, the active start button hidden and the inactive one shown. The banner must appear
 * before the clock is advanced; otherwise the wait for it to go away would pass at once.
 */
package social.game.socialnetwork.game;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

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
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FansAfterReconnectTest {

    /** A lost connection wipes my fans when it comes back; the start button then goes inactive too. */
    @Test
    public void fansWipedByAReconnectLeaveNoActiveStart() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = People.searching("Bob", 27, AllProtosRefList.UserGender.Male, Color.BLUE);
        final Activity fans = People.openMyFans(ann, bob);

        // Only Ann's connections are dropped, so Bob's search is left as it was.
        StandInServer.started().dropConnectionsOf(ann.userId);
        assertTrue("offline", AppHost.waitFor(30000, () -> fans.findViewById(R.id.noInternet).getVisibility() == View.VISIBLE));
        // Advances the main looper's clock by six seconds so work posted on it with a delay can
        // run before the banner is expected to hide.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue("online again", AppHost.waitFor(20000, () -> fans.findViewById(R.id.noInternet).getVisibility() == View.GONE));

        // The list is checked only after reconnecting, since it is the reconnect that wipes the
        // fans.
        assertTrue("the list emptied", AppHost.waitFor(5000, () -> !AppHost.visibleTexts(fans).contains("Bob,")));
        assertEquals(View.GONE, fans.findViewById(R.id.startGameActive).getVisibility());
        assertEquals(View.VISIBLE, fans.findViewById(R.id.startGame).getVisibility());
    }
}
