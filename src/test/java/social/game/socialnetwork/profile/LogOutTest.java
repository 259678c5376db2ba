/*
 * Walks through leaving the account from settings. The Exit row opens a warning activity, where
 * Cancel finishes it without signing out and Exit returns to StartActivity. A favourite emoji
 * saved beforehand as a SmileRecord shows that local account data, not only the user row, is
 * wiped.
 */
package social.game.socialnetwork.profile;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.App.conrollers.ConnectionController;
import social.game.socialnetwork.auth.StartActivity;
import social.game.socialnetwork.model.settings.SmileRecord;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogOutTest {

    /**
     * An account without Facebook is warned first (Cancel only closes the warning); Exit goes back
     * to the start screen with the token and the account's data gone, favourite emoji too.
     */
    @Test
    public void exitWarnsThenClearsTheAccount() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        ProfileSettingsActivity settings = ProfileSteps.openSettings(ProfileSteps.openProfile(AppHost.signIn(ann)));
        // The record is saved before any exit, so an empty SmileRecord table afterwards can only
        // come from the Exit step.
        SmileRecord favourite = new SmileRecord();
        favourite.smile = "\uD83D\uDE00";
        favourite.saveSafe();

        settings.findViewById(R.id.rlExit).performClick();
        Activity warning = AppHost.follow(settings, 10000, ExitActivity.class);
        warning.findViewById(R.id.llCancel).performClick();
        assertTrue(warning.isFinishing());
        // The token is still the one registration gave, which shows Cancel did not sign out.
        assertEquals(ann.token, ConnectionController.get().getAuthToken());

        settings.findViewById(R.id.rlExit).performClick();
        warning = AppHost.follow(settings, 10000, ExitActivity.class);
        warning.findViewById(R.id.tvExit).performClick();
        Activity start = AppHost.follow(warning, 10000, StartActivity.class);

        assertTrue(start instanceof StartActivity);
        // After Exit the auth token is null, the user row for ann.userId is gone and no
        // SmileRecord is left.
        assertNull(ConnectionController.get().getAuthToken());
        assertNull(User.selectById(ann.userId));
        assertEquals(0, SmileRecord.selectAll().size());
    }
}
