package social.game.socialnetwork.chat_personal;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.function.Predicate;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.image.painter.TouchImageView;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.model.effect.Effect;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewPhotoTest {

    /**
     * A photo from the other person opens full-screen on a tap, and Back closes it; so do the effects they place
     * on a photo (a bundled one and a downloaded one, each with its own place, turn and size), which play in the chat.
     */
    @Test
    public void aTappedPhotoOpensFullScreen() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        final PersonalChatActivity chat = ChatSteps.chatAfterHello(ann, bob);
        String url = AppConstants.getServerPath() + "api/files/catalogue/gift-rose.png";
        send(bob, chat, 2, "{\"isIdolMessage\":false}", url);
        final View[] photo = new View[1];
        AppHost.waitFor(10000, () -> {
            ChatSteps.layout(chat);
            photo[0] = chat.findViewById(R.id.rvChat).findViewById(R.id.ivPhoto);
            return photo[0] != null && photo[0].isShown();
        });

        photo[0].performClick();
        final ViewGroup viewer = (ViewGroup) chat.findViewById(R.id.photoViewer);
        assertTrue(AppHost.waitFor(10000, () -> find(viewer, v -> v instanceof TouchImageView) != null));
        closes(chat, viewer);

        AppHost.waitFor(15000, () -> Effect.selectById("sparkle") != null && Effect.selectById("sparkle").effectPath != null);
        showsAndOpens(chat, bob, url, "445177b4-8b10-4075-9892-e7c8dd361025", 0.3, 30, 0.4);
        showsAndOpens(chat, bob, url, "sparkle", 0.7, 60, 0.25);
    }

    /**
     * The other person sends the effect placed on the photo: it plays in its bubble, whose spinner has stopped, and a
     * tap plays it on the photo full-screen, at its place, turn and size.
     */
    private static void showsAndOpens(final PersonalChatActivity chat, Player from, String url, String effectId,
                                      double x, final int turn, double size) throws Exception {
        send(from, chat, 4, "{\"isIdolMessage\":false,\"effectId\":\"" + effectId + "\",\"effectPosX\":" + x
                + ",\"effectPosY\":0.5,\"effectAlpha\":" + turn + ",\"effectSize\":" + size + "}", url);
        final View[] effect = new View[1];
        assertTrue(effectId, AppHost.waitFor(10000, () -> {
            ChatSteps.layout(chat);
            effect[0] = find(chat.findViewById(R.id.rvChat), v -> v.getId() == R.id.ivEffect && v.getRotation() == turn);
            View bubble = effect[0] == null ? null : (View) effect[0].getParent();
            return bubble != null && bubble.findViewById(R.id.ivPhoto).isShown()
                    && bubble.findViewById(R.id.progress).getVisibility() == View.GONE && playing(effect[0]);
        }));

        ((View) effect[0].getParent()).findViewById(R.id.ivPhoto).performClick();
        final ViewGroup viewer = (ViewGroup) chat.findViewById(R.id.effectViewer);
        assertTrue(effectId, AppHost.waitFor(10000, () -> {
            effect[0] = find(viewer, v -> playing(v) && v.getWidth() > 0);
            return effect[0] != null;
        }));
        ViewGroup.MarginLayoutParams place = (ViewGroup.MarginLayoutParams) effect[0].getLayoutParams();
        assertEquals(x, (place.leftMargin + place.width / 2.0) / (place.width / size), 0.01);
        assertEquals(turn, effect[0].getRotation(), 0);
        closes(chat, viewer);
    }

    /**
     * The view shows an animation the app started. Robolectric keeps every window hidden, which holds an animation on
     * it; shown, a started one runs.
     */
    private static boolean playing(View view) {
        if (!(view instanceof ImageView) || !(((ImageView) view).getDrawable() instanceof AnimationDrawable)) {
            return false;
        }
        AnimationDrawable animation = (AnimationDrawable) ((ImageView) view).getDrawable();
        animation.setVisible(true, false);
        return animation.isRunning();
    }

    /** The viewer is shown; Back closes it and leaves the chat open. */
    private static void closes(PersonalChatActivity chat, final View viewer) throws Exception {
        assertEquals(View.VISIBLE, viewer.getVisibility());
        chat.onBackPressed();
        assertTrue(AppHost.waitFor(5000, () -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return viewer.getVisibility() != View.VISIBLE;
        }));
        assertTrue(!chat.isFinishing());
    }

    /** The other person sends a message of that content type to the chat, with the photo as its images. */
    private static void send(Player from, PersonalChatActivity chat, int type, String content, String url) throws Exception {
        from.call("Chat", "SendMessage", AllProtosRefList.MessageDto.newBuilder()
                .setConversationId(chat.getIntent().getStringExtra(PersonalChatActivity.CONVERSATION_ID))
                .setSenderId(from.userId).setReceiverId("").setMessageContent(content)
                .setIsInPersonal(true).setMessageContentType(type).setMessageType(1)
                .addImages(AllProtosRefList.MessageImageDto.newBuilder().setUrl(url).setIsPreview(true))
                .addImages(AllProtosRefList.MessageImageDto.newBuilder().setUrl(url).setIsPreview(false)).build());
    }

    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
