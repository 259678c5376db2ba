/*
 * Walks from the signed-in screen to profile settings and opens the in-app camera from the
 * add-photo dialog. It then checks how the camera handles an empty capture and a close. The empty
 * capture must leave the camera open with a message, and closing must finish it with
 * RESULT_CANCELED, so the settings screen gets no photo.
 */
package social.game.socialnetwork.chat_game.image;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.PresentSteps;
import social.game.socialnetwork.profile.ProfileActivity;
import social.game.socialnetwork.profile.ProfileSettingsActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * With no camera app on the device the photo button's camera opens the in-app camera. The
     * device's camera gives an empty picture: it is refused with a line and the camera stays open for
     * another try; closing it gives no photo back.
     */
    @Test
    public void emptyPictureIsRefusedAndTheCameraStays() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Activity game = AppHost.signIn(ann);
        game.findViewById(R.id.vProfileButton).performClick();
        ProfileActivity profile = PresentSteps.follow(game, 10000, ProfileActivity.class);
        profile.findViewById(R.id.ivProfileSettingsIcon).performClick();
        ProfileSettingsActivity settings = PresentSteps.follow(profile, 10000, ProfileSettingsActivity.class);
        settings.findViewById(R.id.ivAddPhoto).performClick();
        // The add-photo tap shows a dialog, and the latest dialog shown is the one offering the
        // camera.
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.tvCamera).performClick();
        CameraActivity camera = PresentSteps.follow(settings, 10000, CameraActivity.class);

        camera.findViewById(R.id.ivCapture).performClick();
        // The device's camera gives an empty picture, so the capture shows this line instead of
        // returning a picture.
        assertTrue(AppHost.visibleTexts(camera).contains("The camera is not available"));
        // The camera stays open so the user can try again.
        assertFalse(camera.isFinishing());

        camera.findViewById(R.id.ivClose).performClick();
        assertTrue(camera.isFinishing());
        // RESULT_CANCELED tells the calling screen that no photo came back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }
}
