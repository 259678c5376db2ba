/*
 * Plays the idol's side in the app: Ida signs in and starts a game with Fay, who answers from the
 * server side. Once Fay's answer shows in the chat, Ida opens the question pager and taps the
 * heart beside that answer. The message Fay then receives must be her answer marked as liked.
 */
package social.game.socialnetwork.chat_game.chat;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.GameSetup;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LikeAnswerTest {

    /** The idol opens the answers from the question dots and taps the heart of Fay's answer: Fay gets it back liked. */
    @Test
    public void idolLikesAnAnswer() throws Exception {
        GameSetup.shortTimes(12, 60, 20);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        Player fay = Player.register("Fay", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Activity screen = AppHost.signIn(ida);
        GameSetup.start(ida, fay);
        // Ida is the one signed in, so this game screen is the idol's.
        final ChatGameActivity game = GameSetup.follow(screen, 30000, ChatGameActivity.class);
        fay.listen("Chat", "ReceiveMessage");
        // Lets 12000 ms of game time run before Fay answers.
        GameSetup.pass(12000);

        // Fay answers question order 0, the first question, with Ida as the receiver.
        GameSetup.answer(fay, GameSetup.gameId(fay), ida, 0, "Dance in the rain");
        // The result of this wait is ignored; the heart lookup below fails if the answer never
        // showed.
        AppHost.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GameSetup.findText(game.getWindow().getDecorView(), "Dance in the rain") != null;
            }
        });
        // Tapping the question dots opens the pager that lists the answers.
        game.findViewById(R.id.questionNavigationLayout).performClick();
        GameSetup.pass(500);
        View heart = GameSetup.findText(game.findViewById(R.id.pagerQuestions), "Dance in the rain");
        // Climbs from the answer's text until an ancestor holds a heart, so the heart tapped is
        // the one for this answer.
        while (heart.findViewById(R.id.realIvHeart) == null) {
            heart = (View) heart.getParent();
        }
        heart.findViewById(R.id.realIvHeart).performClick();

        // Fay's next received message must be her answer with the liked flag set to true.
        AllProtosRefList.MessageDto liked = GameSetup.awaitMessage(fay, 5000);
        assertEquals(4, liked.getMessageType());
        assertTrue(liked.getMessageContent().contains("\"isGameAnswerLiked\":true"));
    }
}
