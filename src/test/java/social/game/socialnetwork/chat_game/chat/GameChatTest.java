/*
 * Exercises the fan's group chat in a three-player game, with Fay in the app and Ida and Gus
 * acting from the server side. Fay's message to everybody must reach both of them, and Gus's
 * message must reach Ida and appear on Fay's screen. Tapping Gus's avatar on his row switches
 * Fay's input to a private message for him, and tapping the personal-message icon switches it
 * back. Each player's messages are read in arrival order, which is how the test checks that the
 * private message stays away from Ida.
 */
package social.game.socialnetwork.chat_game.chat;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.GameSetup;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameChatTest {

    /**
     * A fan writes to everybody, sees another fan's message, taps that fan's avatar and writes to that
     * fan alone: the idol gets the first message and not the private one.
     */
    @Test
    public void fanTalksToAllAndPrivately() throws Exception {
        Player fay = Player.register("Fay", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        Player gus = Player.register("Gus", 26, AllProtosRefList.UserGender.Male, 50.44, 30.51);
        Activity screen = AppHost.signIn(fay);
        GameSetup.start(ida, fay, gus);
        final Activity game = GameSetup.follow(screen, 30000, ChatGameActivity.class);
        // Both players listen before Fay sends, so no message arrives unseen.
        ida.listen("Chat", "ReceiveMessage");
        gus.listen("Chat", "ReceiveMessage");
        // The same input field serves both the message to everybody and the private one.
        EditText input = (EditText) game.findViewById(R.id.etMessege);

        input.setText("Hello all");
        game.findViewById(R.id.ivSend).performClick();
        assertTrue(GameSetup.awaitMessage(ida, 5000).getMessageContent().contains("Hello all"));
        assertTrue(GameSetup.awaitMessage(gus, 5000).getMessageContent().contains("Hello all"));

        // Gus writes into the conversation the app currently holds, so his message lands in the
        // game Fay is in.
        GameSetup.say(gus, CtrlReg.get().chatGameController.getConversation().conversationId, "Hi from Gus");
        // The result of this wait is ignored; the checks after it fail if the text never appeared.
        AppHost.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GameSetup.findText(game.getWindow().getDecorView(), "Hi from Gus") != null;
            }
        });
        assertTrue(GameSetup.awaitMessage(ida, 5000).getMessageContent().contains("Hi from Gus"));
        assertTrue(AppHost.visibleTexts(game).contains("Hello all"));
        View row = GameSetup.findText(game.getWindow().getDecorView(), "Hi from Gus");
        // Climbs from the text up to the row that is a direct child of the chat list, because the
        // avatar sits in that row.
        while (row.getParent() != game.findViewById(R.id.rvChat)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.ivSenderAvatar).performClick();
        // After the avatar tap the personal-message icon is shown, which marks private mode.
        assertEquals(View.VISIBLE, game.findViewById(R.id.ivPersonalMessage).getVisibility());
        input.setText("Only for Gus");
        game.findViewById(R.id.ivSend).performClick();
        AllProtosRefList.MessageDto personal = GameSetup.awaitMessage(gus, 5000);
        assertTrue(personal.getMessageContent().contains("Only for Gus"));
        // The private message names Gus as its receiver.
        assertEquals(gus.userId, personal.getReceiverId());

        // Tapping the icon leaves private mode, so the next message goes to everybody.
        game.findViewById(R.id.ivPersonalMessage).performClick();
        input.setText("Hello again");
        game.findViewById(R.id.ivSend).performClick();
        // The next message Ida gets must be "Hello again"; if "Only for Gus" had reached her, it
        // would come first and this check would fail.
        assertTrue(GameSetup.awaitMessage(ida, 5000).getMessageContent().contains("Hello again"));
    }
}
