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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardModeTest {

    /** The person searching nearby comes up as a card; Yes likes them, and they hear that I like them. */
    @Test
    public void likingTheCardTellsThatPerson() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = People.searching("Bob", 27, AllProtosRefList.UserGender.Male, Color.BLUE).listen("GameSearch", "OnUserLikeYou");

        final Activity game = AppHost.signIn(ann);
        assertTrue("a card", AppHost.waitFor(20000, () -> game.findViewById(R.id.buttonsContainer).getVisibility() == View.VISIBLE));
        // a look at the card first: its like counter (SubscribeReviewUser) comes back before the like
        AppHost.waitFor(1000, () -> false);
        game.findViewById(R.id.YesBtn).performClick();

        assertEquals(ann.userId, People.userIdOf(People.awaitPush(bob, "OnUserLikeYou", 10000)));
    }
}
