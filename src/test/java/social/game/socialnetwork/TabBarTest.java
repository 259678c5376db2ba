/*
 * Checks the tab bar against server events caused by a second user. Bob opens a conversation with
 * Ann and sends a message before Ann signs in, then likes her once the game screen is open. The
 * test waits for both badges to read 1, then moves between the game tab and the profile tab.
 */
package social.game.socialnetwork;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import social.game.socialnetwork.game.GameCreatingActivity;
import social.game.socialnetwork.profile.ProfileActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TabBarTest {

    /**
     * The chat badge counts the conversations with unread messages, the profile badge the new
     * likes; the profile tab replaces the game tab and Back returns to it; the current tab does nothing.
     */
    @Test
    public void badgesAndTabsFollowTheServer() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        // The reply of CreatePersonalConversation is used as the conversation id of the message.
        String convId = bob.call("Chat", "CreatePersonalConversation", ann.userId);
        bob.call("Chat", "SendMessage", AllProtosRefList.MessageDto.newBuilder()
                .setConversationId(convId).setSenderId(bob.userId).setReceiverId("")
                .setMessageContent("{\"text\":\"hi\",\"isIdolMessage\":false}")
                .setIsInPersonal(true).setMessageContentType(1).setMessageType(1).build());
        final Activity game = AppHost.signIn(ann);

        // This like comes after the game screen is already open, so the profile badge has to
        // update on a running screen.
        bob.call("UserProfile", "LikeDislikeUser", ann.userId);

        assertTrue(AppHost.waitFor(5000, shows(game, R.id.tvChatCounter, "1")));
        assertTrue(AppHost.waitFor(5000, shows(game, R.id.tvProfileCounter, "1")));

        game.findViewById(R.id.ivLikeButton).performClick();
        // Clicking the like button on the game screen starts no new activity.
        assertNull(Shadows.shadowOf(game).getNextStartedActivity());

        game.findViewById(R.id.vProfileButton).performClick();
        Activity profile = AppHost.follow(game, 5000, ProfileActivity.class);
        // The game screen finishes when the profile opens, so Back from the profile has to lead to
        // a new game screen.
        assertTrue(game.isFinishing());
        assertTrue(AppHost.waitFor(5000, shows(profile, R.id.tvProfileCounter, "1")));

        profile.onBackPressed();
        assertTrue(AppHost.follow(profile, 5000, GameCreatingActivity.class) instanceof GameCreatingActivity);
    }

    /**
     * Condition for waitFor: the view must be visible and show exactly this text, so a hidden
     * badge holding the right number does not pass. The cast takes the id to be a TextView.
     */
    private static Callable<Boolean> shows(final Activity activity, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView view = (TextView) activity.findViewById(id);
                return view.getVisibility() == View.VISIBLE && text.equals(view.getText().toString());
            }
        };
    }
}
