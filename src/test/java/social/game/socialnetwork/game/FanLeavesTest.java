/*
 * Checks that Ann's open fans screen drops Bob's entry and goes back to the inactive start button
 * when Bob, who is searching with a blue color, calls StopGameSearch. The entry is matched by the
 * text "Bob,". All three conditions are polled together for up to 10 s.
 */
package social.game.socialnetwork.game;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FanLeavesTest {

    /** A fan who stops searching (OnUserLeaveGameSearch) leaves my fans, and the start button is inactive again. */
    @Test
    public void aFanWhoLeavesTheSearchIsNoLongerMyFan() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = People.searching("Bob", 27, AllProtosRefList.UserGender.Male, Color.BLUE);
        final Activity fans = People.openMyFans(ann, bob);

        // The leave comes from Bob's own call, so Ann's app only learns of it from the server.
        bob.call("GameSearch", "StopGameSearch");

        assertTrue("the fan is gone", AppHost.waitFor(10000, () -> !AppHost.visibleTexts(fans).contains("Bob,")
                && fans.findViewById(R.id.startGame).getVisibility() == View.VISIBLE
                && fans.findViewById(R.id.startGameActive).getVisibility() == View.GONE));
    }
}
