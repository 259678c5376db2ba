/*
 * Manages an in-app question banner (a QuestionPanel) inside an activity's root layout.
 * initInAppNotifQuestion must be called first; until then showQuestion and hideQuestion do nothing
 * because the panel is null. For idol users the panel expands in place. For other users a tap
 * animates the panel away and then opens the answer screen with the panel's remaining time,
 * question and order, and sends an ordered broadcast saying the question was clicked.
 */
package social.game.socialnetwork.App.helpers;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.GameQuestionAnsweirActivity;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.QuestionPanel;
import social.game.socialnetwork.util.movingpanel.MovingPanelAnimator;

public class InAppNotificationQuestionControll {
	private QuestionPanel inAppNotificationQuestion;
	private BaseActivity activity;
	private boolean isInited = false;
	
	public InAppNotificationQuestionControll(BaseActivity activity) {
		this.activity = activity;
	}
	
	public void initInAppNotifQuestion(final ViewGroup rootLayout) {
		// Set before the panel is built. Calling this method again adds another panel view to the
		// layout, and the field then refers only to the newest one.
		isInited = true;
				
		boolean isIdol = CtrlReg.get().chatGameController.isIdolThisUser();
		// Inflated without attaching, so that it can be added once below with full width and
		// wrapped height.
		inAppNotificationQuestion = new QuestionPanel(LayoutInflater.from(activity).inflate(R.layout.chat_question_layout, rootLayout, false), isIdol);
		// A top margin equal to the action bar height places the panel below the bar.
		inAppNotificationQuestion.setMarginTop(UIHelper.getActionBarHeight());
		rootLayout.addView(inAppNotificationQuestion.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		User user = CtrlReg.get().profileController.getThisUser();
		boolean isUserIdol = CtrlReg.get().chatGameController.isIdol(user);
		
		if(isUserIdol) {
			// Idol users get expand behaviour instead of the tap-to-answer handler. INVISIBLE
			// hides the right icon but keeps its space in the layout.
			inAppNotificationQuestion.getView().findViewById(R.id.ivIconRight).setVisibility(View.INVISIBLE);
			inAppNotificationQuestion.initExpandBehavior();
		} else {
			inAppNotificationQuestion.getView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("ANT", "onClick()");
					// The listener runs when the hide animation finishes, so the answer screen
					// opens only after the panel has gone.
					inAppNotificationQuestion.disappear().setDisappearListener(new MovingPanelAnimator.OnFinished() {
						@Override
						public void finished() {
							Log.d("ANT", "finished()");
							activity.hideKeyBoard();
							Intent intent = new Intent(activity, GameQuestionAnsweirActivity.class);
							intent.putExtra(AppConstants.TIME, inAppNotificationQuestion.getLeftTime());
							intent.putExtra("QUESTION", inAppNotificationQuestion.getQuestion());
							intent.putExtra("ORDER", inAppNotificationQuestion.getOrder());
							// The hosting activity sees the answer screen's result under request
							// code 3823.
							activity.startActivityForResult(intent, 3823);
							activity.overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
							
							Intent intentClick = new Intent();
							intentClick.putExtra(AppConstants.QUESTION_WAS_CLICKED, true);
							intentClick.setAction(AppConstants.BROADCAST_ACTION_QUESTION_ASKED);
							// Only receivers holding BROADCAST_PERMISSION get this broadcast,
							// which carries QUESTION_WAS_CLICKED set to true.
							activity.sendOrderedBroadcast(intentClick, AppConstants.BROADCAST_PERMISSION);

							// Cleared after use so that a later disappear, such as one from
							// hideQuestion, does not open the answer screen again.
							inAppNotificationQuestion.setDisappearListener(null);
						}
					});
				}
			});
		}
	}
	
	
	public void showQuestion(String question, int order, int duration) {
		if(inAppNotificationQuestion != null)
			inAppNotificationQuestion.showQuestion(question, order, duration);
	}
	
	
	public void hideQuestion() {
		if(inAppNotificationQuestion != null) {
			// The listener is cleared before disappear, so hiding from code never opens the answer
			// screen, even if a tap's animation is still running.
			inAppNotificationQuestion.setDisappearListener(null);
			inAppNotificationQuestion.disappear();
		}
	}
	
	
	public boolean isInited() {
		return isInited;
	}
	
}
