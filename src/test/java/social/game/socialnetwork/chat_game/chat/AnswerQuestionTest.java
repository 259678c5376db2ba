/*
 * Checks how the fan answers the idol's first question in the game chat. Fay taps question 1 and
 * is shown its position among the game's questions, then tries to send an empty answer and then a
 * typed one. The typed answer is read back from the idol's side to check its type, its single
 * receiver and its order inside the content.
 */
package social.game.socialnetwork.chat_game.chat;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.GameSetup;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnswerQuestionTest {

    /**
     * The idol's first question comes, the fan taps it (it reads "1 of 3": the game has 3 questions),
     * an empty answer is not sent, the typed answer goes to the idol alone as an answer to question 0.
     */
    @Test
    public void fanAnswersTheIdolsQuestion() throws Exception {
        GameSetup.shortTimes(10, 30, 20);
        Player fay = Player.register("Fay", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        Activity screen = AppHost.signIn(fay);
        GameSetup.start(ida, fay);
        final Activity game = GameSetup.follow(screen, 30000, ChatGameActivity.class);
        ida.listen("Chat", "ReceiveMessage");

        GameSetup.tapQuestion(game, 1);
        // The pause lets the question header show before the visible texts are read.
        GameSetup.pass(500);
        assertTrue(AppHost.visibleTexts(game).contains("Question 1 of 3 from the idol"));
        // While the fan is answering, the add button is disabled.
        assertFalse(game.findViewById(R.id.ivAdd).isEnabled());

        // The input is still empty here, so no answer goes out and the sent banner stays hidden.
        game.findViewById(R.id.ivSend).performClick();
        assertEquals(View.GONE, game.findViewById(R.id.answerSentLayout).getVisibility());

        ((EditText) game.findViewById(R.id.etMessege)).setText("Pizza by the sea");
        game.findViewById(R.id.ivSend).performClick();
        AllProtosRefList.MessageDto answer = GameSetup.awaitMessage(ida, 5000);
        // Message type 4 is also what the like test expects when an answer comes back liked.
        assertEquals(4, answer.getMessageType());
        // The answer is addressed to Ida alone.
        assertEquals(ida.userId, answer.getReceiverId());
        assertTrue(answer.getMessageContent().contains("Pizza by the sea"));
        // Question 1 on screen is order 0 in the content, so the number the user sees is one above
        // the stored order.
        assertTrue(answer.getMessageContent().contains("\"answerOrder\":0"));
        assertTrue(AppHost.visibleTexts(game).contains("Your answer to question 1 was sent to the idol"));
    }
}
