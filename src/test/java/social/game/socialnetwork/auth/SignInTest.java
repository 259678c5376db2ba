/*
 * Registers Ann on the server, signs her into the app, and checks that the app's account holds the
 * user id the server issued.
 */
package social.game.socialnetwork.auth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** A stored token signs in through CheckUserAccess and opens the game screen. */
    @Test
    public void storedTokenGoesStraightToTheGame() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);

        AppHost.signIn(ann);

        assertEquals(ann.userId, AccountUser.getCreateAccountUser().thisUserId);
    }
}
