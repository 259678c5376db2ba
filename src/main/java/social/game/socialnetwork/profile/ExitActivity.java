package social.game.socialnetwork.profile;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import social.game.socialnetwork.App.conrollers.ConnectionController;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.NotificationFactory;
import social.game.socialnetwork.App.push.PushSettingsHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.auth.StartActivity;
import social.game.socialnetwork.util.ColorFilterStateDrawable;
import social.game.socialnetwork.util.Setter;

/**
 * Logout confirmation for an account with no Facebook link, which cannot be restored after the
 * logout. Cancel and Back only close this screen; the logout runs only through onExit.
 */
public class ExitActivity extends BaseProfileSettingsActivity {

    @Override
    protected void inflateVies() {
        setContentView(R.layout.activity_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setABTitle("");
        getABLayout().setBackgroundColor(ColorManager.white);
        initBackground();
        initExitButton();
        initCancelButton();
    }

    private void initBackground() {
        ViewGroup cautionContainer = (ViewGroup) findViewById(R.id.cautionContainer);
        Drawable drawable = cautionContainer.getBackground();
        Setter.setBackground(cautionContainer, new ColorFilterStateDrawable(drawable, ColorManager.iconGray, null));
    }

    private void initExitButton() {
        TextView tvExit = (TextView) findViewById(R.id.tvExit);
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExit();
            }
        });
    }

    private void initCancelButton() {
        final ViewGroup llCancel = (ViewGroup) findViewById(R.id.llCancel);
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        // Must follow finish() so the closing screen uses activity_transition_out while the screen
        // underneath stays still.
        overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
    }

    /**
     * The same logout as the Facebook branch of ProfileSettingsActivity: the auth connection is
     * brought back, then StartActivity clears the local data (FLAG_CLEAR_DB) on an emptied task.
     * The push choice and the shown notifications belong to the account and go with it.
     */
    private void onExit() {
        showProgress(false);
        PushSettingsHelper.clear();
        NotificationFactory.cancelAllNotifications();
        new ConnectionController.StartAuthConnAsync(new ConnectionController.OnFinished() {
            @Override
            public void onFinished() {
                hideProgress();
                Intent intent = new Intent(ExitActivity.this, StartActivity.class);
                intent.putExtra(StartActivity.FLAG_CLEAR_DB, true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.tab_activity_transition_in, R.anim.tab_activity_transition_out);
                finish();
            }
        }).execute();
    }
}
