/*
 * One-to-one chat screen built on BaseChatFragment. onActivityCreated resolves the opponent user
 * from the intent extras before the base setup runs. inflateActionBar builds a bar with the title,
 * profile and back buttons, and onStart fills in the name and asks for the opponent's online
 * status. retrieveConversationId uses the conversation id from the intent, or an existing shared
 * conversation, or creates a new one while showing progress. Like and answer on messages are
 * switched off.
 */
package social.game.socialnetwork.chat_personal.chat;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.helpers.UserHelper;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_implementation.BaseChatFragment;
import social.game.socialnetwork.chat_implementation.ui_control.addkeyboard.CustomKeyboardAddControl;
import social.game.socialnetwork.chat_personal.control.BaseChatController;
import social.game.socialnetwork.chat_personal.control.ChatController;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.model.user.UserConversationTable;
import social.game.socialnetwork.util.loggers.Informer;
import social.game.socialnetwork.views.appviews.AppImageView;

public class PersonalChatFragment extends BaseChatFragment {

    private OnPersonalChatFragmentListener listener;

    private User opponentUser;
    private String settedConversationId;

    // views
    private TextView tvDescription, tvABTitle;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement OnPersonalChatFragmentListener, or this cast throws.
        listener = (OnPersonalChatFragmentListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        String userId = getActivity().getIntent().getStringExtra(PersonalChatActivity.USER_ID);
        settedConversationId = getActivity().getIntent().getStringExtra(PersonalChatActivity.CONVERSATION_ID);

        // A non-empty user id always wins. The conversation id is used only when it is non-empty
        // and no user id is given. For example, with both extras set the user is selected by
        // userId.
        if (settedConversationId == null || settedConversationId.length() <= 0 || (userId != null && userId.length() > 0)) {
            opponentUser = User.selectById(userId);
        } else {
            opponentUser = UserConversationTable.getOppositeUser(settedConversationId);
            if (opponentUser == null) {
                Informer.informError((BaseActivity) getActivity(), R.string.no_intenet_connection_line);
                // The fragment lifecycle requires the super call even on this early-exit path,
                // before the activity is finished.
                super.onActivityCreated(savedInstanceState);
                getActivity().finish();
                return;
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        UserHelper.setName(tvABTitle, opponentUser);

        // Only one id is requested, so the first element of isOnline is that user's status. The
        // null ids are not read by onUserOnlineChange here.
        CtrlReg.get().chatController.getUsersStatus(opponentUser.userId, new BaseChatController.OnGetUsersStatusListener() {
            @Override
            public void receiveUsersStatus(List<String> userIds, List<Boolean> isOnline) {
                onUserOnlineChange(null, null, isOnline.get(0));
            }

            @Override
            public void onError(String resId) {
                // do nothing
            }
        });
    }

    /**
     * When shown, the title wraps its content, gets a 6 dp top margin and aligns to the top,
     * leaving room for the status line below it. When hidden, the title fills the bar's height and
     * the rule is removed (0), so the title stands alone.
     */
    public void showDescription(boolean shown) {
        if (shown) {
            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) tvABTitle.getLayoutParams());
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.topMargin = UIHelper.getPixel(6.0F);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            tvABTitle.setLayoutParams(params);
            tvDescription.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) tvABTitle.getLayoutParams());
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            tvABTitle.setLayoutParams(params);
            tvDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean clickLikeAnswerBtn(Message message) {
        return false;
    }

    @Override
    public boolean canClickLikeAnswerBtn(Message message) {
        return false;
    }

    @Override
    public void onUserOnlineChange(String idolId, String userId, boolean isOnline) {
        // Any status update makes the description line visible before setting its text.
        showDescription(true);
        if (isOnline)
            tvDescription.setText(R.string.online);
        else
            tvDescription.setText(R.string.offline);
    }

    @Override
    protected void inflateActionBar() {
        // Inflated with attachToRoot false and then added by hand. bringToFront keeps the bar
        // drawn above the message list.
        View actionBar = LayoutInflater.from(getActivity()).inflate(R.layout.personal_chat_action_bar, mainLayout, false);
        mainLayout.addView(actionBar);
        actionBar.bringToFront();
        actionBar.setBackgroundColor(Color.TRANSPARENT);

        // padding for messages
        alignChatAccordingToActionBar(R.id.abLayout);

        tvDescription = (TextView) actionBar.findViewById(R.id.tvDescription);
        tvABTitle = (TextView) actionBar.findViewById(R.id.tvABTitle);
        AppImageView ivProfile = (AppImageView) actionBar.findViewById(R.id.ivProfile);
        AppImageView ivBack = (AppImageView) actionBar.findViewById(R.id.ivBack);

        ivProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProfilePressed(opponentUser);
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.activity_transition_enter_left_anim, R.anim.activity_transition_exit_left_anim);
            }
        });

        // The status line stays hidden until onUserOnlineChange reports a status.
        showDescription(false);
    }

    @Override
    protected void retrieveConversationId() {
        if (settedConversationId != null && settedConversationId.length() > 0) {
            CtrlReg.get().chatController.setConversationId(settedConversationId);
            setCovarsationId();
        } else {
            String convId = UserConversationTable.getCommonUserConversation(opponentUser.userId, CtrlReg.get().profileController.getThisUser().userId);
            if (convId != null) {
                CtrlReg.get().chatController.setConversationId(convId);
                setCovarsationId();
            }
            // no such conversation :( create
            else {
                // The returned task id ties the progress indicator to this request. hideProgress
                // runs in both callbacks.
                int taskId = getChatController().createPersonalConversation(opponentUser.userId, new BaseController.OnCompletionListener() {
                    @Override
                    public void onComplete(String conversationId) {
                        CtrlReg.get().chatController.setConversationId(conversationId);
                        setCovarsationId();
                        hideProgress();
                        Log.d("SS", "createPersonalConversation onComplete :: " + conversationId);
                    }

                    @Override
                    public void onError(String resId) {
                        // The callback may arrive after the fragment has detached, so the activity
                        // is checked for null before the error is shown and the activity finished.
                        Activity activity = getActivity();
                        if (activity != null) {
                            hideProgress();
                            Informer.informError((BaseActivity) activity, R.string.no_intenet_connection_line);
                            activity.finish();
                        }
                        Log.d("SS", "createPersonalConversation onError :: " + resId);
                    }
                });
                if (getActivity() != null)
                    ((BaseActivity) getActivity()).showProgress(true, taskId);
            }
        }

    }

    @Override
    protected ChatController getChatController() {
        return CtrlReg.get().chatController;
    }

    @Override
    protected CustomKeyboardAddControl initCustomAddKeyboard() {
        // The add keyboard is given a single-element list holding only the opponent.
        List<User> list = new ArrayList<>(1);
        list.add(opponentUser);
        return new CustomKeyboardAddControl(getActivity(), list, this, this);
    }

    @Override
    protected void initCustom() {
    }

    @Override
    protected boolean isIdolMessage() {
        return false;
    }

    /**
     * Callbacks the hosting activity must provide, on top of those of the base chat fragment.
     */
    public interface OnPersonalChatFragmentListener extends BaseChatFragment.OnChatFragmentListener {
        void onProfilePressed(User opponentUser);

        void onBackPressed();
    }
}
