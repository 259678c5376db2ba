/*
 * Makes the app's user the idol of a short game with two fan players. It waits for the choice
 * screen, opens Gus's card, and chooses him. The idol must then see the congratulations result,
 * and both fans must receive Gus's id in the favourite push.
 */
package social.game.socialnetwork.chat_game;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import java.util.Arrays;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChooseFavouriteTest {

    /**
     * The app's user is the idol of a short game; when the questions are over the choice screen lists
     * both fans, the idol picks Gus and confirms: both fans hear Gus is the favourite, the idol sees the result.
     */
    @Test
    public void idolChoosesTheFavourite() throws Exception {
        // Shorter game times, so the questions end within the 40 s wait below.
        GameSetup.shortTimes(12, 4, 40);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        Player fay = Player.register("Fay", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player gus = Player.register("Gus", 26, AllProtosRefList.UserGender.Male, 50.44, 30.51);
        Activity screen = AppHost.signIn(ida);
        // The fans subscribe before the game starts, so the favourite push cannot arrive before
        // the handler exists.
        fay.listen("GameSearch", "OnNotifySelectionFavorite");
        gus.listen("GameSearch", "OnNotifySelectionFavorite");
        GameSetup.start(ida, fay, gus);

        ChooseWinnerActivity choice = GameSetup.follow(screen, 40000, ChooseWinnerActivity.class);
        GameSetup.pass(300);
        assertTrue(AppHost.visibleTexts(choice).containsAll(Arrays.asList("Fay", "Gus")));
        RecyclerView fans = (RecyclerView) choice.findViewById(R.id.rvFans);
        View gusCard = GameSetup.findText(fans, "Gus");
        // Climbs from the text view up to the card that is a direct child of the list, which is
        // the view that takes the click.
        while (gusCard.getParent() != fans) {
            gusCard = (View) gusCard.getParent();
        }
        gusCard.performClick();
        UserProfileChooserActivity profile = GameSetup.follow(choice, 5000, UserProfileChooserActivity.class);
        profile.findViewById(R.id.tvChoose).performClick();

        GameEndResultActivity result = GameSetup.follow(profile, 5000, GameEndResultActivity.class);
        assertTrue(AppHost.visibleTexts(result).contains("Congratulations!"));
        assertEquals(View.VISIBLE, result.findViewById(R.id.tvPrivateChatYouIdol).getVisibility());
        // The first argument of the push is the chosen fan's user id.
        assertEquals(gus.userId, fay.awaitPush("OnNotifySelectionFavorite", 3000)[0].getAsString());
        assertEquals(gus.userId, gus.awaitPush("OnNotifySelectionFavorite", 3000)[0].getAsString());
    }
}
