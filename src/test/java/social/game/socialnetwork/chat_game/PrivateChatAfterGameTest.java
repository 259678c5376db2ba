/*
 * Wins the game for Fay as GameResultTest does, with Fay and Ida alone. It then taps the result
 * screen's private chat entry, which must open PersonalChatActivity. Fay types and sends "Hi Ida".
 * Ida's ReceiveMessage push must carry that text in the game's own conversation.
 */
package social.game.socialnetwork.chat_game;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrivateChatAfterGameTest {

    /** The chosen fan opens the private chat with the idol from the result and writes in the game's conversation. */
    @Test
    public void winnerChatsWithTheIdol() throws Exception {
        // A 30 s choice window leaves time for SelectFavorite after the waiting screen appears.
        GameSetup.shortTimes(15, 8, 30);
        Player fay = Player.register("Fay", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        Activity screen = AppHost.signIn(fay);
        GameSetup.start(ida, fay);
        GameEndWaitingActivity waiting = GameSetup.follow(screen, 60000, GameEndWaitingActivity.class);
        // The id is read once and used both for the choice and for the final check on the
        // conversation.
        String gameId = GameSetup.gameId(ida);
        ida.call("GameSearch", "SelectFavorite", AllProtosList.GameUserFavoriteDto.newBuilder()
                .setGameId(gameId).setFavoriteId(fay.userId).build());
        GameEndResultActivity result = GameSetup.follow(waiting, 5000, GameEndResultActivity.class);
        // Ida subscribes after the result but before Fay sends, so awaitMessage sees the chat
        // message.
        ida.listen("Chat", "ReceiveMessage");

        result.findViewById(R.id.tvPrivateChatYouFan).performClick();

        // This allows 10 s for the private chat to open.
        PersonalChatActivity chat = GameSetup.follow(result, 10000, PersonalChatActivity.class);
        ((EditText) chat.findViewById(R.id.etMessege)).setText("Hi Ida");
        chat.findViewById(R.id.ivSend).performClick();
        // awaitMessage decodes the push and then runs the app until it settles, failing after 5 s
        // with no message.
        AllProtosRefList.MessageDto message = GameSetup.awaitMessage(ida, 5000);
        // The private chat after the game must use the game's conversation id, not a new
        // conversation.
        assertEquals(gameId, message.getConversationId());
        assertTrue(message.getMessageContent().contains("Hi Ida"));
    }
}
