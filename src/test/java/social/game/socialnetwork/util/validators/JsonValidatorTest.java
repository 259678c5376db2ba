/*
 * Checks JsonValidator's defaults. validateUrlString gives "" for a local file URI, null or a bare
 * file name, and returns an https URL unchanged. The parse helpers give null for a missing string
 * key, 0 for a value that is not a number, and false for a value that is not a boolean.
 */
package social.game.socialnetwork.util.validators;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonValidatorTest {

    @Test
    public void localFilesAndNullsAreNotSentAsUrls() {
        assertEquals("", JsonValidator.validateUrlString("file:///sdcard/photo.jpg"));
        assertEquals("", JsonValidator.validateUrlString(null));
        // A bare file name with no scheme also gives "".
        assertEquals("", JsonValidator.validateUrlString("a.jpg"));
        assertEquals("https://prod-host.example:8096/api/files/x.jpg",
                JsonValidator.validateUrlString("https://prod-host.example:8096/api/files/x.jpg"));
    }

    @Test
    public void missingOrWrongKeysGiveDefaults() throws Exception {
        JSONObject json = new JSONObject("{\"text\":\"hi\",\"n\":\"x\"}");
        assertEquals("hi", JsonValidator.parseString(json, "text"));
        assertEquals(null, JsonValidator.parseString(json, "none"));
        // "x" is not a number, so parseInteger falls back to 0.
        assertEquals(0, JsonValidator.parseInteger(json, "n"));
        // "hi" is not a boolean, so parseBoolean gives false.
        assertFalse(JsonValidator.parseBoolean(json, "text"));
    }
}
