package social.game.socialnetwork.game;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.util.Base64;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyFansTest {

    /**
     * A person who likes me shows up on the game screen and, behind it, in my fans; clearing the fans
     * empties the list here and on the server, after which the start button only explains that one fan is
     * needed.
     */
    @Test
    public void aFanShowsUpAndIsCleared() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = People.searching("Bob", 27, AllProtosRefList.UserGender.Male, Color.BLUE);
        final Activity fans = People.openMyFans(ann, bob);
        assertEquals(View.VISIBLE, fans.findViewById(R.id.startGameActive).getVisibility());

        fans.findViewById(R.id.ivClearFans).performClick();
        assertTrue("the list emptied", AppHost.waitFor(5000, () -> !AppHost.visibleTexts(fans).contains("Bob,")));
        assertFalse(fans.findViewById(R.id.ivClearFans).isEnabled());
        assertTrue("the server forgot the fan", AppHost.waitFor(5000, () -> likesOf(bob, ann) == 0));

        fans.findViewById(R.id.startGame).performClick();
        assertTrue(AppHost.visibleTexts(fans).contains("You need at least 1 fans to start a game"));
    }

    private static int likesOf(Player reviewer, Player user) throws Exception {
        String dto = reviewer.call("GameSearch", "SubscribeReviewUser", user.userId);
        return AllProtosList.UserLikeChangedDto.parseFrom(Base64.getDecoder().decode(dto)).getCurrentLikes();
    }
}
