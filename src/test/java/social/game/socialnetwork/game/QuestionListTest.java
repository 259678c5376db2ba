/*
 * Checks question editing on the fans screen. Ann gets Bob as a fan, starts a game and leaves it
 * at once through the exit screen, and comes back to her fans through GameCreatingActivity. The
 * question button is hidden before that game and shown after it. openQuestions is then used three
 * times: once to look without changes, once to confirm the tutorial line is still there and edit a
 * row, and once after the server holds the edit to confirm the tutorial is gone.
 */
package social.game.socialnetwork.game;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.ExitGameActivity;
import social.game.socialnetwork.chat_game.chat.ChatGameActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuestionListTest {

    /**
     * Compared word for word against the screen's visible texts, so it must match the app's string
     * exactly.
     */
    private static final String TUTORIAL = "Write the questions you will ask your fans in the game. Tap a question to change it.";

    /**
     * After my first game my fans screen offers my questions; a look without changes keeps the tutorial
     * for the next visit, and a changed question is what the server keeps for my next game.
     */
    @Test
    public void anEditedQuestionIsStored() throws Exception {
        Player ann = Player.register("Ann", 25, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player bob = People.searching("Bob", 27, AllProtosRefList.UserGender.Male, Color.BLUE);
        Activity fans = People.openMyFans(ann, bob);
        // Before any game is played, the button is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, fans.findViewById(R.id.editQuestion).getVisibility());
        fans.findViewById(R.id.startGameActive).performClick();
        Activity chat = AppHost.follow(fans, 15000, ChatGameActivity.class);
        // Exiting through ivExit and the exit screen's tvExit is what leads back to
        // GameCreatingActivity.
        chat.findViewById(R.id.ivExit).performClick();
        Activity exit = AppHost.follow(chat, 5000, ExitGameActivity.class);
        exit.findViewById(R.id.tvExit).performClick();
        final Activity again = AppHost.follow(exit, 10000, GameCreatingActivity.class);
        again.findViewById(R.id.llFans).performClick();
        fans = AppHost.follow(again, 10000, MyFanActivity.class);
        assertEquals(View.VISIBLE, fans.findViewById(R.id.editQuestion).getVisibility());

        Activity questions = openQuestions(fans);
        // Back without an edit must leave the tutorial in place for the reopening below.
        questions.onBackPressed();
        questions = openQuestions(fans);
        assertTrue("the tutorial stays until a question is changed", AppHost.visibleTexts(questions).contains(TUTORIAL));
        RecyclerView list = (RecyclerView) questions.findViewById(R.id.lvQuestions);
        ((EditText) list.getChildAt(1).findViewById(R.id.etText)).setText("Which film would we watch?");
        // Back is the only step between the edit and the server check, so leaving the screen is
        // what must send the change.
        questions.onBackPressed();

        // Polled for up to 10 s, reading Ann's questions in English straight from the server.
        assertTrue("stored on the server", AppHost.waitFor(10000, () -> "Which film would we watch?".equals(AllProtosRefList.List_GameQuestionDto
                .parseFrom(ann.callChunked("UserProfile", "GetGameQuestions", "en")).getItems(0).getQuestion())));
        assertFalse(AppHost.visibleTexts(openQuestions(fans)).contains(TUTORIAL));
    }

    /**
     * Opens the question list from the fans screen and waits for a known question to be visible,
     * so callers inspect a loaded list.
     */
    private static Activity openQuestions(Activity fans) throws Exception {
        fans.findViewById(R.id.editQuestion).performClick();
        final Activity questions = AppHost.follow(fans, 10000, GameQuestionListActivity.class);
        assertTrue("the questions", AppHost.waitFor(10000, () -> AppHost.visibleTexts(questions).contains("What makes you laugh the most?")));
        return questions;
    }
}
