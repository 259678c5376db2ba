/*
 * Covers the paint editor reached from effects in a personal chat with Bob, who acts from the
 * server side. First, effect 0 opens the editor with no picture, and the editor reports this and
 * finishes at once. Then effect 1 opens the placement screen, whose painter button opens the
 * editor on the loaded picture. After a stroke is painted and saved, results are handed back
 * screen by screen from the innermost out, and the message Bob receives must carry two images, the
 * second one an uploaded file.
 */
package social.game.socialnetwork.chat_game.image;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.GameMakeEffectOrPresentActivity;
import social.game.socialnetwork.chat_game.PlaceEffectActivity;
import social.game.socialnetwork.chat_game.PresentSteps;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.crop.CropImageView;
import social.game.socialnetwork.profile.OtherUserProfileActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaintTest {

    /**
     * The paint item on a person with no photo says no file was selected and closes; then, placing
     * an effect, the user paints on the picture (size, colour, transparency, a stroke), saves, and the
     * painted picture is uploaded and reaches the person with the effect.
     */
    @Test
    public void paintedPictureIsSentWithTheEffect() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        // Bob listens before anything is sent, so the effect message is caught.
        bob.listen("Chat", "ReceiveMessage");
        AppHost.signIn(ann);
        OtherUserProfileActivity profile = PresentSteps.openProfile("Bob");
        PersonalChatActivity chat = PresentSteps.openEffects(profile);

        GameMakeEffectOrPresentActivity picker = PresentSteps.chooseEffect(chat, 0);
        // Applying effect 0 opens the editor with no image to paint on.
        PresentSteps.page(picker, 0).findViewById(R.id.tvApply).performClick();
        ImageEditActivity nothing = PresentSteps.follow(picker, 10000, ImageEditActivity.class);
        assertTrue(AppHost.visibleTexts(nothing).contains("No file selected"));
        // The editor finishes by itself right after showing the line.
        assertTrue(nothing.isFinishing());
        // Results go back from the innermost screen out: first editor to picker, then picker to
        // chat.
        PresentSteps.returnResult(picker, nothing);
        PresentSteps.returnResult(chat, picker);

        picker = PresentSteps.chooseEffect(chat, 1);
        // Page 1 matches effect 1, which was chosen on the line above.
        PresentSteps.page(picker, 1).findViewById(R.id.tvApply).performClick();
        final PlaceEffectActivity place = PresentSteps.follow(picker, 10000, PlaceEffectActivity.class);
        final CropImageView photo = (CropImageView) place.findViewById(R.id.cropImageView);
        // The painter needs the picture loaded and its back view laid out, shown by a non-null
        // bitmap and a width above zero.
        PresentSteps.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photo.getImageBitmap() != null && photo.getBackImageView().getWidth() > 0;
            }
        });
        place.findViewById(R.id.ivPainter).performClick();
        final ImageEditActivity edit = PresentSteps.follow(place, 10000, ImageEditActivity.class);
        final ViewGroup frame = (ViewGroup) edit.findViewById(R.id.frame);
        // The editor is ready when the frame holds two children and the second one, the drawing
        // surface, has a width.
        PresentSteps.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return frame.getChildCount() == 2 && frame.getChildAt(1).getWidth() > 0;
            }
        });
        // Pen size 1 and colour 3 are each picked from the panel their button opens; the
        // transparency button is only tapped.
        edit.findViewById(R.id.ivPenSize).performClick();
        edit.findViewById(R.id.ivSize1).performClick();
        edit.findViewById(R.id.ivColorPicker).performClick();
        edit.findViewById(R.id.color3).performClick();
        edit.findViewById(R.id.ivOpacity).performClick();
        View canvas = frame.getChildAt(1);
        // Draws a horizontal stroke across the middle half at mid height; for a 400 by 600 canvas
        // it runs from (100, 300) to (300, 300).
        PresentSteps.drag(canvas, canvas.getWidth() / 4f, canvas.getHeight() / 2f, canvas.getWidth() * 3 / 4f, canvas.getHeight() / 2f);
        edit.findViewById(R.id.tvSave).performClick();
        // The saved picture goes back to the placement screen, which is then confirmed with ivOk.
        PresentSteps.returnResult(place, edit);
        place.findViewById(R.id.ivOk).performClick();
        PresentSteps.returnResult(picker, place);
        PresentSteps.returnResult(chat, picker);

        // The push's first value is a Base64 MessageDto, and the 15000 ms wait is longer than the
        // waits used elsewhere in these tests.
        AllProtosRefList.MessageDto effect = AllProtosRefList.MessageDto.parseFrom(Base64.getMimeDecoder().decode(
                PresentSteps.awaitPush(bob, "ReceiveMessage", 15000)[0].getAsString()));
        // Two images are expected, and the second is checked below.
        assertEquals(2, effect.getImagesCount());
        // The URL also serves as the assertion message, so a failure prints it.
        assertTrue(effect.getImages(1).getUrl(), effect.getImages(1).getUrl().contains("/api/files/"));
    }
}
