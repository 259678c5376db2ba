/*
 * Sends an effect from a personal chat and checks what the receiver gets. Bob gets a one-colour
 * profile photo and listens for messages. Ann, signed in, opens Bob's profile, the chat's effects
 * tab and the picker. She applies the effect and places it on Bob's photo. returnResult hands each
 * finished screen's result back by hand, place to picker and then picker to chat. Bob's push must
 * then carry the effect, his photo as the last image, and a position right of the middle.
 */
package social.game.socialnetwork.chat_game;

import android.widget.TextView;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.util.Base64;
import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.crop.CropImageView;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.profile.OtherUserProfileActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaceEffectTest {

    /**
     * In the chat with a person the user picks the cake effect, uses it, places it on the person's
     * photo (a look at the crop mode, left with Back, changes nothing), drags it right and confirms: the person gets an
     * effect message with the effect and the photo it was placed on.
     */
    @Test
    public void effectPlacedOnThePersonsPhotoReachesThem() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        // Bob needs a photo to place the effect on, and its stored URL is compared with the
        // message's last image below.
        PresentSteps.givePhoto(bob, Color.GREEN);
        // Bob subscribes before Ann sends anything, so the effect message is captured for
        // awaitPush.
        bob.listen("Chat", "ReceiveMessage");
        AppHost.signIn(ann);
        OtherUserProfileActivity profile = PresentSteps.openProfile("Bob");
        PersonalChatActivity chat = PresentSteps.openEffects(profile);

        // This picks position 1 of the effects pager's first page.
        GameMakeEffectOrPresentActivity picker = PresentSteps.chooseEffect(chat, 1);
        PresentSteps.page(picker, 1).findViewById(R.id.tvApply).performClick();
        final PlaceEffectActivity place = PresentSteps.follow(picker, 10000, PlaceEffectActivity.class);
        final CropImageView photo = (CropImageView) place.findViewById(R.id.cropImageView);
        // Both images load while the app runs, so the crop, drag and confirm steps start only when
        // the photo bitmap and the effect drawable are both set.
        PresentSteps.waitFor(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photo.getImageBitmap() != null && photo.getIvEffect().getDrawable() != null;
            }
        });
        place.findViewById(R.id.ivCrop).performClick();
        // The crop button switches the same screen's title to Cropping, and Back switches it back
        // to Effect without closing the screen.
        assertEquals("Cropping", ((TextView) place.findViewById(R.id.tvTitle)).getText().toString());
        place.onBackPressed();
        assertEquals("Effect", ((TextView) place.findViewById(R.id.tvTitle)).getText().toString());
        // This is the baseline for the drag, since the effect may already be moved when placed.
        float startX = photo.getIvEffect().getTranslationX();
        // Drags from the photo's middle 100 px to the right, with no vertical change.
        PresentSteps.drag(photo, photo.getWidth() / 2f, photo.getHeight() / 2f, photo.getWidth() / 2f + 100, photo.getHeight() / 2f);
        // The effect must follow the finger by the same 100 px, within 1 px.
        assertEquals(startX + 100, photo.getIvEffect().getTranslationX(), 1);
        place.findViewById(R.id.ivOk).performClick();
        // Results go back in the order the screens closed: first the place screen's to the picker,
        // then the picker's to the chat.
        PresentSteps.returnResult(picker, place);
        PresentSteps.returnResult(chat, picker);

        AllProtosRefList.MessageDto effect = AllProtosRefList.MessageDto.parseFrom(Base64.getMimeDecoder().decode(
                PresentSteps.awaitPush(bob, "ReceiveMessage", 15000)[0].getAsString()));
        // This reads the photo URL the app stored locally for Bob, so it should match the URL the
        // app sent.
        String bobsPhoto = User.selectById(bob.userId).profilePhotoUrl;
        assertTrue(effect.getMessageContent(), effect.getMessageContent().contains("12507512-3CE1-4F05-8EE9-2562554E6750"));
        // The photo the effect was placed on is expected as the message's last image.
        assertEquals(bobsPhoto, effect.getImages(effect.getImagesCount() - 1).getUrl());
        JSONObject content = new JSONObject(effect.getMessageContent());
        // The drag was horizontal only. X must therefore pass 0.55, while Y stays within 0.05 of
        // 0.5.
        assertTrue(content.toString(), content.getDouble("effectPosX") > 0.55);
        assertEquals(0.5, content.getDouble("effectPosY"), 0.05);
    }
}
