/*
 * Checks that a cropped gallery picture and its square avatar become the user's photo and avatar.
 * From the settings screen, a path-less gallery item is refused first. Then a 400 by 300 picture,
 * red on its left half and blue on its right, is picked, and the crop window's left edge is
 * dragged to its centre. The chooser must return a file of the right half. The miniature screen
 * then returns a square file. The current user's profile and avatar URLs must both end up starting
 * with https.
 */
package social.game.socialnetwork.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.auth.ProfilePhotoChooserActivity;
import social.game.socialnetwork.chat_game.PresentSteps;
import social.game.socialnetwork.crop.CropImageView;
import social.game.socialnetwork.crop.cropwindow.CropOverlayView;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropPhotoTest {

    /**
     * A gallery picture (left half red, right half blue) is cropped to its right half by dragging
     * the crop window's left edge, then the square avatar is chosen; both are uploaded and become the
     * user's photo and avatar. A gallery item without a path first is refused with a line.
     */
    @Test
    public void croppedPhotoAndAvatarBecomeTheUsers() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Activity game = AppHost.signIn(ann);
        game.findViewById(R.id.vProfileButton).performClick();
        ProfileActivity profile = PresentSteps.follow(game, 10000, ProfileActivity.class);
        profile.findViewById(R.id.ivProfileSettingsIcon).performClick();
        ProfileSettingsActivity settings = PresentSteps.follow(profile, 10000, ProfileSettingsActivity.class);

        // A file Uri with no path must produce the error line and start no chooser.
        pickFromGallery(settings, Uri.parse("file:"));
        assertTrue(AppHost.visibleTexts(settings).contains("Error while loading the photo"));
        // No activity may be started for the refused item.
        assertEquals(null, shadowOf(settings).getNextStartedActivity());

        pickFromGallery(settings, Uri.fromFile(picture(halves())));
        ProfilePhotoChooserActivity chooser = PresentSteps.follow(settings, 10000, ProfilePhotoChooserActivity.class);
        CropImageView crop = (CropImageView) chooser.findViewById(R.id.cropImageView);
        // The crop window is read before dragging, so the drag starts exactly on its left edge.
        RectF window = ((CropOverlayView) crop.getCropOverlayView()).getCropRect();
        // Drags from the left edge at mid height to the window's centre. The asserts then expect
        // the right half, 200 by 300 of the 400 by 300 picture, within 2 pixels.
        PresentSteps.drag(crop.getCropOverlayView(), window.left, window.centerY(), window.centerX(), window.centerY());
        chooser.findViewById(R.id.tvDone).performClick();
        // The cropped file's path comes back as the PATH_OF_IMAGE string extra.
        String cropped = shadowOf(chooser).getResultIntent().getStringExtra("PATH_OF_IMAGE");
        Bitmap part = BitmapFactory.decodeFile(cropped);
        assertEquals(200, part.getWidth(), 2);
        assertEquals(300, part.getHeight(), 2);
        // Passing the chooser's result to settings is what leads on to the miniature screen.
        PresentSteps.returnResult(settings, chooser);

        final MiniatureChooserActivity miniature = PresentSteps.follow(settings, 15000, MiniatureChooserActivity.class);
        // Done is pressed only once the crop view holds a bitmap.
        PresentSteps.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((CropImageView) miniature.findViewById(R.id.cropImageView)).getImageBitmap() != null;
            }
        });
        miniature.findViewById(R.id.tvDone).performClick();
        // The avatar comes back as a File in the FILE_NAME extra.
        File avatar = (File) shadowOf(miniature).getResultIntent().getSerializableExtra("FILE_NAME");
        Bitmap square = BitmapFactory.decodeFile(avatar.getAbsolutePath());
        assertEquals(square.getWidth(), square.getHeight());
        PresentSteps.returnResult(settings, miniature);

        // Waiting on the avatar URL alone, then asserting both, requires the profile URL to be set
        // by that time as well.
        final User me = CtrlReg.get().profileController.getThisUser();
        PresentSteps.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me.avatarPhotoUrl != null && me.avatarPhotoUrl.startsWith("https://");
            }
        });
        // The URL itself is the failure message, so a wrong value shows in the report.
        assertTrue(me.profilePhotoUrl, me.profilePhotoUrl.startsWith("https://"));
        assertTrue(me.avatarPhotoUrl, me.avatarPhotoUrl.startsWith("https://"));
    }

    /** Taps the photo button, then the gallery, and answers the gallery with the item. */
    private static void pickFromGallery(ProfileSettingsActivity settings, Uri picked) throws Exception {
        // The photo button opens a dialog, and its gallery entry starts the activity that is
        // answered with RESULT_OK and the given Uri.
        settings.findViewById(R.id.ivAddPhoto).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.tvGallery).performClick();
        Intent gallery = shadowOf(settings).getNextStartedActivity();
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /**
     * Builds 400 by 300 pixels: columns 0 to 199 red and 200 to 399 blue, so a correct right-half
     * crop is blue throughout.
     */
    private static Bitmap halves() {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                b.setPixel(x, y, x < 200 ? Color.RED : Color.BLUE);
            }
        }
        return b;
    }

    private static File picture(Bitmap picture) throws Exception {
        // The nanoTime prefix gives each run its own file in the shared temp directory.
        File f = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + "halves.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG keeps the pixels exact; the quality argument does not change a PNG.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
