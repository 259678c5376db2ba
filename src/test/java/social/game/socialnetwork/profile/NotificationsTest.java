/*
 * Another user likes the signed-in user and sends a present. The test opens the combined
 * notifications list from the profile icon, checks its two rows, and reads GetCounters to see the
 * new-like and new-gift counts cleared on the server. Back on the profile, the counter badge must
 * become INVISIBLE, and the likes entry lists one row.
 */
package social.game.socialnetwork.profile;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * The notifications list a like and a present from another user and mark both seen on the
     * server, so the profile badge hides; the likes entry lists the like alone.
     */
    @Test
    public void likesAndPresentsAreListedAndSeen() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        // The like and the present are both sent before sign-in, so they are already stored when
        // the profile loads.
        bob.call("UserProfile", "LikeDislikeUser", ann.userId);
        bob.call("UserProfile", "SendGiftToUser", AllProtosRefList.UserGiftDto.newBuilder()
                .setUserId(ann.userId).setGiftId("rose").setText("For you").build(), "en");
        ProfileActivity profile = ProfileSteps.openProfile(AppHost.signIn(ann));

        profile.findViewById(R.id.ivNotificationsIcon).performClick();
        Activity all = AppHost.follow(profile, 10000, LikePresentNotificationsActivity.class);
        assertTrue(AppHost.waitFor(5000, rows(all, 2)));
        assertTrue(AppHost.visibleTexts(all).contains("sent you a present"));
        // AppHost.settle is called before GetCounters, so the counts are read only after the list
        // has been shown.
        AppHost.settle();
        AllProtosList.UserCounterDto counters = AllProtosList.UserCounterDto.parseFrom(
                Base64.decode(ann.call("UserProfile", "GetCounters"), Base64.DEFAULT));
        // Both new counts read 0 only if opening the list marked the like and the present as seen.
        assertEquals(0, counters.getCountNewLikes());
        assertEquals(0, counters.getCountNewGifts());

        all.onBackPressed();
        final View badge = profile.findViewById(R.id.tvProfileCounter);
        assertTrue(AppHost.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // INVISIBLE, not GONE, is the state expected for the hidden badge.
                return badge.getVisibility() == View.INVISIBLE;
            }
        }));
        profile.findViewById(R.id.llLikes).performClick();
        Activity likes = AppHost.follow(profile, 10000, LikePresentNotificationsActivity.class);
        assertTrue(AppHost.waitFor(5000, rows(likes, 1)));
    }

    /**
     * Gives a condition that is true once the rvNotifications adapter holds exactly n items; the
     * view is looked up again on each call.
     */
    private static Callable<Boolean> rows(final Activity activity, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((RecyclerView) activity.findViewById(R.id.rvNotifications)).getAdapter().getItemCount() == n;
            }
        };
    }
}
