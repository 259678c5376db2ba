/*
 * Covers saving profile edits when the settings screen is left with Back. With no change, Back
 * finishes at once. After the first name is cleared, a surname set and the male gender picked,
 * Back first keeps the screen open and it finishes only later. Another user's view of the profile
 * then shows the new surname and gender with the old first name.
 */
package social.game.socialnetwork.profile;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    /**
     * Back with nothing changed just closes; a new surname and gender are sent to the server on
     * Back, and the name left blank by mistake is put back to the old one.
     */
    @Test
    public void editsReachTheServerOnBack() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        ProfileActivity profile = ProfileSteps.openProfile(AppHost.signIn(ann));
        ProfileSettingsActivity unchanged = ProfileSteps.openSettings(profile);
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
        final ProfileSettingsActivity settings = ProfileSteps.openSettings(profile);

        ((EditText) settings.findViewById(R.id.etName)).setText("");
        ((EditText) settings.findViewById(R.id.etSurname)).setText("Smith");
        settings.findViewById(R.id.rlSex).performClick();
        Dialog sexPicker = ShadowDialog.getLatestDialog();
        // The gender option is driven with touch events through tap rather than performClick.
        tap(sexPicker.findViewById(R.id.llMan));
        sexPicker.dismiss();
        settings.onBackPressed();
        // With edits pending, Back does not finish at once; the wait below confirms the screen
        // closes before the server is read.
        assertFalse(settings.isFinishing());

        assertTrue(AppHost.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.isFinishing();
            }
        }));
        AllProtosRefList.GameUserDto seen = ProfileSteps.seenBy(bob, ann.userId);
        // The blank name was not sent as blank, since the server still holds Ann.
        assertEquals("Ann", seen.getFirstName());
        assertEquals("Smith", seen.getLastName());
        assertEquals(AllProtosRefList.UserGender.Male, seen.getGender());
    }

    /** A finger's tap: the gender buttons answer touches, and their press animation runs to its end. */
    private static void tap(View view) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same instant and at point (1, 1) make a tap inside the view's
        // bounds.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // One second of main-looper time passes before returning, because the caller dismisses the
        // dialog right after.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
