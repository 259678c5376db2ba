/*
 * Checks that a text sent while the connection is stopped gets an error mark, and that clicking
 * the mark after reconnecting delivers the text. Bob listens for ReceiveMessage before the chat
 * opens, so receivedBy can read the resent message back. The error view found in the first wait is
 * kept in a one-element array that the lambdas share. The later click and the final visibility
 * check therefore act on that same view.
 */
package social.game.socialnetwork.chat_personal;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import microsoft.aspnet.signalr.client.ConnectionState;
import social.game.socialnetwork.App.conrollers.ConnectionController;
import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResendTest {

    /** A text written while the connection was lost is marked failed; a tap on its mark sends it. */
    @Test
    public void aFailedMessageIsSentAgainOnATap() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = Player.register("Bob", 27, AllProtosRefList.UserGender.Male, 50.45, 30.52);
        bob.listen("Chat", "ReceiveMessage");
        final PersonalChatActivity chat = ChatSteps.chatAfterHello(ann, bob);

        // Stopping the connection before the send click is what makes this send fail.
        ConnectionController.get().getConnection().stop();
        ((EditText) chat.findViewById(R.id.etMessege)).setText("Are you there?");
        chat.findViewById(R.id.ivSend).performClick();
        final View[] error = new View[1];
        // The chat is laid out on each poll so the RecyclerView binds the failed row before
        // ivError is looked up.
        assertTrue(AppHost.waitFor(10000, () -> {
            ChatSteps.layout(chat);
            error[0] = chat.findViewById(R.id.rvChat).findViewById(R.id.ivError);
            return error[0] != null && error[0].isShown();
        }));

        ConnectionController.get().startConnection(null);
        // This wait's result is not asserted; the click on the mark follows either way.
        AppHost.waitFor(10000, () -> ConnectionController.get().getConnection().getState() == ConnectionState.Connected);
        error[0].performClick();

        AllProtosRefList.MessageDto sent = ChatSteps.receivedBy(bob);
        // The message content is JSON, and its text field carries the typed string.
        assertEquals("Are you there?", new JSONObject(sent.getMessageContent()).getString("text"));
        assertTrue(AppHost.waitFor(10000, () -> {
            ChatSteps.layout(chat);
            return !error[0].isShown();
        }));
    }
}
