/*
 * Shows the idol's avatar and a seconds countdown while a fan waits for the idol's choice. A
 * TimeTicker reports each remaining second to onTick and calls tickTimedOut at the end. A receiver
 * for the selection broadcast stops the ticker and forwards the outcome to GameEndResultActivity.
 * A timeout instead returns to the last activity and releases the game. Both the receiver and the
 * ticker are cleaned up in onDestroy.
 */
package social.game.socialnetwork.chat_game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.StartActivityLauncher;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.TimeTicker;

/**
 * On this activity, a fan waits while the idol makes a decision.
 * 
 */
public class GameEndWaitingActivity extends BaseActivity implements TimeTicker.OnTickerCallback {

	private BroadcastReceiver idolSelectedUserReceiver;

	private TextView tvInfo;
	private ImageView ivProfileImage;

	/**
	 * Created and started in init; stopped both when a selection arrives and in onDestroy.
	 */
	private TimeTicker timeTicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_end_waiting);

		findViews();

		init();

		initBroadcast();
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered and the countdown stopped before the base class teardown
		// runs.
		unregisterReceiver(idolSelectedUserReceiver);
		timeTicker.stop();
		super.onDestroy();
	}

	private void initBroadcast() {
		idolSelectedUserReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, android.content.Intent intent) {
				// The outcome has arrived, so the countdown is stopped before this screen hands
				// over and finishes.
				timeTicker.stop();

				String selectedUserId = intent.getStringExtra(AppConstants.USER_ID);
				Intent intentWaitingActivity = new Intent(GameEndWaitingActivity.this, GameEndResultActivity.class);
				// if fan was chosen - go to result activity
				if (selectedUserId.equalsIgnoreCase(CtrlReg.get().profileController.getThisUser().userId)) {
					intentWaitingActivity.putExtra(GameEndResultActivity.GAME_STATE, GameEndResultActivity.YOU_WIN_AS_FAN);
				}
				// if fan with another id was chosen by idol - then show
				// ditailed state
				else if (selectedUserId.length() > 0) {
					intentWaitingActivity.putExtra(GameEndResultActivity.GAME_STATE, GameEndResultActivity.GAME_OVER_STATE);
				}
				// that means idol choose noone
				else {
					intentWaitingActivity.putExtra(GameEndResultActivity.GAME_STATE, GameEndResultActivity.IDOL_CHOOSE_NOONE_STATE);
				}
				// The idol id comes from the controller's current game, not from this screen's
				// intent.
				intentWaitingActivity.putExtra(GameEndResultActivity.IDOL_USER_ID, CtrlReg.get().chatGameController.getIdol().userId);
				// Passed as received; in the choose-noone state the result screen displays only
				// the idol's avatar.
				intentWaitingActivity.putExtra(GameEndResultActivity.SELECTED_USER_ID, selectedUserId);
				startActivity(intentWaitingActivity);
				overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
				finish();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppConstants.BROADCAST_ACTION_NOTIFY_SELECTION_FAVORITE);
		// Priority 10 orders this receiver relative to others registered for the same ordered
		// broadcast.
		intentFilter.setPriority(10);
		registerReceiver(idolSelectedUserReceiver, intentFilter, AppConstants.BROADCAST_PERMISSION, null);
	}

	private void findViews() {
		ivProfileImage = (ImageView) findViewById(R.id.ivProfileImage);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
	}

	private void init() {
		User idolUser = User.selectById(getIntent().getStringExtra(AppConstants.USER_ID));
		AvatarLoader.display(ivProfileImage, idolUser);

		int time = getIntent().getIntExtra(AppConstants.TIME, 0);
		// Example: a TIME extra of 30 gives a 35-second countdown, and a missing extra gives 5
		// seconds.
		timeTicker = new TimeTicker(time + 5, this);
		timeTicker.start();
	}

	/**
	 * Left empty so the fan cannot back out while waiting; only a selection or the timeout ends
	 * the screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onTick(int secondsLeft) {
		tvInfo.setText("" + secondsLeft);
	}

	@Override
	public void tickTimedOut() {
		Log.e("GAME", " !!!!!!!!!!!!!!!!!!!!!!!!!!! GameEndWaitingActivity  tickTimedOut");
		// On timeout, with no decision received, the last activity class is restarted as the root
		// of a cleared task.
		Intent intentGame = new Intent(this, StartActivityLauncher.getInstance().getLastActivityClass());
		intentGame.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intentGame);
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
		finish();

		CtrlReg.get().chatGameController.releaseGame();
	}
}
