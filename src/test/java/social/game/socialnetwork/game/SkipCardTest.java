/*
 * Checks that Next skips the shown card without liking the person. Bob searches and listens for
 * like pushes. Ann signs in and waits for the card's buttons, then presses NextBtn. The screen
 * must reach its no-people state, the server must suggest nobody to Ann, and Bob must receive no
 * like.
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SkipCardTest {

    /**
     * Next skips the card: the server no longer suggests that person to me, the stack ends in the "no people
     * near" state, and the skipped person gets no like.
     */
    @Test
    public void aSkippedPersonIsNotSuggestedAgain() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        // Listening starts before Ann acts, so a like sent by Next would be caught.
        Player bob = People.searching("Bob", 27, AllProtosRefList.UserGender.Male, Color.BLUE).listen("GameSearch", "OnUserLikeYou");
        final Activity game = AppHost.signIn(ann);
        assertTrue("a card", AppHost.waitFor(20000, () -> game.findViewById(R.id.buttonsContainer).getVisibility() == View.VISIBLE));

        game.findViewById(R.id.NextBtn).performClick();

        assertTrue("no people near", AppHost.waitFor(10000, () -> game.findViewById(R.id.noPeopleNear).getVisibility() == View.VISIBLE));
        AllProtosRefList.List_GameUserDto suggested = AllProtosRefList.List_GameUserDto.parseFrom(
                ann.callChunked("GameSearch", "GetGameSuggestedUsers", 24, "en"));
        assertEquals(0, suggested.getItemsCount());
        // Player.awaitPush throws AssertionError when no push arrives within 500 ms. A push that
        // does arrive leads to an IllegalStateException, which this catch does not take, so the
        // test fails.
        try {
            bob.awaitPush("OnUserLikeYou", 500);
            throw new IllegalStateException("Bob was liked");
        } catch (AssertionError noLike) {
            // skipped, not liked
        }
    }
}
