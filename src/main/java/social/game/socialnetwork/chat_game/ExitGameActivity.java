/*
 * Confirmation screen for leaving a running chat game. Tapping the exit label sends a leave
 * request for the current game conversation and releases the game held by the chat game
 * controller. It then restarts GameCreatingActivity in a fresh task. The cancel container and the
 * back key both just close this screen with a slide-out animation.
 */
package social.game.socialnetwork.chat_game;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.R;
import social.game.socialnetwork.game.GameCreatingActivity;
import social.game.socialnetwork.profile.BaseProfileSettingsActivity;
import social.game.socialnetwork.util.ColorFilterStateDrawable;
import social.game.socialnetwork.util.Setter;

public class ExitGameActivity extends BaseProfileSettingsActivity {

	@Override
	protected void inflateVies() {
		// The findViewById calls in onCreate rely on this layout already being in place, since
		// onCreate itself never calls setContentView.
		setContentView(R.layout.activity_exit_game);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An empty title on a white action bar leaves the bar blank above the caution content.
		setABTitle("");
		getABLayout().setBackgroundColor(ColorManager.white);
		initBackground();
		initExitButton();
		initCancelButton();
	}

	private void initBackground() {
		ViewGroup cautionContainer = (ViewGroup) findViewById(R.id.cautionContainer);
		Drawable drawable = cautionContainer.getBackground();
		// The layout's own background drawable is reused, wrapped so that it is drawn with the
		// gray icon colour filter.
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
		// Called right after finish so the closing uses no entry animation and the out transition
		// for the leaving screen.
		overridePendingTransition(R.anim.noanim, R.anim.activity_transition_out);
	}

	private void onExit() {
		// The leave request uses the game conversation's id, which is read before the controller's
		// game is released on the next line; getConversation() must be non-null here.
		CtrlReg.get().gameCreationController.leaveGame(CtrlReg.get().chatGameController.getConversation().conversationId, null);
		CtrlReg.get().chatGameController.releaseGame();

		Intent intent = new Intent(this, GameCreatingActivity.class);
		// NEW_TASK with CLEAR_TASK drops every activity in the task, this one included, so back
		// from GameCreatingActivity cannot return to the game.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
	}

}
