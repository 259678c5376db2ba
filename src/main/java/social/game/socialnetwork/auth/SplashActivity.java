/*
 * Startup screen. It shows a fullscreen layout and runs App.InitTask, then decides where to go.
 * With a stored auth token it tries authController.login, and success opens GameCreatingActivity
 * with TIMER set. No token, or a failed login, opens StartActivity. Both launches clear the task
 * and finish the splash, and back is ignored while this runs.
 */
package social.game.socialnetwork.auth;

import android.content.Intent;
import android.os.Bundle;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.conrollers.ConnectionController;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.game.GameCreatingActivity;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullscreen();
        setContentView(R.layout.activity_splash);

        adjustFullscreen(false);

        new App.InitTask(new App.OnFinishedInit() {
            @Override
            public void onFinished() {
                afterInit();
            }
        }).execute();
    }

    private void afterInit() {
        String auth = ConnectionController.get().getAuthToken();
        // A null or empty token skips the login request and goes straight to the start screen.
        if(auth == null || auth.equalsIgnoreCase("")) {
            launchStartActivity();
            return;
        }

        CtrlReg.get().authController.login(new BaseController.OnCompletionListener() {
            @Override
            public void onComplete(String response) {
                Intent intent = new Intent(SplashActivity.this, GameCreatingActivity.class);
                // TIMER is set to true only on this logged-in path from the splash.
                intent.putExtra("TIMER", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.tab_activity_transition_in, R.anim.tab_activity_transition_out);
                finish();
            }

            @Override
            public void onError(String error) {
                launchStartActivity();
            }
        });
    }

    private void launchStartActivity() {
        Intent intent = new Intent(this, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.tab_activity_transition_in, R.anim.tab_activity_transition_out);
        finish();
    }

    @Override
    public void onBackPressed() {}
}
