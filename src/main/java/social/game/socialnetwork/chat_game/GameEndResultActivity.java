/*
 * Shows the outcome of a finished chat game, chosen by the GAME_STATE int extra, with avatars of
 * the users whose ids come in the SELECTED_USER_ID and IDOL_USER_ID extras. The winning states
 * show both avatars with private-chat and refuse buttons; the other states show an exit button
 * with one or two avatars. While the screen is open, a high-priority receiver stops new-message
 * broadcasts for the current game conversation from going further. The screen is left by exiting,
 * opening a private chat with the other player, or refusing, which first announces that this user
 * left. Each of these paths releases the controller's game, and the back key does nothing.
 */
package social.game.socialnetwork.chat_game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.StartActivityLauncher;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.chat_personal.chatlists.ChatListActivity;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.user.User;

public class GameEndResultActivity extends BaseActivity {

	/**
	 * Intent extra keys read in onCreate; GameEndWaitingActivity fills all three when it hands
	 * over the idol's decision.
	 */
	public static final String SELECTED_USER_ID = "SELECTED_USER_ID";
	public static final String IDOL_USER_ID = "IDOL_USER_ID";
	public static final String GAME_STATE = "GAME_STATE";

	/**
	 * Values of the GAME_STATE extra, each selecting title, description, avatar container and
	 * buttons; a value outside 0 to 5 matches no case and leaves the views as the layout defines
	 * them.
	 */
	public static final int YOU_WIN_AS_FAN = 0;
	public static final int YOU_WIN_AS_IDOL = 1;
	public static final int GAME_OVER_STATE = 2;
	public static final int IDOL_LEFT_GAME_STATE = 3;
	public static final int IDOL_CHOOSE_NOONE_STATE = 4;
	public static final int ALL_FANS_LEFT_GAME_STATE = 5;

	private ViewGroup profileContainer, multiProfileContainer;
	private ImageView profile;
	private ImageView profileLeft, profileRight;
	private TextView title, descr;
	private TextView tvExit;
	private TextView tvPrivateChatYouFan, tvPrivateChatYouIdol;
	private TextView tvRefuseChat;

	private User selectedUser, idolUser;
	/**
	 * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private BroadcastReceiver messageReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_end_result);

		findAllViews();
		registerMessageBroadcast();

		tvExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onExitPressed();
			}
		});
		// One listener serves both private-chat labels; only the one matching the user's winning
		// role is made visible.
		View.OnClickListener goToPrivateChatOnCLick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToPrivateChat();
			}
		};
		tvPrivateChatYouFan.setOnClickListener(goToPrivateChatOnCLick);
		tvPrivateChatYouIdol.setOnClickListener(goToPrivateChatOnCLick);
		tvRefuseChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRefuseFromChat();
			}
		});

		String selectedUserId = getIntent().getStringExtra(SELECTED_USER_ID);
		String idolUserId = getIntent().getStringExtra(IDOL_USER_ID);
		selectedUser = User.selectById(selectedUserId);
		idolUser = User.selectById(idolUserId);

		// When the extra is missing, the screen falls back to the idol-left state.
		int state = getIntent().getIntExtra(GAME_STATE, IDOL_LEFT_GAME_STATE);
		switch (state) {
		// Example: GameEndWaitingActivity sends 0 when the selected id equals this user's id; then
		// the selected user shows on the left, the idol on the right, and the fan chat and refuse
		// buttons appear.
		case YOU_WIN_AS_FAN: {
			title.setText(R.string.congratulation);
			descr.setText(R.string.idol_choose_you_descr);
			multiProfileContainer.setVisibility(View.VISIBLE);
			tvPrivateChatYouFan.setVisibility(View.VISIBLE);
			tvRefuseChat.setVisibility(View.VISIBLE);

			AvatarLoader.display(profileLeft, selectedUser);
			AvatarLoader.display(profileRight, idolUser);
		}
			break;

		case YOU_WIN_AS_IDOL: {
			title.setText(R.string.congratulation);
			descr.setText(R.string.you_choose_fan_descr);
			multiProfileContainer.setVisibility(View.VISIBLE);
			tvPrivateChatYouIdol.setVisibility(View.VISIBLE);
			tvRefuseChat.setVisibility(View.VISIBLE);

			AvatarLoader.display(profileLeft, selectedUser);
			AvatarLoader.display(profileRight, idolUser);
		}
			break;

		// Another fan was chosen: both avatars are still shown, but only the exit button is
		// offered.
		case GAME_OVER_STATE: {
			title.setText(R.string.game_over);
			descr.setText(R.string.game_over_descr);
			multiProfileContainer.setVisibility(View.VISIBLE);
			tvExit.setVisibility(View.VISIBLE);

			AvatarLoader.display(profileLeft, selectedUser);
			AvatarLoader.display(profileRight, idolUser); 
		}
			break;

		// This and the next two states show only the idol's avatar and the exit button, differing
		// just in their texts.
		case IDOL_LEFT_GAME_STATE: {
			title.setText(R.string.idol_left_game);
			descr.setText(R.string.idol_left_game_descr);
			profileContainer.setVisibility(View.VISIBLE);
			tvExit.setVisibility(View.VISIBLE);

			AvatarLoader.display(profile, idolUser);
		}
			break;
		case IDOL_CHOOSE_NOONE_STATE:
			title.setText(R.string.idol_choose_noone);
			descr.setText(R.string.idol_choose_noone_descr);
			profileContainer.setVisibility(View.VISIBLE);
			tvExit.setVisibility(View.VISIBLE);

			AvatarLoader.display(profile, idolUser);
			break;
		case ALL_FANS_LEFT_GAME_STATE:
			title.setText(R.string.all_fans_lefst_game);
			descr.setText(R.string.all_fans_lefst_game_descr);
			profileContainer.setVisibility(View.VISIBLE);
			tvExit.setVisibility(View.VISIBLE);

			AvatarLoader.display(profile, idolUser);
			break;
		}
		
		FlurryAgent.logEvent(FlurryConst.Screen_After_Game);
	}

	private void registerMessageBroadcast() {
		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				String messageId = intent.getStringExtra("MESSAGE_ID");
				// The message is looked up by the id carried in the broadcast, and its
				// conversation id is compared case-insensitively with the game conversation.
				Message msg = Message.selectByMessageId(messageId);

				if (CtrlReg.get().chatGameController.getConversation() != null && msg.conversationId.equalsIgnoreCase(CtrlReg.get().chatGameController.getConversation().conversationId)) {
					// In an ordered broadcast, aborting stops delivery to receivers of lower
					// priority, so messages of this game conversation go no further while the
					// screen is open.
					abortBroadcast();
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppConstants.BROADCAST_ACTION_MESSAGE);
		// Priority 1000 puts this receiver ahead of lower-priority receivers of the same ordered
		// broadcast; only senders holding BROADCAST_PERMISSION reach it.
		intentFilter.setPriority(1000);
		registerReceiver(messageReceiver, intentFilter, AppConstants.BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(messageReceiver);

	}

	private void releaseGame() {
		CtrlReg.get().chatGameController.releaseGame();
	}

	private void findAllViews() {
		profileContainer = (ViewGroup) findViewById(R.id.profileContainer);
		multiProfileContainer = (ViewGroup) findViewById(R.id.multiProfileContainer);

		profile = (ImageView) findViewById(R.id.profile);
		profileLeft = (ImageView) findViewById(R.id.profileLeft);
		profileRight = (ImageView) findViewById(R.id.profileRight);

		title = (TextView) findViewById(R.id.title);
		descr = (TextView) findViewById(R.id.descr);
		tvExit = (TextView) findViewById(R.id.tvExit);
		tvPrivateChatYouFan = (TextView) findViewById(R.id.tvPrivateChatYouFan);
		tvPrivateChatYouIdol = (TextView) findViewById(R.id.tvPrivateChatYouIdol);
		tvRefuseChat = (TextView) findViewById(R.id.tvRefuseChat);
	}

	/**
	 * Left empty so the back key cannot dismiss the result; one of the buttons must be used.
	 */
	@Override
	public void onBackPressed() {
	}

	private void onExitPressed() {
		// The target is whichever activity class StartActivityLauncher reports as the last one,
		// started as the root of a cleared task.
		Intent intentGame = new Intent(this, StartActivityLauncher.getInstance().getLastActivityClass());
		intentGame.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intentGame);
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
		finish();

		releaseGame();
	}

	private void goToPrivateChat() {
		// The conversation id is read before releaseGame(idol, selected) runs, because the chat
		// screen receives it as CONVERSATION_ID.
		String gameConvId = CtrlReg.get().chatGameController.getConversation().conversationId;

		CtrlReg.get().chatGameController.releaseGame(idolUser.userId, selectedUser.userId);

		Intent intentGame = new Intent(this, PersonalChatActivity.class);
		// The partner is the other player: if this user is not the selected fan (so this user is
		// the idol), the partner is the selected user; otherwise it is the idol.
		if (!CtrlReg.get().profileController.getThisUser().userId.equalsIgnoreCase(selectedUser.userId)) {
			intentGame.putExtra("User id", selectedUser.userId);
		}else{
			intentGame.putExtra("User id", idolUser.userId);
		}
		intentGame.putExtra("CONVERSATION_ID", gameConvId);

		Intent intentChatListActivity = new Intent(this, ChatListActivity.class);
		intentChatListActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// Builds the back stack as ChatListActivity's declared parents, then ChatListActivity as a
		// cleared new task, then the private chat on top, so back from the chat lands in the chat
		// list.
		TaskStackBuilder.create(this).addParentStack(ChatListActivity.class).addNextIntent(intentChatListActivity).addNextIntent(intentGame).startActivities();
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
		finish();
		Log.d("WINNER", "Idol         : " + idolUser.userId);
		Log.d("WINNER", "selectedUser : " + selectedUser.userId);
		Log.d("WINNER", "this User    : " + CtrlReg.get().profileController.getThisUser().userId);
		
		FlurryAgent.logEvent(FlurryConst.After_Game_Accept_Chat);
	}

	private void onRefuseFromChat() {
		// Other players are told this user left before the screen is replaced and the game
		// released.
		CtrlReg.get().chatGameController.sendUserLeftGame(CtrlReg.get().profileController.getThisUser());

		Intent intentGame = new Intent(this, StartActivityLauncher.getInstance().getLastActivityClass());
		intentGame.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intentGame);
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
		finish();

		releaseGame();
		
		FlurryAgent.logEvent(FlurryConst.After_Game_Cancel_Chat);
	}
}
