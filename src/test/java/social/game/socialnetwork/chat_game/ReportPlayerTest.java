package social.game.socialnetwork.chat_game;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import social.game.socialnetwork.AppHost;
import social.game.socialnetwork.Player;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.chat.ChatGameActivity;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportPlayerTest {

    /**
     * A fan reports another fan from the profile pager; sending with no reason does nothing, then the fan
     * picks "Spam or fraud", changes to "Other" and sends: the server gets "Other".
     */
    @Test
    public void fanReportsAPlayer() throws Exception {
        Player fay = Player.register("Fay", 24, AllProtosRefList.UserGender.Female, 50.45, 30.52);
        Player ida = Player.register("Ida", 27, AllProtosRefList.UserGender.Female, 50.46, 30.53);
        Player max = Player.register("Max", 29, AllProtosRefList.UserGender.Male, 50.44, 30.51);
        Activity screen = AppHost.signIn(fay);
        GameSetup.start(ida, fay, max);
        ChatGameActivity game = GameSetup.follow(screen, 30000, ChatGameActivity.class);
        GameSetup.openPlayer(game, "Max");
        UsersProfilesActivity profiles = GameSetup.follow(game, 5000, UsersProfilesActivity.class);

        profiles.findViewById(R.id.ivComplain).performClick();
        ComplainActivity complain = GameSetup.follow(profiles, 5000, ComplainActivity.class);
        // A short pause lets the complaint screen settle before the first send.
        GameSetup.pass(300);
        complain.findViewById(R.id.tvSendComplain).performClick();
        // With no reason chosen, the screen must still be open 1000 ms after the send; the real
        // send below is detected by the screen finishing.
        GameSetup.pass(1000);
        assertFalse(complain.isFinishing());
        // Both reasons are tapped in order, so only the last one, "Other", should end up in the
        // report.
        for (String reason : Arrays.asList("Spam or fraud", "Other")) {
            View row = GameSetup.findText(complain.findViewById(R.id.rvComplains), reason);
            // Climbs from the matched text view to the list's direct child, which is the whole
            // row, and clicks that row.
            while (row.getParent() != complain.findViewById(R.id.rvComplains)) {
                row = (View) row.getParent();
            }
            row.performClick();
        }
        complain.findViewById(R.id.tvSendComplain).performClick();

        // The activity is copied into a final variable so the anonymous Callable can read it.
        final Activity sent = complain;
        assertTrue(AppHost.waitFor(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent.isFinishing();
            }
        }));
        // Exactly one report with the reason "Other" must be stored for Max; a report carrying
        // both reasons, or a second report, fails this check.
        assertEquals(Collections.singletonList("Other"), StandInServer.started().reportsAgainst(max.userId));
    }
}
