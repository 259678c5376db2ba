/*
 * Sends two presents to the signed-in user before sign-in, opens the present grid from the profile
 * and waits for both items. It then checks through GetCounters that no new gifts remain on the
 * server. Tapping the second item must open the pager activity at that same position, showing the
 * present's message and the sender's name.
 */
package social.game.socialnetwork.profile;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.present.UserGift;
import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PresentListTest {

    /**
     * The presents received before are fetched from the server into the grid and count as seen;
     * the present tapped opens as the current card, with its sender and message.
     */
    @Test
    public void receivedPresentsShowAndOpen() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        send(bob, ann, "rose", "For you");
        send(bob, ann, "cake", "Again");
        ProfileActivity profile = ProfileSteps.openProfile(AppHost.signIn(ann));

        profile.findViewById(R.id.llPresents).performClick();
        final Activity list = AppHost.follow(profile, 10000, PresentListActivity.class);
        final RecyclerView grid = (RecyclerView) list.findViewById(R.id.rvPresents);
        assertTrue(AppHost.waitFor(5000, count(grid, 2)));
        AllProtosList.UserCounterDto counters = AllProtosList.UserCounterDto.parseFrom(
                Base64.decode(ann.call("UserProfile", "GetCounters"), Base64.DEFAULT));
        assertEquals(0, counters.getCountNewGifts());

        // The grid is measured and laid out at 1080 by 1600 so that position 1 has a bound view
        // holder; findViewHolderForAdapterPosition returns null for a position with no laid-out
        // view.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1600);
        // The expected message comes from the locally stored gifts at the same index 1, so the
        // test does not depend on which of the two presents sorts second.
        String message = UserGift.getMyPresents().get(1).presentMessage;
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity card = AppHost.follow(list, 10000, PresentListViewPaderActivity.class);
        // The pager must open on the tapped index, 1, not on the first card.
        assertEquals(1, ((ViewPager) card.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(AppHost.visibleTexts(card).contains(message));
        assertTrue(AppHost.visibleTexts(card).contains("Bob"));
    }

    private static void send(Player from, Player to, String giftId, String text) throws Exception {
        from.call("UserProfile", "SendGiftToUser", AllProtosRefList.UserGiftDto.newBuilder()
                .setUserId(to.userId).setGiftId(giftId).setText(text).build(), "en");
    }

    /**
     * Gives a condition that is true once the grid's adapter holds exactly n items.
     */
    private static Callable<Boolean> count(final RecyclerView grid, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() == n;
            }
        };
    }
}
