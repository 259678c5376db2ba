/*
 * Starts the app with a Facebook id and first name, set as properties, that no account in this
 * test was registered with. Tapping the Facebook entry must then lead on to registration: the
 * photo editor opens with the Facebook picture URL, and the register screen holds the id and the
 * prefilled name.
 */
package social.game.socialnetwork.auth;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookNewAccountTest {

    /**
     * A Facebook account the server does not know goes on to registration, prefilled from Facebook:
     * the name, and the Facebook picture opened in the photo editor.
     */
    @Test
    public void unknownAccountGoesToRegistration() throws Exception {
        System.setProperty("facebook.standin.id", "100000000000042");
        System.setProperty("facebook.standin.first_name", "Fay");
        // No Player registers here, so the server is started directly.
        AppHost.ensureServer();
        Activity start = AppHost.follow(AppHost.launch(SplashActivity.class, new Intent()), 20000, StartActivity.class);

        start.findViewById(R.id.tvEnterViaFacebook).performClick();
        Activity editor = AppHost.follow(start, 20000, ProfilePhotoChooserActivity.class);

        assertEquals(ProfilePhotoChooserActivity.class, editor.getClass());
        // The picture URL is built from the Facebook id.
        assertTrue(editor.getIntent().getStringExtra("URL").startsWith("https://graph.facebook.com/100000000000042/picture"));
        // The register screen stays open under the photo editor, so its intent and name field can
        // still be read.
        RegisterActivity register = AppHost.opened(RegisterActivity.class);
        assertEquals("100000000000042", register.getIntent().getStringExtra("fbUserId"));
        assertEquals("Fay", ((EditText) register.findViewById(R.id.etName)).getText().toString());
    }
}
