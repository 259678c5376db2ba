package social.game.socialnetwork.chat_personal;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.image.painter.TouchImageView;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewPhotoTest {

    /** J27: a photo from the other person opens full-screen on a tap, and Back closes it. */
    @Test
    public void aTappedPhotoOpensFullScreen() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        final PersonalChatActivity chat = ChatSteps.chatAfterHello(ann, bob);
        String url = AppConstants.getServerPath() + "api/files/catalogue/gift-rose.png";
        bob.call("Chat", "SendMessage", AllProtosRefList.MessageDto.newBuilder()
                .setConversationId(chat.getIntent().getStringExtra(PersonalChatActivity.CONVERSATION_ID))
                .setSenderId(bob.userId).setReceiverId("").setMessageContent("{\"isIdolMessage\":false}")
                .setIsInPersonal(true).setMessageContentType(2).setMessageType(1)
                .addImages(AllProtosRefList.MessageImageDto.newBuilder().setUrl(url).setIsPreview(true))
                .addImages(AllProtosRefList.MessageImageDto.newBuilder().setUrl(url).setIsPreview(false)).build());
        final View[] photo = new View[1];
        AppHost.waitFor(10000, () -> {
            ChatSteps.layout(chat);
            photo[0] = chat.findViewById(R.id.rvChat).findViewById(R.id.ivPhoto);
            return photo[0] != null && photo[0].isShown();
        });

        photo[0].performClick();
        final ViewGroup viewer = (ViewGroup) chat.findViewById(R.id.photoViewer);
        assertTrue(AppHost.waitFor(10000, () -> find(viewer, TouchImageView.class) != null));
        assertEquals(View.VISIBLE, viewer.getVisibility());

        chat.onBackPressed();
        assertTrue(AppHost.waitFor(5000, () -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return viewer.getVisibility() != View.VISIBLE;
        }));
        assertTrue(!chat.isFinishing());
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
