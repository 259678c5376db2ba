/*
 * Checks the like-push toggle on the notification settings screen, which the open helper reaches
 * from the settings row. The toggle starts on, a tap turns it off and stores false in
 * PushSettingsHelper, and reopening the screen shows the stored value.
 */
package social.game.socialnetwork.profile;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.App.push.PushSettingsHelper;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.views.Toggle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    /** Like pushes start on; turning the toggle off is kept and shown the next time. */
    @Test
    public void likePushesCanBeTurnedOff() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        ProfileSettingsActivity settings = ProfileSteps.openSettings(ProfileSteps.openProfile(AppHost.signIn(ann)));

        Activity pushes = open(settings);
        Toggle likes = (Toggle) pushes.findViewById(R.id.Likes);
        assertTrue(likes.isToggleSelected());
        likes.performClick();
        // The setting is read straight from PushSettingsHelper with no wait, so the tap must store
        // it at once.
        assertFalse(PushSettingsHelper.getLike());

        pushes.findViewById(R.id.ivBack).performClick();
        assertTrue(pushes.isFinishing());
        // A fresh screen opened after Back must show the toggle from the stored setting, not from
        // the finished screen's state.
        assertFalse(((Toggle) open(settings).findViewById(R.id.Likes)).isToggleSelected());
    }

    /**
     * Taps the notifications row and returns the NotificationSettinfsActivity that opens.
     */
    private static Activity open(ProfileSettingsActivity settings) throws Exception {
        settings.findViewById(R.id.rlNotifications).performClick();
        return AppHost.follow(settings, 10000, NotificationSettinfsActivity.class);
    }
}
