/*
 * Checks that the Game filter, applied from the game screen, narrows the card stack to women. Ann
 * signs in alone, then Bob and Cat start searching. Once both cards are present, the filter screen
 * is opened, men are switched off, and the filter is applied. The filter's result goes back to the
 * game screen, and the adapter count of the card view then shows which people remain.
 */
package social.game.socialnetwork.game;

import android.app.Activity;
import android.os.Looper;
import android.widget.AdapterView;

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
import social.game.socialnetwork.search.FilterActivity;
import social.game.socialnetwork.search.SearchScreens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameFilterTest {

    /** From the game screen: with men switched off in the Game filter, the cards are the women searching only. */
    @Test
    public void theCardsFollowTheGameFilter() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        final Activity game = People.signInAlone(ann);
        People.searching("Bob", 27, AllProtosRefList.UserGender.Male, Color.BLUE);
        People.searching("Cat", 24, AllProtosRefList.UserGender.Female, Color.RED);
        // Advances the main looper's clock by eleven seconds, so that any task the screen posted
        // with a delay of up to that long runs before the cards are counted.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        final AdapterView<?> cards = (AdapterView<?>) game.findViewById(R.id.swipeFlingView);
        // Both searchers must be cards before filtering; otherwise the later counts would prove
        // nothing about the filter.
        assertTrue("two cards", AppHost.waitFor(20000, () -> cards.getAdapter() != null && cards.getAdapter().getCount() == 2));

        game.findViewById(R.id.ivFilterButton).performClick();
        Activity filter = AppHost.follow(game, 5000, FilterActivity.class);
        filter.findViewById(R.id.llMan).performClick();
        filter.findViewById(R.id.tvApply).performClick();
        // Hands the filter screen's result to the game screen, as Android would on finish.
        SearchScreens.returnResult(filter, game);

        assertTrue("Cat's card", AppHost.waitFor(10000, () -> cards.getAdapter().getCount() > 0));
        // This wait is expected to time out: for three seconds the count must never exceed one.
        assertFalse("Bob's card", AppHost.waitFor(3000, () -> cards.getAdapter().getCount() > 1));
    }
}
