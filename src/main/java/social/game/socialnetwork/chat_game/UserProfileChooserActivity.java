/*
 * Shows the chat game's profile pages with a countdown in the title bar, and the user must pick
 * one profile before it runs out. TimeTicker reports each second to onTick and calls tickTimedOut
 * at the end, which releases the game and returns to the last launched activity. A successful
 * selectFavorite request stops the ticker, sends the private chat start message between the idol
 * and the chosen user, and opens GameEndResultActivity.
 */
package social.game.socialnetwork.chat_game;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.helpers.StartActivityLauncher;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.TimeTicker;

public class UserProfileChooserActivity extends BaseUserProfileActivity implements TimeTicker.OnTickerCallback {
    private TimeTicker ticker;
    private TextView tvABTitle;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_user_profile_chooser);
        // The countdown length comes from the AppConstants.TIME extra and defaults to 5 seconds
        // when it is missing.
        int countDownSec = getIntent().getIntExtra(AppConstants.TIME , 5);
        tvABTitle = (TextView) findViewById(R.id.tvABTitle);
        // timer start and init
        ticker = new TimeTicker(countDownSec,this);
        ticker.start();
    }

    @Override
    protected void initAdapterViews(View parent) {
        TextView tvChoose = (TextView) parent.findViewById(R.id.tvChoose);
        tvChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String userId = getSelectedUserId(); //get userid by position
                // The idol id is read before the request so the completion callback uses the idol
                // of this moment.
                final String idolUserId = CtrlReg.get().chatGameController.getIdol().userId;
                showProgress(false);
                CtrlReg.get().gameCreationController.selectFavorite(CtrlReg.get().chatGameController.getConversation().conversationId, userId, new BaseController.OnCompletionListener()
                {
                    @Override
                    public void onComplete(String responseString) {
                        hideProgress();
                        // Stopping the ticker here keeps a late timeout from releasing the game
                        // after the pick has succeeded.
                        ticker.stop();
                        CtrlReg.get().chatGameController.sendPrivateChatBeginMessage(User.selectById(idolUserId), User.selectById(userId));

                        Intent intent = new Intent(UserProfileChooserActivity.this,GameEndResultActivity.class);
                        // GameEndResultActivity receives state 1 together with the selected and
                        // idol user ids.
                        intent.putExtra("GAME_STATE",1);
                        intent.putExtra("SELECTED_USER_ID",userId);
                        intent.putExtra("IDOL_USER_ID",idolUserId);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_transition_in,R.anim.noanim);
                    }

                    @Override
                    public void onError(String error) {
                        // On failure only the progress is hidden; the ticker keeps running, so the
                        // user can retry until the timeout ends the game.
                        hideProgress();
                    }
                });
            }
        });
        View image= parent.findViewById(R.id.image);
        RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
        // Keeps the profile image above the choose button.
        imageLayoutParams.addRule(RelativeLayout.ABOVE, R.id.tvChoose);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The ticker is stopped so it stops calling back into this activity once it is destroyed.
        if (ticker != null) {
            ticker.stop();
        }
        super.onDestroy();
    }

    /**
     * Leaving the screen is only possible by picking a profile or by the countdown ending.
     */
    @Override
    public void onBackPressed() {
        // back press is ignored on this screen
    }

    @Override
    public void onTick(int secondsLeft) {
        // Shows the remaining seconds formatted by TimeTicker.getDecimalSec.
        tvABTitle.setText(TimeTicker.getDecimalSec(secondsLeft));
    }

    @Override
    public void tickTimedOut() {
        endGame();
    }

    public void endGame () {
        //Release the current game
        CtrlReg.get().chatGameController.releaseGame();
        //End activity
        Intent intent = new Intent(this, StartActivityLauncher.getInstance().getLastActivityClass());
        // NEW_TASK with CLEAR_TASK wipes the existing back stack, so the game screens cannot be
        // reached with back after the timeout.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.tab_activity_transition_in, R.anim.tab_activity_transition_out);
        finish();
    }
}
