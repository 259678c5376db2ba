/*
 * Walks a gallery photo from Ann's chat to Bob. The add panel's gallery button starts an activity
 * for result, and the test answers it with a copied PNG. The image editor then opens, Save
 * finishes it, and its result is handed back to the chat, which must upload and send the photo.
 * Bob listens for ReceiveMessage first, so the sent MessageDto can be checked for content type 2,
 * two images and https URLs.
 */
package social.game.socialnetwork.chat_personal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.image.ImageEditActivity;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SendPhotoTest {

    /** A picture from the gallery goes through the editor, is uploaded and reaches the other person as a photo. */
    @Test
    public void aGalleryPictureReachesTheOtherPerson() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        bob.listen("Chat", "ReceiveMessage");
        PersonalChatActivity chat = ChatSteps.chatAfterHello(ann, bob);

        chat.findViewById(R.id.ivAdd).performClick();
        // Layout after opening the add panel is needed so the gallery button inside llAdd can be
        // found and clicked.
        ChatSteps.layout(chat);
        chat.findViewById(R.id.llAdd).findViewById(R.id.ivGallery).performClick();
        ShadowActivity shadowChat = Shadows.shadowOf(chat);
        ShadowActivity.IntentForResult gallery = shadowChat.getNextStartedActivityForResult();
        // One entry is also taken off the application's queue of started activities; its value is
        // discarded.
        Shadows.shadowOf(chat.getApplication()).getNextStartedActivity();
        // 192 is the request code the chat used for the gallery pick, and the result is delivered
        // back under it.
        assertEquals(192, gallery.requestCode);
        File picture = new File(chat.getCacheDir(), "picked.png");
        Files.copy(new File("stubs/standin/files/gift-rose.png").toPath(), picture.toPath());
        // The copied file sits in the app's cache dir and is returned as a file Uri with
        // RESULT_OK, as a gallery would return it.
        shadowChat.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        final ImageEditActivity edit = (ImageEditActivity) AppHost.follow(chat, 10000, ImageEditActivity.class);
        final View save = edit.findViewById(R.id.tvSave);
        // Save is clicked again on each poll, with up to 300 ms for the editor to finish each
        // time, until it finishes or 10 s pass.
        assertTrue(AppHost.waitFor(10000, () -> {
            save.performClick();
            AppHost.waitFor(300, () -> edit.isFinishing());
            return edit.isFinishing();
        }));
        // The editor's result code and intent are passed to the chat by hand, keyed by the
        // editor's own intent, so the chat's result handler runs.
        shadowChat.receiveResult(edit.getIntent(), Shadows.shadowOf(edit).getResultCode(), Shadows.shadowOf(edit).getResultIntent());

        AllProtosRefList.MessageDto sent = ChatSteps.receivedBy(bob);
        assertEquals(2, sent.getMessageContentType());
        assertEquals(2, sent.getImagesCount());
        for (AllProtosRefList.MessageImageDto image : sent.getImagesList()) {
            assertTrue(image.getUrl(), image.getUrl().startsWith("https://"));
        }
    }
}
