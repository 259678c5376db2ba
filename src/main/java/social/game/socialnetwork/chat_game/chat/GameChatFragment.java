/*
 * Runs the group game chat screen on top of the shared chat base, adding game question, answer and
 * like handling. It builds its extra views in steps: the action bar with question navigation in
 * inflateActionBar, the question panel and the answer-sent banner in initCustom, and then the
 * liked-answer banner, the start tooltip and the question container in onActivityCreated. Incoming
 * answer messages go to both the question container and the navigation bar so they stay in step.
 * The answeirMode flag, set when a question is opened and cleared when it closes, decides whether
 * the send button posts a normal chat message or an answer. Whether the user is the idol decides
 * who may like answers, who sees questions and which start tooltip appears.
 */
package social.game.socialnetwork.chat_game.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.control.GameChatController;
import social.game.socialnetwork.chat_implementation.BaseChatFragment;
import social.game.socialnetwork.chat_implementation.ui_control.addkeyboard.CustomKeyboardAddControl;
import social.game.socialnetwork.chat_implementation.ui_control.chat_preview.BasePreviewTooltipControl;
import social.game.socialnetwork.chat_implementation.ui_control.chat_preview.FanPreviewTooltipControl;
import social.game.socialnetwork.chat_implementation.ui_control.chat_preview.IdolPreviewTooltipControl;
import social.game.socialnetwork.chat_implementation.ui_control.chat_question_container.ChatAnsweirMessageAdapter;
import social.game.socialnetwork.chat_implementation.ui_control.chat_question_container.QuestionContainerControl;
import social.game.socialnetwork.chat_implementation.ui_control.chat_question_container.QuestionNavigationControl;
import social.game.socialnetwork.chat_personal.control.BaseChatController;
import social.game.socialnetwork.game.ui_control.ToolTipControl;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.ColorFilterStateDrawable;
import social.game.socialnetwork.util.movingpanel.GameQuestionControl;
import social.game.socialnetwork.util.movingpanel.MovingPanel;

public class GameChatFragment extends BaseChatFragment implements GameQuestionControl.OnQuestionClickListener, QuestionNavigationControl.OnNavigationClickListener, QuestionContainerControl.QuestionContainerCallback {

	/**
	 * Slide-in banner telling this user that the idol liked one of their answers; it is hidden
	 * again by likedRunnable.
	 */
	protected MovingPanel inAppNotificationLikedAnsweir;

	private GameQuestionControl inAppNotificationQuestionControll;

	private ImageView ivProfile, ivExit;

	/**
	 * True while a game question is open for answering; onSendMessegePressed reads it to pick the
	 * answer path over a normal send.
	 */
	private boolean answeirMode = false;
	private OnGameChatFragmentListener listener;

	private BasePreviewTooltipControl previewTooltipControl;
	private TextView tvNotificationLikedQuestion;

	/**
	 * Both runnables are posted on App.getConnHandler(), so they can be cancelled and posted again
	 * by reference.
	 */
	private Runnable answerSendRunnable, likedRunnable;
	private ViewGroup answerSentLayout;

	private TextView tvAnswerSent;

	private QuestionContainerControl questionContainerControl;

    /**
     * Pointer under the question container, moved by applyArrowTransitions to sit below the
     * selected question slot.
     */
    private View arrowTop;

    private QuestionNavigationControl questionNavigationControl;

    /**
     * The hosting activity must implement OnGameChatFragmentListener, or the cast throws
     * ClassCastException on attach.
     */
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.listener = (OnGameChatFragmentListener) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		chatMessagesAdapter.showHeader(true);

		initinAppNotificationLikedAnsweir();
		initStartGameTooltip();
		initQuestionContainer();
	}


	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}

	/**
	 * Cancels the pending hide of the answer-sent banner and hides it at once, so a delayed hide
	 * does not run while the fragment is stopped.
	 */
	@Override
	public void onStop() {
		if (answerSentLayout != null) {
			answerSentLayout.setVisibility(View.GONE);
			App.getConnHandler().removeCallbacks(answerSendRunnable);
		}
		super.onStop();
	}

    /**
     * Builds the question container inside R.id.QuestionTooltip and routes its like button clicks
     * back to this fragment's like methods. While the container is open, the navigation bar is
     * told and the host's drawer is locked; closing reverses both. The open and close handlers use
     * questionNavigationControl, so inflateActionBar must already have built it.
     */
    private void initQuestionContainer() {
        RelativeLayout startGameTooltip = (RelativeLayout) getActivity().findViewById(R.id.QuestionTooltip);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.question_container, startGameTooltip, false);
        arrowTop = dialogView.findViewById(R.id.arrowTop);
        questionContainerControl = new QuestionContainerControl(startGameTooltip, dialogView);
        ChatAnsweirMessageAdapter.OnChatAdapterClickListener listener = new ChatAnsweirMessageAdapter.OnChatAdapterClickListener() {
            @Override
            public boolean clickLikeAnswerBtn(Message msg) {
                return GameChatFragment.this.clickLikeAnswerBtn(msg);
            }

            @Override
            public boolean canClickLikeAnswerBtn(Message msg) {
                return GameChatFragment.this.canClickLikeAnswerBtn(msg);
            }
        };
        questionContainerControl.setListener(listener);
        questionContainerControl.setQuestionContainerCallback(this);
        questionContainerControl.setOnOpenCloseListener(new ToolTipControl.OnOpenCloseListener() {
            @Override
            public void onOpen() {
                GameChatFragment.this.questionNavigationControl.onPageOpenedd();
                if (GameChatFragment.this.listener != null) {
                    GameChatFragment.this.listener.onLockDrawer(true);
                }
            }

            @Override
            public void onClose() {
                GameChatFragment.this.questionNavigationControl.onPageClosed();
                if (GameChatFragment.this.listener != null) {
                    GameChatFragment.this.listener.onLockDrawer(false);
                }
            }
        });
    }


    /**
     * Picks the idol or fan version of the start game tooltip once, based on this user's role when
     * the fragment is created.
     */
    private void initStartGameTooltip() {
		RelativeLayout startGameTooltip = (RelativeLayout) getActivity().findViewById(R.id.startGameTooltip);
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.start_game_preview, startGameTooltip, false);
		if (CtrlReg.get().chatGameController.isIdolThisUser()) {
			previewTooltipControl = new IdolPreviewTooltipControl(startGameTooltip, dialogView);
		} else {
			previewTooltipControl = new FanPreviewTooltipControl(startGameTooltip, dialogView);
		}
	}

	@Override
	protected void onMessagesUpdated() {
		questionContainerControl.onMessagesUpdated();
	}

	@Override
	public boolean isInPrivateChat() {
		return false;
	}

	@Override
	public void onUserOnlineChange(String convId, String userId, boolean isOnline) {
	}

	@Override
	protected void retrieveConversationId() {
		String conversationId = CtrlReg.get().chatGameController.getConversation().conversationId;
		setCovarsationId();
	}

	/**
	 * Only the idol can like an answer; the result tells the adapter whether the like was passed
	 * to the controller.
	 */
	@Override
	public boolean clickLikeAnswerBtn(Message msg) {
        boolean accepted = false;
        if (CtrlReg.get().chatGameController.isIdolThisUser()) {
            getChatController().likeAnsweir(msg);
            accepted = true;
        } else {
            accepted = false;
        }
		return accepted;
	}

	@Override
	public boolean canClickLikeAnswerBtn(Message msg) {
		return CtrlReg.get().chatGameController.isIdolThisUser();
	}


	/**
	 * After the base class handles the message, an update to this user's own answer that is now
	 * marked liked shows the liked banner. Every answer message, whether new or updated, is also
	 * sent to the container and the navigation bar. Both controls must exist before any answer
	 * arrives.
	 */
	@Override
	public void messageReceived(Message msg, boolean isUpdate) {
		super.messageReceived(msg, isUpdate);

		if (isUpdate && msg.messageType == Message.MessageType.Answeir && msg.userId != null && CtrlReg.get().profileController.getThisUser().userId.equalsIgnoreCase(msg.userId.userId) && msg.likedAnsweir) {
			showLikedAnsweir(true, msg, msg.answerOrder);
		}
		if (msg.messageType == Message.MessageType.Answeir) {
			questionContainerControl.onAnswerReceived(msg, isUpdate);
            questionNavigationControl.onNavigationReceivedAnswer(msg.answerOrder, isUpdate);
		}
	}


	/**
	 * The banner text adds one to the zero-based number, so answer 0 reads as 1. Removing
	 * likedRunnable before posting it again restarts the 2 second timer on each new like, so the
	 * banner is not hidden early. The click handler is replaced on each show so it opens the
	 * container at the latest liked answer.
	 */
	public void showLikedAnsweir(boolean show, final Message message, int answeirNumber) {
		if (show) {
			tvNotificationLikedQuestion.setText(getResources().getString(R.string.idol_liked_your_answeir) + (answeirNumber + 1));
			if (inAppNotificationLikedAnsweir != null) {
				inAppNotificationLikedAnsweir.appear();
				App.getConnHandler().removeCallbacks(likedRunnable);
				App.getConnHandler().postDelayed(likedRunnable, 2 * 1000);
				inAppNotificationLikedAnsweir.getView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideAllKeyboards();
						questionContainerControl.open(message.answerOrder);
                        applyArrowTransitions(message.answerOrder);
						inAppNotificationLikedAnsweir.disappear();
					}
				});
			}
		} else {
			if (inAppNotificationLikedAnsweir != null) {
				inAppNotificationLikedAnsweir.disappear();
			}
		}
	}


	/**
	 * Adds the liked banner to chatFragParent below the action bar height and prepares the
	 * runnable that hides it.
	 */
	private void initinAppNotificationLikedAnsweir() {
		inAppNotificationLikedAnsweir = new MovingPanel(LayoutInflater.from(getActivity()).inflate(R.layout.liked_answeir_idol, chatFragParent, false));
		inAppNotificationLikedAnsweir.setMarginTop(UIHelper.getActionBarHeight());
		tvNotificationLikedQuestion = (TextView) inAppNotificationLikedAnsweir.getView().findViewById(R.id.tvNotificationLikedQuestion);
		chatFragParent.addView(inAppNotificationLikedAnsweir.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		likedRunnable = new Runnable() {
			@Override
			public void run() {
				if (inAppNotificationLikedAnsweir != null) {
					inAppNotificationLikedAnsweir.disappear();
				}
			}
		};
	}

	/**
	 * Enables as many question slots in the navigation bar as the container reports active.
	 */
	@Override
	public void onActiveQuestionCount(int count) {
		questionNavigationControl.enableQuestion(count);
	}

    /**
     * Keeps the navigation highlight and the arrow on the page the container has moved to.
     */
    @Override
    public void onPageSelected(int position) {
        questionNavigationControl.onPageSelected(position);
        applyArrowTransitions(position);
    }

    // -1 means no question is picked; the arrow then points at the middle slot
    private void applyArrowTransitions(int position) {
        if(position == -1){
            position = 2;
        }
        // Each slot is getPixel(26) wide around the screen centre, and getPixel(25) is taken off.
        // Position 0 gives W/2 - 2*getPixel(26) - getPixel(25), and position 4 gives W/2 +
        // 2*getPixel(26) - getPixel(25). Position -1 is treated as 2, which gives W/2 -
        // getPixel(25).
        arrowTop.setX((UIHelper.getW() / 2) + (position - 2) * UIHelper.getPixel(26) - UIHelper.getPixel(25));
    }

    /**
     * Opens the container at the tapped answer if it holds any answers; otherwise it shows the
     * start game tooltip.
     */
    @Override
	public void onNavigationClick(int position) {
		hideAllKeyboards();
		if (questionContainerControl.getCurAnswerAmount() > 0) {
			questionContainerControl.open(position);
            applyArrowTransitions(position);
        } else {
			previewTooltipControl.open();
		}
	}


	/**
	 * Adds a transparent action bar on top of the chat and lines the chat up under R.id.abLayout.
	 * Tapping the whole navigation layout opens the newest answer (curAnswerCount - 1). With no
	 * answers this gives -1, and onNavigationClick then shows the preview tooltip.
	 */
	@Override
	public void inflateActionBar() {
		View actionBar = LayoutInflater.from(getActivity()).inflate(R.layout.chat_game_action_bar, mainLayout, false);
		mainLayout.addView(actionBar);
		actionBar.bringToFront();
		actionBar.setBackgroundColor(Color.TRANSPARENT);
		alignChatAccordingToActionBar(R.id.abLayout);
		LinearLayout questionNavigationLayout = (LinearLayout) actionBar.findViewById(R.id.questionNavigationLayout);
		questionNavigationControl = new QuestionNavigationControl(questionNavigationLayout);
		questionNavigationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigationClick(questionContainerControl.curAnswerCount - 1);
			}
		});
		questionNavigationControl.setOnNavigationClickListener(this);

		ivProfile = (ImageView) actionBar.findViewById(R.id.ivProfile);
		ivExit = (ImageView) actionBar.findViewById(R.id.ivExit);

		ivProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onProfileActionBarPressed();
			}
		});

		ivExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onExitPressed();
			}
		});
	}




	/**
	 * Wires the question panel into questionLayout and finds the answer-sent banner in the
	 * activity, which must contain R.id.answerSentLayout.
	 */
	@Override
	protected void initCustom() {
		inAppNotificationQuestionControll = new GameQuestionControl((BaseActivity) getActivity());
		inAppNotificationQuestionControll.initInAppNotifQuestion(questionLayout);
		inAppNotificationQuestionControll.setOnQuestionClickListener(this);

		answerSentLayout = (ViewGroup) getActivity().findViewById(R.id.answerSentLayout);
		tvAnswerSent = (TextView) answerSentLayout.findViewById(R.id.tvAnswerSent);

		answerSendRunnable = new Runnable() {
			@Override
			public void run() {
				answerSentLayout.setVisibility(View.GONE);
			}
		};
	}

	/**
	 * Switches the input bar into answer mode with a white send icon and violet background. The
	 * add button becomes a disabled question icon, the text is cleared and the answer hint is
	 * shown. When the add keyboard is open, it is closed first and the soft keyboard is brought
	 * up. The soft keyboard is also shown unless the smile keyboard is open.
	 */
	@Override
	public void onGameQuestionClicked(String question, int order) {
		if (getActivity() != null) {
			answeirMode = true;
			if (isAddMode) {
				resetModes();
				showKeyboardDelayed();
				lowerActionsContainerDelayed();
			}

			if (!isSmileMode) {
				showKeyboardDelayed();
			}

			smileBtnControl.setAnsweirMode(true);

			Map<Integer, Integer> map = new HashMap<Integer, Integer>();
			map.put(android.R.attr.state_pressed, getResources().getColor(R.color.chatBgClick));
			ColorFilterStateDrawable d = new ColorFilterStateDrawable(getResources().getDrawable(R.drawable.ic_send_icon), ColorManager.whiteHack, map);
			ivSend.setImageDrawable(d);

			chatLayout.setBackgroundColor(ColorManager.violetInput);

			Map<Integer, Integer> map1 = new HashMap<Integer, Integer>();
			ColorFilterStateDrawable d1 = new ColorFilterStateDrawable(getResources().getDrawable(R.drawable.ic_question), ColorManager.whiteHack, map1);
			ivAdd.setImageDrawable(d1);
			ivAdd.setEnabled(false);

			etMessege.setText("");
			etMessege.setHint(R.string.ChatMessageAnswerHint);
			etMessege.setHintTextColor(ColorManager.helpText);
			etMessege.setTextColor(ColorManager.whiteHack);
		}
	}

	/**
	 * Restores the normal input bar: violet send and add icons with rose pressed or selected
	 * tints, the add button enabled and visible, and the normal hint and colours. The flag is
	 * cleared even when the fragment is detached.
	 */
	@Override
	public void onGameQuestionClosed() {
		answeirMode = false;
		if (getActivity() != null) {

			smileBtnControl.setAnsweirMode(false);

			Map<Integer, Integer> map1 = new HashMap<Integer, Integer>();
			map1.put(android.R.attr.state_pressed, getResources().getColor(R.color.rose));
			ColorFilterStateDrawable d = new ColorFilterStateDrawable(getResources().getDrawable(R.drawable.ic_send_icon), ColorManager.violet, map1);
			ivSend.setImageDrawable(d);

            chatLayout.setBackgroundResource(R.drawable.chat_message_et_drawable);

			Map<Integer, Integer> map2 = new HashMap<Integer, Integer>();
			map2.put(android.R.attr.state_selected, getResources().getColor(R.color.rose));
			ColorFilterStateDrawable d1 = new ColorFilterStateDrawable(getResources().getDrawable(R.drawable.ic_add_icon), ColorManager.violet, map2);
			ivAdd.setImageDrawable(d1);
			ivAdd.setEnabled(true);
			ivAdd.setVisibility(View.VISIBLE);

			etMessege.setHint(R.string.ChatMessageHint);
			etMessege.setHintTextColor(ColorManager.headerTitle);
			etMessege.setTextColor(ColorManager.headerTitle);
		}
	}

	@Override
	protected GameChatController getChatController() {
		return CtrlReg.get().chatGameController;
	}

	/**
	 * In answer mode, empty text is ignored. Otherwise the answer and the question order are
	 * packed into an Intent under the keys that onAnsweirReceived reads. The code -1 equals
	 * Activity.RESULT_OK, so the send branch runs. The text is then cleared and the question
	 * hidden with the sent banner.
	 */
	@Override
	public void onSendMessegePressed() {
		if (!answeirMode) {
			super.onSendMessegePressed();
		} else {
			if (etMessege.getText().length() != 0) {
				String question = inAppNotificationQuestionControll.questionPanel.getQuestion();
				String answeir = etMessege.getText().toString();
				int order = inAppNotificationQuestionControll.questionPanel.getOrder();

				Intent intent = new Intent();
				intent.putExtra("ANSWER", answeir);
				intent.putExtra("ORDER", order);
				onAnsweirReceived(-1, intent);

				etMessege.setText("");

				hideQuestion(true);
			}
		}
	}

	/**
	 * The add keyboard lists the game's other users, and this fragment serves as both of its
	 * callbacks.
	 */
	@Override
	protected CustomKeyboardAddControl initCustomAddKeyboard() {
		CustomKeyboardAddControl customKeyboardAddControl = new CustomKeyboardAddControl(getActivity(), CtrlReg.get().chatGameController.getOtherUsers(), this, this);
		return customKeyboardAddControl;
	}


	/**
	 * The controller builds the user-left message, which is shown right away; the feed scrolls
	 * only if it was already at the end.
	 */
	public void userLeftGame(String userId) {
		Message msg = getChatController().sendUserLeftGame(User.selectById(userId));
		chatMessagesAdapter.addMessege(msg);
		scrollChatFeedToEndIfAtEnd();
	}


	/**
	 * Questions are shown only to fans; the idol never gets the answer panel.
	 */
	public void showQuestion(String text, int order, int time) {
		if (!CtrlReg.get().chatGameController.isIdolThisUser()) {
			inAppNotificationQuestionControll.showQuestion(text, order, time);
		}
	}

	/**
	 * The banner number comes from the panel's zero-based order plus one and is read before the
	 * panel is hidden. The banner hides itself after 2000 ms through answerSendRunnable.
	 */
	public void hideQuestion(boolean wasSent) {

		if (wasSent) {
			tvAnswerSent.setText(questionLayout.getContext().getResources().getString(R.string.answer_sent_to_idol, (inAppNotificationQuestionControll.questionPanel.getOrder() + 1)));
			answerSentLayout.setVisibility(View.VISIBLE);
			App.getConnHandler().postDelayed(answerSendRunnable, 2000);
		}
		inAppNotificationQuestionControll.hideQuestion();

	}

	/**
	 * Any other request code is ignored. A missing ORDER extra defaults to 0.
	 */
	public void onAnsweirReceived(int requestCode, Intent data) {
		Log.d("ANT","onAnsweirReceived");
		if (requestCode == Activity.RESULT_OK) {
			String answeir = data.getStringExtra("ANSWER");
			int order = data.getIntExtra("ORDER", 0);
			// The returned message is added to the feed at once. When sending ends, the listener
			// updates the feed entry matched by localId and passes the sent message to the
			// container as a new answer. Each step checks that its target is still present.
			Message msg = getChatController().sendAnsweirMessage(answeir, order, GameChatFragment.this.isInPrivateChat(), new BaseChatController.OnMessageSendListener() {
				@Override
				public void onMessageSent(BaseChatController.Status status, Message msg, String localId) {
					if (GameChatFragment.this.chatMessagesAdapter != null) {
						GameChatFragment.this.chatMessagesAdapter.onNotifyMessageChanged(msg, localId);
					}
					if(questionContainerControl != null) questionContainerControl.onAnswerReceived(msg,false);
				}
			});

			chatMessagesAdapter.addMessege(msg);
			scrollChatFeedToEnd();
		}
	}




	/**
	 * Tapping your own avatar does nothing. Another user becomes the private-message target, and
	 * their avatar appears on the personal message button.
	 */
	@Override
	public void onAvatarClicked(User user) {
		if (!user.userId.equalsIgnoreCase(CtrlReg.get().profileController.getThisUser().userId)) {
			privateUser = user;
			ivPersonalMessage.setVisibility(View.VISIBLE);
			AvatarLoader.display(ivPersonalMessage, user);
		}
	}


	/**
	 * Back closes the start tooltip first, then the question container, and consumes the press in
	 * either case. Only when neither is open does the base class handle it.
	 */
	@Override
	public boolean onBackPressed() {
		if (previewTooltipControl != null && previewTooltipControl.isOpened()) {
			previewTooltipControl.close();
			return true;
		}

		if (questionContainerControl != null && questionContainerControl.isOpened()) {
			questionContainerControl.close();
			return true;
		}
		return super.onBackPressed();
	}

	/**
	 * Extends the base chat listener with the exit and profile buttons from this fragment's action
	 * bar.
	 */
	public interface OnGameChatFragmentListener extends OnChatFragmentListener {
		void onExitPressed();

		void onProfileActionBarPressed();
	}

	/**
	 * Messages are styled as the idol's exactly when this user is the game's idol.
	 */
	@Override
	protected boolean isIdolMessage() {
		return CtrlReg.get().chatGameController.isIdolThisUser();
	}
}
