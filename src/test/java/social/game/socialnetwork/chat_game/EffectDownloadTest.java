/*
 * Checks the effect catalogue after sign-in. It waits for the unbundled sparkle effect to get a
 * file path, compares that file byte for byte with the server's copy, and checks that a bundled
 * effect keeps its x3 asset path. It then opens the place-effect screen for Bob and waits for the
 * effect image to be drawn, which has to come from the downloaded file.
 */
package social.game.socialnetwork.chat_game;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.crop.CropImageView;
import social.game.socialnetwork.model.effect.Effect;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EffectDownloadTest {

    /**
     * The effect catalogue after sign-in: the three effects the app bundles are taken from its assets
     * (at this screen's density, x3), any other is downloaded through the file API, and the effect
     * screen shows a downloaded one from its file (ApngLoader).
     */
    @Test
    public void unbundledEffectIsDownloadedAndShownFromItsFile() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        // Bob is needed only as the user the effect is placed on.
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        AppHost.signIn(ann);
        // A file path on sparkle means its download has finished.
        PresentSteps.waitFor(15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Effect sparkle = Effect.selectById("sparkle");
                return sparkle != null && sparkle.effectPath != null;
            }
        });

        Effect sparkle = Effect.selectById("sparkle");
        assertFalse(sparkle.isPreloaded);
        // The downloaded file must equal, byte for byte, the file the server serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/standin/files/effect-sparkle.png").toPath()),
                Files.readAllBytes(new File(sparkle.effectPath).toPath()));
        Effect kaka = Effect.selectById("707F7D4B-0E47-4099-A7BC-5A3F19E83272");
        assertTrue(kaka.isPreloaded);
        // Bundled effects keep an asset path at the x3 density instead of a file path.
        assertEquals("kaka/kaka_x3.png", kaka.effectPath);
        assertNotNull(Effect.selectById(Effect.EFFECT_PAINT_ID));

        PresentSteps.openProfile("Bob");
        final PlaceEffectActivity place = AppHost.launch(PlaceEffectActivity.class, new Intent()
                .putExtra(PlaceEffectActivity.EFFECT_ID, "sparkle").putExtra(PlaceEffectActivity.USER_ID, bob.userId));
        final CropImageView photo = (CropImageView) place.findViewById(R.id.cropImageView);
        PresentSteps.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photo.getIvEffect().getDrawable() != null;
            }
        });
        Drawable shown = photo.getIvEffect().getDrawable();
        assertNotNull(shown);
        // Sparkle has no preloaded image, so the drawable shown can only come from its downloaded
        // file.
        assertEquals(null, Effect.getPreloadedEffect("sparkle"));
    }
}
