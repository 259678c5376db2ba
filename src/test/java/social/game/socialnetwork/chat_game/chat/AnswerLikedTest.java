/*
 * Plays the fan's side of a game in the app while the idol, Ida, acts only through server calls.
 * Fay answers the first question from her chat screen, and Ida's copy of that answer supplies the
 * game id and the message to edit. Ida then sends the like and an updated message with the liked
 * flag set, and the test waits for Fay's screen to show the banner.
 */
package social.game.socialnetwork.chat_game.chat;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.GameSetup;
import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnswerLikedTest {

    /** The fan's side: the fan answers the first question, the idol likes it, the fan sees the banner. */
    @Test
    public void fanSeesHerAnswerLiked() throws Exception {
        GameSetup.shortTimes(10, 30, 20);
        Player fay = Player.register("Fay", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        Activity screen = AppHost.signIn(fay);
        GameSetup.start(ida, fay);
        final Activity game = GameSetup.follow(screen, 30000, ChatGameActivity.class);
        // Ida listens before Fay sends, so the answer is captured.
        ida.listen("Chat", "ReceiveMessage");
        GameSetup.tapQuestion(game, 1);
        ((EditText) game.findViewById(R.id.etMessege)).setText("A walk by the river");
        game.findViewById(R.id.ivSend).performClick();
        AllProtosRefList.MessageDto answer = GameSetup.awaitMessage(ida, 5000);

        // Question order 0 is the first question, which the banner calls question 1.
        ida.call("GameSearch", "LikeGameQuestionAnswer", AllProtosList.LikeGameQuestionAnswerDto.newBuilder()
                .setGameId(answer.getConversationId()).setAnswerUserId(fay.userId).setQuestionOrder(0).build());
        // The same message is sent back with only the liked flag in its JSON turned from false to
        // true; toBuilder keeps every other field.
        ida.call("Chat", "UpdateMessage", answer.toBuilder().setMessageContent(answer.getMessageContent()
                .replace("\"isGameAnswerLiked\":false", "\"isGameAnswerLiked\":true")).build());

        // The banner is searched for anywhere in the window's view tree, for up to 5000 ms.
        assertTrue(AppHost.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GameSetup.findText(game.getWindow().getDecorView(), "The idol liked your answer to question 1") != null;
            }
        }));
    }
}
