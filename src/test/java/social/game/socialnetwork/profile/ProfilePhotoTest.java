/*
 * Runs the profile photo flow end to end. A PNG copied into the app cache is handed back as the
 * gallery result, then goes through ProfilePhotoChooserActivity and MiniatureChooserActivity.
 * Another user's view must then report both a photo URL and a thumb URL from the server. The done
 * helper chains the chooser steps, each waiting for its crop image before tapping Done.
 */
package social.game.socialnetwork.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.auth.ProfilePhotoChooserActivity;
import social.game.socialnetwork.crop.CropImageView;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {

    /**
     * From the profile screen: a gallery photo is cropped and uploaded, its miniature chosen and
     * uploaded, and other people then see both.
     */
    @Test
    public void galleryPhotoBecomesMyPhotoAndAvatar() throws Exception {
        final Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        final Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        // An image from the repository's stubs folder is copied into the app cache dir, and that
        // file's Uri becomes the gallery result.
        Files.copy(new File("stubs/standin/files/gift-rose.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ProfileActivity profile = ProfileSteps.openProfile(AppHost.signIn(ann));

        profile.findViewById(R.id.noProfileImage).performClick();
        // The photo tap opens a dialog whose gallery option asks for an activity result, which
        // AppHost.answer supplies with the photo's Uri.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvGallery).performClick();
        AppHost.answer(profile, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Activity miniature = done(AppHost.follow(profile, 10000, ProfilePhotoChooserActivity.class), MiniatureChooserActivity.class);
        done(miniature, ProfileActivity.class);

        // Success is judged from Bob's view of Ann, so both uploads must have reached the server,
        // not just changed Ann's screen.
        assertTrue(AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                AllProtosRefList.GameUserDto seen = ProfileSteps.seenBy(bob, ann.userId);
                return seen.getPhotoUrl().length() > 0 && seen.getThumbUrl().length() > 0;
            }
        }));
    }

    /** Taps Done on the chooser once its photo shows, and follows the app to the next screen. */
    private static Activity done(final Activity chooser, Class<? extends Activity> next) throws Exception {
        // Done is tapped only once the CropImageView holds a bitmap, that is, after the image has
        // loaded.
        assertTrue(AppHost.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((CropImageView) chooser.findViewById(R.id.cropImageView)).getImageBitmap() != null;
            }
        }));
        chooser.findViewById(R.id.tvDone).performClick();
        Activity top = AppHost.follow(chooser, 15000, next);
        assertTrue(next.isInstance(top));
        return top;
    }
}
