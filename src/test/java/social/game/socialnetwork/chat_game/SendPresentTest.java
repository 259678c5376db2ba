/*
 * Follows a present from Ann's app to Bob, who acts from the server side. Ann opens Bob's profile
 * and the presents picker, writes an over-long message on the first present and applies it. Bob's
 * OnSendGift push is decoded into the gift record and compared with what was chosen and typed, and
 * then the test waits for the profile's present counter to change.
 */
package social.game.socialnetwork.chat_game;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.concurrent.Callable;

import social.game.socialnetwork.App.Commander;
import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.profile.OtherUserProfileActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SendPresentTest {

    /**
     * On a found person's profile the user taps presents, writes a message on the first present
     * and gives it; the person gets it (OnSendGift) and the profile counts one present more. The
     * message keeps its first 100 characters, and the counter shows none left.
     */
    @Test
    public void presentFromAProfileReachesThePerson() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        // Listening starts before the gift is sent, so its push is caught.
        bob.listen("UserProfile", "OnSendGift");
        AppHost.signIn(ann);

        final OtherUserProfileActivity profile = PresentSteps.openProfile("Bob");
        profile.findViewById(R.id.llPresents).performClick();
        final GameMakeEffectOrPresentActivity picker =
                PresentSteps.follow(profile, 10000, GameMakeEffectOrPresentActivity.class);
        View first = PresentSteps.page(picker, 0);
        // Model 0 belongs to page 0 of the picker, so this is the id of the present that gets
        // applied.
        String giftId = Commander.getInstance().presentProvider.getModel(0).presentId;
        // "for you " is 8 characters, and with 112 x's the text is 120 characters long, 20 more
        // than the 100 expected to arrive.
        String longMessage = "for you " + new String(new char[112]).replace('\0', 'x');
        ((EditText) first.findViewById(R.id.etMessage)).setText(longMessage);
        // With 120 characters set, the counter reads "0 symbols", meaning nothing is left of the
        // limit.
        assertEquals("0 symbols", ((TextView) picker.findViewById(R.id.tvDescription)).getText().toString());
        first.findViewById(R.id.tvApply).performClick();
        // Delivers the picker's result to the profile screen, as a finished activity would.
        PresentSteps.returnResult(profile, picker);

        // The push's first value is a Base64 string holding the serialized UserGiftDto; the MIME
        // decoder also accepts line breaks inside it.
        AllProtosRefList.UserGiftDto gift = AllProtosRefList.UserGiftDto.parseFrom(
                Base64.getMimeDecoder().decode(PresentSteps.awaitPush(bob, "OnSendGift", 10000)[0].getAsString()));
        assertEquals(giftId, gift.getGiftId());
        // Characters 0 to 99 of the typed text are expected, so the 20 extra x's are dropped.
        assertEquals(longMessage.substring(0, 100), gift.getText());
        assertEquals(ann.userId, gift.getDonatorId());
        // The result of this wait is not checked; the assertion after it fails if the counter
        // never reaches "1".
        PresentSteps.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(((TextView) profile.findViewById(R.id.tvPresents)).getText().toString());
            }
        });
        assertEquals("1", ((TextView) profile.findViewById(R.id.tvPresents)).getText().toString());
    }
}
