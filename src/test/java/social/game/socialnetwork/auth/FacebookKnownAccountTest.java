/*
 * Registers Gus with a Facebook id and puts the same id in the facebook.standin.id property before
 * the app starts. It then checks that tapping the Facebook entry leads to the game screen, signed
 * in as Gus.
 */
package social.game.socialnetwork.auth;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.game.GameCreatingActivity;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FacebookKnownAccountTest {

    /** A Facebook account that registered before goes straight to the game screen as that user. */
    @Test
    public void knownAccountGoesStraightIn() throws Exception {
        // Set before launch; it matches the id passed to the registration below, which is what
        // makes the account known to the server.
        System.setProperty("facebook.standin.id", "100000000000077");
        Player gus = Player.register("Gus", 30, AllProtosRefList.UserGender.Male, 50.45, 30.52, "100000000000077");
        Activity start = AppHost.follow(AppHost.launch(SplashActivity.class, new Intent()), 20000, StartActivity.class);

        start.findViewById(R.id.tvEnterViaFacebook).performClick();
        Activity top = AppHost.follow(start, 20000, GameCreatingActivity.class);

        assertEquals(GameCreatingActivity.class, top.getClass());
        // Compares the app's signed-in id with the one the server issued at registration.
        assertEquals(gus.userId, AccountUser.getCreateAccountUser().thisUserId);
    }
}
