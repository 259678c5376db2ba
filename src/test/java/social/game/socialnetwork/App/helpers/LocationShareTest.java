package social.game.socialnetwork.App.helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationShareTest {

    /** Once signed in, the phone's known fix goes to the server, and other people see Ann in its city. */
    @Test
    public void knownFixMovesMeToItsCityOnceSignedIn() throws Exception {
        Gps.fix(Gps.on(), 49.84, 24.03);
        final Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        final Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        assertEquals("Kyiv", cityOf(ann, bob));

        AppHost.signIn(ann);

        assertTrue(AppHost.waitFor(10000, () -> "Lviv".equals(cityOf(ann, bob))));
        assertTrue(AppHost.waitFor(5000, () -> "Lviv".equals(CtrlReg.get().profileController.getThisUser().city)));
    }

    /** The city of the user as another person sees it on the server. */
    private static String cityOf(Player user, Player viewer) throws Exception {
        return AllProtosRefList.GameUserDto.parseFrom(Base64.getMimeDecoder().decode(
                viewer.call("UserProfile", "GetGameUserById", user.userId, "en"))).getCity();
    }
}
