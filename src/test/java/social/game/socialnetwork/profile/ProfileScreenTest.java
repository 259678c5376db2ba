package social.game.socialnetwork.profile;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest {

    /**
     * My profile shows my name and age, the likes and presents others sent with the dot for new
     * ones, and my karma is the server's from sign-in on.
     */
    @Test
    public void profileShowsCountersAndKarma() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        Player cat = Player.register("Cat", 30, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        final double newcomer = Double.parseDouble(ann.call("UserProfile", "GetKarma"));
        Activity game = AppHost.signIn(ann);
        // right after sign-in, before any push: the karma of the counters fetched at start
        assertTrue(AppHost.waitFor(5000, () -> AccountUser.getCreateAccountUser().karma == newcomer));
        final ProfileActivity profile = ProfileSteps.openProfile(game);
        // The counters the screen asks for on opening come back first (their reply is also saved on the account).
        AppHost.waitFor(1000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        });

        bob.call("UserProfile", "LikeDislikeUser", ann.userId);
        cat.call("UserProfile", "LikeDislikeUser", ann.userId);
        bob.call("UserProfile", "SendGiftToUser", AllProtosRefList.UserGiftDto.newBuilder()
                .setUserId(ann.userId).setGiftId("rose").setText("hi").build(), "en");

        assertTrue(AppHost.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2".equals(((TextView) profile.findViewById(R.id.tvLikes)).getText().toString())
                        && "1".equals(((TextView) profile.findViewById(R.id.tvPresents)).getText().toString());
            }
        }));
        assertTrue(AppHost.visibleTexts(profile).contains("Ann, 25"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ivActiveNotifications).getVisibility());
        final double karma = Double.parseDouble(ann.call("UserProfile", "GetKarma"));
        assertTrue(AppHost.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountUser.getCreateAccountUser().karma == karma;
            }
        }));
    }
}
