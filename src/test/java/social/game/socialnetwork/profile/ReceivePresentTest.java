/*
 * Signs Ann in and opens her received presents through the profile tab. While that list is open,
 * Bob sends her a gift with his own server call instead of through the screen. The test then waits
 * for the grid to hold exactly one tile, opens that tile, and checks that the card shows both the
 * message and the giver's name.
 */
package social.game.socialnetwork.profile;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.PresentSteps;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReceivePresentTest {

    /**
     * While the user looks at the presents received, another person gives one (OnSendGift): it
     * joins the grid, and its card shows the giver and the message.
     */
    @Test
    public void aPresentGivenMeanwhileJoinsTheGrid() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        Activity game = AppHost.signIn(ann);
        game.findViewById(R.id.vProfileButton).performClick();
        ProfileActivity profile = PresentSteps.follow(game, 10000, ProfileActivity.class);
        profile.findViewById(R.id.llPresents).performClick();
        PresentListActivity presents = PresentSteps.follow(profile, 10000, PresentListActivity.class);

        // The gift goes through Bob's call, not Ann's screens, so the open list can only grow from
        // what the app receives while it is showing.
        bob.call("UserProfile", "SendGiftToUser", AllProtosRefList.UserGiftDto.newBuilder()
                .setUserId(ann.userId).setDonatorId(bob.userId).setGiftId("cake").setText("hello Ann").build(), "en");
        final RecyclerView grid = (RecyclerView) presents.findViewById(R.id.rvPresents);
        PresentSteps.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A RecyclerView makes its child views only during layout, so each poll measures
                // it and lays it out at 1080 by 1600 before counting; without this, the child
                // count could stay 0.
                grid.measure(0, 0);
                grid.layout(0, 0, 1080, 1600);
                return grid.getChildCount() == 1;
            }
        });
        grid.getChildAt(0).performClick();
        final PresentListViewPaderActivity card = PresentSteps.follow(presents, 10000, PresentListViewPaderActivity.class);

        // The card may fill in after it opens, so the test waits up to 5 s for the message.
        PresentSteps.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.visibleTexts(card).contains("hello Ann");
            }
        });
        // Passing the visible texts as the failure message shows what the card held instead of the
        // message.
        assertTrue(AppHost.visibleTexts(card).toString(), AppHost.visibleTexts(card).contains("hello Ann"));
        assertTrue(AppHost.visibleTexts(card).contains("Bob"));
    }
}
