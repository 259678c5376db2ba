/*
 * Opens a player's profile from the game screen's drawer. The player is a fan registered with an
 * empty first name. The profile pager must show that fan's age, 33, and the position "2 of 2".
 */
package social.game.socialnetwork.chat_game;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.chat_game.chat.ChatGameActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayerProfilesTest {

    /**
     * A fan opens the drawer and the profile of a fan who gave no name:
     * the pager shows that player's age and "2 of 2".
     */
    @Test
    public void fanLooksAtANamelessPlayer() throws Exception {
        Player fay = Player.register("Fay", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        // The empty first name is the case under test, and the age 33 is what the profile must
        // show.
        Player nameless = Player.register("", 33, AllProtosRefList.UserGender.Male, 50.44, 30.51);
        Activity screen = AppHost.signIn(fay);
        // The nameless player is the second fan given to start, behind Fay.
        GameSetup.start(ida, fay, nameless);
        ChatGameActivity game = GameSetup.follow(screen, 30000, ChatGameActivity.class);

        // openPlayer compares first names with equals, so an empty string finds the nameless
        // entry. It fails if no drawer row matches.
        GameSetup.openPlayer(game, "");

        UsersProfilesActivity profiles = GameSetup.follow(game, 5000, UsersProfilesActivity.class);
        List<String> texts = AppHost.visibleTexts(profiles);
        // The visible texts go into the failure message, so a miss shows what the pager showed
        // instead.
        assertTrue(texts.toString(), texts.contains("33") && texts.contains("2 of 2"));
    }
}
