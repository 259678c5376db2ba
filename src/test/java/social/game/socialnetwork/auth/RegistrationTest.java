/*
 * Walks the full registration through the app's screens and checks the result on the server
 * through a second user. First, an empty Next must show the photo prompt. Then a generated gallery
 * JPEG goes through the photo editor and the miniature chooser, and a camera opened and closed
 * without a shot must leave that photo. After that, a name and gender are entered and the game
 * screen opens. Finally, the other user reads the new profile back, and the GCM token has to
 * appear as the account's push token.
 */
package social.game.socialnetwork.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.image.CameraActivity;
import social.game.socialnetwork.game.GameCreatingActivity;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.profile.MiniatureChooserActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** A new user registers with name, gender, age and a photo from the gallery (kept when the camera is closed without a shot) and lands on the game screen. */
    @Test
    public void newUserRegistersWithPhoto() throws Exception {
        // Oleg exists only to read Rita's profile back from the server at the end.
        Player other = Player.register("Oleg", 33, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        Activity start = AppHost.follow(AppHost.launch(SplashActivity.class, new Intent()), 20000, StartActivity.class);
        start.findViewById(R.id.tvRegister).performClick();
        RegisterActivity register = (RegisterActivity) AppHost.follow(start, 10000, RegisterActivity.class);

        register.findViewById(R.id.tvNext).performClick();
        // With no photo chosen, Next keeps the user on this screen and shows the enter-photo
        // prompt.
        assertTrue(AppHost.visibleTexts(register).contains(register.getString(R.string.enter_photo)));

        register.findViewById(R.id.ivAddPhoto).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvGallery).performClick();
        // Answers the gallery request with a file URI of the generated JPEG.
        AppHost.answer(register, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        Activity editor = AppHost.follow(register, 10000, ProfilePhotoChooserActivity.class);
        editor.findViewById(R.id.tvDone).performClick();
        Activity miniature = AppHost.follow(editor, 10000, MiniatureChooserActivity.class);
        miniature.findViewById(R.id.tvDone).performClick();
        // Both Done steps lead back to the same register activity instance, which the steps below
        // keep using.
        AppHost.follow(miniature, 10000, RegisterActivity.class);
        // the camera opened from the chosen photo and closed without a shot leaves that photo
        ((ViewGroup) register.findViewById(R.id.avatarFrame)).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCamera).performClick();
        AppHost.follow(register, 10000, CameraActivity.class).findViewById(R.id.ivClose).performClick();
        AppHost.follow(register, 10000, RegisterActivity.class);
        ((EditText) register.findViewById(R.id.etName)).setText("Rita");
        register.findViewById(R.id.tvNext).performClick();
        Activity profile = AppHost.follow(register, 10000, RegisterProfileActivity.class);
        // The gender row gets real touch events from tap rather than performClick.
        tap(profile.findViewById(R.id.llWoman));
        profile.findViewById(R.id.tvDone).performClick();
        // The step that ends registration gets 30 s, the longest wait here.
        Activity game = AppHost.follow(profile, 30000, GameCreatingActivity.class);

        assertEquals(GameCreatingActivity.class, game.getClass());
        // GetGameUserById replies with Base64 text of the profile; the MIME decoder accepts line
        // breaks in it.
        AllProtosRefList.GameUserDto seen = AllProtosRefList.GameUserDto.parseFrom(java.util.Base64.getMimeDecoder().decode(
                other.call("UserProfile", "GetGameUserById", AccountUser.getCreateAccountUser().thisUserId)));
        assertEquals("Rita", seen.getFirstName());
        assertEquals(AllProtosRefList.UserGender.Female, seen.getGender());
        assertEquals(25, seen.getAge()); // the age in the middle of the picker as it opens on this screen
        // The photo URLs are checked by prefix only; the message argument shows the actual URL if
        // the check fails.
        assertTrue(seen.getPhotoUrl(), seen.getPhotoUrl().startsWith("https://prod-host.example:8096/api/files/"));
        assertTrue(seen.getThumbUrl(), seen.getThumbUrl().startsWith("https://prod-host.example:8096/api/files/"));
        // The GCM token of this device. The server may record it only after the game screen is
        // open, hence the wait below.
        final String token = InstanceID.getInstance(game).getToken(game.getString(R.string.gcm_defaultSenderId), "GCM", null);
        assertTrue(AppHost.waitFor(10000, () -> token.equals(StandInServer.started().pushTokenOf(AccountUser.getCreateAccountUser().thisUserId))));
    }

    /**
     * Writes a 400x300 single-colour JPEG into the app's external files directory to serve as the
     * gallery pick.
     */
    private static File photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "gallery.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Sends a down event and, 50 ms later in event time, an up event at the view's centre; for a
     * view of zero size the centre is 0,0.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
