package social.game.socialnetwork.chat_implementation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.activeandroid.query.Select;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.NotificationFactory;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.BaseFragment;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.GameMakeEffectOrPresentActivity;
import social.game.socialnetwork.chat_game.image.ImageEditActivity;
import social.game.socialnetwork.chat_implementation.adapter.ChatMessagesAdapter;
import social.game.socialnetwork.chat_implementation.adapter.viewholders.UserTypersController;
import social.game.socialnetwork.chat_implementation.ui_control.SmileButtonControl;
import social.game.socialnetwork.chat_implementation.ui_control.addkeyboard.CustomKeyboardAddControl;
import social.game.socialnetwork.chat_implementation.ui_control.addkeyboard.KeyboardItemControl;
import social.game.socialnetwork.chat_implementation.ui_control.smilekeyboard.SmileKeyboardControl;
import social.game.socialnetwork.chat_personal.control.BaseChatController;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.present.Gift;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.util.ColorFilterStateDrawable;
import social.game.socialnetwork.util.loggers.Informer;
import social.game.socialnetwork.views.DispatcherRecyclerView;
import social.game.socialnetwork.views.appviews.AppImageView;

/**
 * The chat screen shared by the game chat and the personal chat: the message feed, the input row
 * with the emoji and add panels, sending of texts, photos, presents and effects, and the photo and
 * effect viewers. The subclass names the controller, the conversation and the action bar. The host
 * activity (BaseChatActivity) forwards messages, typing, online changes and picture results here.
 */
public abstract class BaseChatFragment extends BaseFragment implements ChatMessagesAdapter.OnChatAdapterClickListener,
        CustomKeyboardAddControl.OnAddKeyboardEventListener, KeyboardItemControl.OnCheckPersonalPresentOrEffect,
        SmileKeyboardControl.OnSmileListener, BaseViewerController.OnViewerControllerCallback,
        BaseActivity.OnSoftKeyboardListener {

    private static final String TAG = "BaseChatFragment";

    /**
     * Request codes shared with BaseChatActivity.onActivityResult and BaseActivity's pickers.
     */
    private static final int REQUEST_GALLERY = 192;
    private static final int REQUEST_CAMERA = 2182;
    private static final int REQUEST_EDIT_PHOTO = 2317;

    /**
     * Messages asked from the server per page of older messages.
     */
    private static final int MESSAGES_PAGE = 20;
    private static final int KEYBOARD_DELAY = 200;
    /**
     * A sideways drag must pass this before the feed slides to show the times.
     */
    private static final int TIME_SWIPE_OFFSET = UIHelper.getPixel(20);

    /**
     * Implemented by the host activity.
     */
    public interface OnChatFragmentListener {
        /**
         * Locks (true) or unlocks the host's drawer while something is opened over the chat.
         */
        void onLockDrawer(boolean lock);
    }

    // views
    protected ViewGroup chatFragParent, mainLayout, questionLayout, chatLayout;
    protected EditText etMessege;
    protected ImageView ivAdd, ivSend, ivPersonalMessage;
    private DispatcherRecyclerView rvChat;
    private LinearLayoutManager layoutManager;
    private ViewGroup llEmoji, llAdd;

    protected ChatMessagesAdapter chatMessagesAdapter;
    protected SmileButtonControl smileBtnControl;
    private SmileKeyboardControl smileKeyboardControl;
    private CustomKeyboardAddControl customKeyboardAddControl;
    private PhotoViewerController photoViewerController;
    private EffectViewerController effectViewerController;

    /**
     * Target of private messages, presents and effects; null means the message goes to everybody.
     */
    protected User privateUser;

    protected boolean isAddMode = false;
    protected boolean isSmileMode = false;

    // counters for the conversation stats BaseChatActivity reports when it closes
    protected int giftsSendCount, effectsSendCount, smilesTypedCount, photoesFromGallerySendCount, photoesFromCameraSendCount;

    private OnChatFragmentListener chatFragmentListener;
    private Conversation conversation;
    private String cameraPhotoPath;
    private int lastTypingTime = 0;
    private boolean loadingOlder = false;
    private boolean noOlderMessages = false;
    private boolean timesShown = false;

    private Runnable showKeyboardRunnable, lowerActionsRunnable;

    private final BaseChatController.OnMessageSendListener messageSendListener = new BaseChatController.OnMessageSendListener() {
        @Override
        public void onMessageSent(BaseChatController.Status status, Message msg, String localId) {
            // The row was added with the local id; it is swapped for the sent (or failed) message.
            if (chatMessagesAdapter != null) {
                chatMessagesAdapter.onNotifyMessageChanged(msg, localId);
            }
        }
    };

    protected abstract void retrieveConversationId();

    protected abstract void inflateActionBar();

    protected abstract void initCustom();

    protected abstract BaseChatController getChatController();

    protected abstract CustomKeyboardAddControl initCustomAddKeyboard();

    protected abstract boolean isIdolMessage();

    public abstract void onUserOnlineChange(String convId, String userId, boolean isOnline);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnChatFragmentListener) {
            chatFragmentListener = (OnChatFragmentListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        chatFragmentListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chatFragParent = (ViewGroup) inflater.inflate(R.layout.fragment_chat, container, false);
        mainLayout = (ViewGroup) chatFragParent.findViewById(R.id.mainLayout);
        questionLayout = (ViewGroup) chatFragParent.findViewById(R.id.questionLayout);
        chatLayout = (ViewGroup) chatFragParent.findViewById(R.id.chatLayout);
        etMessege = (EditText) chatFragParent.findViewById(R.id.etMessege);
        ivAdd = (ImageView) chatFragParent.findViewById(R.id.ivAdd);
        ivSend = (ImageView) chatFragParent.findViewById(R.id.ivSend);
        ivPersonalMessage = (ImageView) chatFragParent.findViewById(R.id.ivPersonalMessage);
        rvChat = (DispatcherRecyclerView) chatFragParent.findViewById(R.id.rvChat);
        llEmoji = (ViewGroup) chatFragParent.findViewById(R.id.llEmoji);
        llAdd = (ViewGroup) chatFragParent.findViewById(R.id.llAdd);
        return chatFragParent;
    }

    /**
     * Subclasses that need values for the keyboards or the action bar set them before calling
     * this; the conversation is asked for last.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        chatMessagesAdapter = new ChatMessagesAdapter(null);
        chatMessagesAdapter.setOnChatAdapterClickListener(this);
        initFeed();

        smileBtnControl = new SmileButtonControl((AppImageView) chatFragParent.findViewById(R.id.ivSmile));
        smileKeyboardControl = new SmileKeyboardControl(llEmoji, this);
        customKeyboardAddControl = initCustomAddKeyboard();

        inflateActionBar();

        photoViewerController = new PhotoViewerController(chatFragParent.findViewById(R.id.photoViewer), this);
        effectViewerController = new EffectViewerController(chatFragParent.findViewById(R.id.effectViewer), this);

        initInput();
        ((BaseActivity) getActivity()).addOnSoftKeyboardListener(this);

        initCustom();
        retrieveConversationId();
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).removeOnSoftKeyboardListener(this);
        }
        App.getConnHandler().removeCallbacks(showKeyboardRunnable);
        App.getConnHandler().removeCallbacks(lowerActionsRunnable);
        if (chatMessagesAdapter != null) {
            chatMessagesAdapter.onDestroy();
            chatMessagesAdapter = null;
        }
        super.onDestroy();
    }

    private void initFeed() {
        // Vertical scrolling is held while the feed is slid sideways to show the times.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return !timesShown && super.canScrollVertically();
            }
        };
        layoutManager.setStackFromEnd(true);
        rvChat.setLayoutManager(layoutManager);
        rvChat.setAdapter(chatMessagesAdapter);

        rvChat.setDispatcherCallback(new DispatcherRecyclerView.DispatcherCallback() {
            private PointF down = new PointF();

            @Override
            public void onDispatch(MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        down.set(ev.getX(), ev.getY());
                        timesShown = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = down.x - ev.getX();
                        // Only a drag to the left that is wider than it is tall slides the rows.
                        if (!timesShown && dx > TIME_SWIPE_OFFSET && dx > Math.abs(ev.getY() - down.y)) {
                            timesShown = true;
                        }
                        if (timesShown && chatMessagesAdapter != null) {
                            chatMessagesAdapter.moveItems(dx - TIME_SWIPE_OFFSET);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (timesShown && chatMessagesAdapter != null) {
                            chatMessagesAdapter.resetItems();
                        }
                        timesShown = false;
                        break;
                }
            }
        });

        // Scrolling up to the first row asks the server for the page before it.
        rvChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy < 0 && layoutManager.findFirstVisibleItemPosition() == 0) {
                    loadOlderMessages();
                }
            }
        });
    }

    private void initInput() {
        Map<Integer, Integer> sendMap = new HashMap<Integer, Integer>();
        sendMap.put(android.R.attr.state_pressed, getResources().getColor(R.color.rose));
        ivSend.setImageDrawable(new ColorFilterStateDrawable(getResources().getDrawable(R.drawable.ic_send_icon), ColorManager.violet, sendMap));
        Map<Integer, Integer> addMap = new HashMap<Integer, Integer>();
        addMap.put(android.R.attr.state_selected, getResources().getColor(R.color.rose));
        ivAdd.setImageDrawable(new ColorFilterStateDrawable(getResources().getDrawable(R.drawable.ic_add_icon), ColorManager.violet, addMap));

        // The recent-emoji button looks like the group buttons SmileKeyboardControl adds after it.
        AppImageView ivRecentEmojii = (AppImageView) llEmoji.findViewById(R.id.ivRecentEmojii);
        Map<Integer, Integer> recentMap = new HashMap<>();
        recentMap.put(android.R.attr.state_selected, ColorManager.myMessage);
        ivRecentEmojii.setBackgroundStateDrawable(false, ColorManager.chatBg, recentMap);
        ivRecentEmojii.setDrawableColor(ColorManager.violet);

        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendMessegePressed();
            }
        });

        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAddMode) {
                    resetModes();
                    showKeyboardDelayed();
                    lowerActionsContainerDelayed();
                } else {
                    showAddPanel();
                }
            }
        });

        smileBtnControl.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smileBtnControl.click();
                // The icon now shows the keyboard while the smiles are open, and the smile after.
                if (smileBtnControl.isSmileShown()) {
                    resetModes();
                    showKeyboardDelayed();
                    lowerActionsContainerDelayed();
                } else {
                    showSmilePanel();
                }
            }
        });

        // Tapping the chosen recipient drops it; the next messages go to everybody again.
        ivPersonalMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privateUser = null;
                ivPersonalMessage.setVisibility(View.GONE);
            }
        });

        etMessege.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    sendTyping();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The other side shows "typing" for UserTypersController.TIME_USER_TYPING seconds, so the
     * server is told at most once in that time.
     */
    private void sendTyping() {
        if (conversation == null) {
            return;
        }
        int now = TimeUtils.getCurrentTime();
        if (now - lastTypingTime >= UserTypersController.TIME_USER_TYPING) {
            lastTypingTime = now;
            getChatController().userTyping(conversation.conversationId);
        }
    }

    /**
     * Null until the subclass has set the conversation.
     */
    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Shows the conversation the controller now holds: the stored messages at once, then the
     * ones the server still has for it. It also counts as read from now on.
     */
    protected void setCovarsationId() {
        conversation = getChatController().getConversation();
        loadingOlder = false;
        noOlderMessages = false;
        if (conversation == null) {
            Log.e(TAG, "setCovarsationId: the controller has no conversation");
            return;
        }
        final String convId = conversation.conversationId;
        chatMessagesAdapter.setMessages(selectMessages(convId), conversation);
        scrollChatFeedToEnd();
        readConversation();

        getChatController().getConversationMessages(convId, getNewestMessageTime(convId), TimeUtils.getCurrentTime(), MESSAGES_PAGE, new BaseController.OnCompletionListener() {
            @Override
            public void onComplete(String str) {
                onNewerMessagesLoaded(convId);
            }

            @Override
            public void onError(String error) {
                // An empty reply is an error too: the stored messages are all there is.
                onNewerMessagesLoaded(convId);
            }
        });
    }

    private void onNewerMessagesLoaded(String convId) {
        if (!isAdded() || chatMessagesAdapter == null || conversation == null || !convId.equalsIgnoreCase(conversation.conversationId)) {
            return;
        }
        chatMessagesAdapter.setMessages(selectMessages(convId), conversation);
        scrollChatFeedToEnd();
        readConversation();
        onMessagesUpdated();
        // A short first page gives nothing to scroll up on, so the page before it comes at once.
        if (chatMessagesAdapter.getMessagesSize() < MESSAGES_PAGE) {
            loadOlderMessages();
        }
    }

    /**
     * Asks the server for the page of messages before the oldest one shown, and puts them on top
     * without moving the rows on screen. A page that brings nothing new means there is nothing older.
     * Times are in seconds, so the second of the oldest shown message is asked again, with room for
     * its messages that are already here.
     */
    private void loadOlderMessages() {
        if (conversation == null || loadingOlder || noOlderMessages || chatMessagesAdapter == null) {
            return;
        }
        loadingOlder = true;
        final String convId = conversation.conversationId;
        final int before = chatMessagesAdapter.getLastMessageTime();
        int sameSecond = new Select().from(Message.class)
                .where(Message.CONVERSATION_ID + " = ? AND " + Message.TIME_STAMP + " = ?", convId, before).execute().size();
        getChatController().getConversationMessages(convId, 0, before + 1, MESSAGES_PAGE + sameSecond, new BaseController.OnCompletionListener() {
            @Override
            public void onComplete(String str) {
                if (conversation == null || !convId.equalsIgnoreCase(conversation.conversationId)) {
                    return;
                }
                loadingOlder = false;
                if (!isAdded() || chatMessagesAdapter == null) {
                    return;
                }
                int oldSize = chatMessagesAdapter.getMessagesSize();
                chatMessagesAdapter.setMessages(selectMessages(convId), conversation);
                int added = chatMessagesAdapter.getMessagesSize() - oldSize;
                if (added <= 0) {
                    noOlderMessages = true;
                    return;
                }
                layoutManager.scrollToPositionWithOffset(added + (chatMessagesAdapter.isHeaderEnabled() ? 1 : 0), 0);
                onMessagesUpdated();
            }

            @Override
            public void onError(String error) {
                if (conversation == null || !convId.equalsIgnoreCase(conversation.conversationId)) {
                    return;
                }
                loadingOlder = false;
                noOlderMessages = true;
            }
        });
    }

    /** The stored messages of the conversation, oldest first. */
    private List<Message> selectMessages(String convId) {
        return new Select().from(Message.class)
                .where(Message.CONVERSATION_ID + " = ?", convId)
                .orderBy(Message.TIME_STAMP + " ASC").execute();
    }

    private int getNewestMessageTime(String convId) {
        Message newest = new Select().from(Message.class)
                .where(Message.CONVERSATION_ID + " = ?", convId)
                .orderBy(Message.TIME_STAMP + " DESC").executeSingle();
        return newest == null ? 0 : newest.timeStamp;
    }

    /**
     * The open conversation has no unread messages: its notification goes, and the tab controller
     * clears its counts and badge.
     */
    private void readConversation() {
        if (conversation == null) {
            return;
        }
        NotificationFactory.cancelNotification(conversation.conversationId);
        CtrlReg.get().tabController.readConversation(conversation.conversationId);
    }

    /**
     * Called after the messages were reloaded from the server.
     */
    protected void onMessagesUpdated() {
    }

    /**
     * A personal chat is private; the game chat is not.
     */
    public boolean isInPrivateChat() {
        return true;
    }

    public void messageReceived(Message msg, boolean isUpdate) {
        if (chatMessagesAdapter == null) {
            return;
        }
        if (isUpdate) {
            chatMessagesAdapter.onNotifyItemChanged(msg.messageId);
        } else {
            chatMessagesAdapter.addMessegeCheck(msg);
            scrollChatFeedToEndIfAtEnd();
            readConversation();
        }
    }

    public void onUserTyping(String convId, String userId) {
        if (chatMessagesAdapter != null) {
            chatMessagesAdapter.onUserTyping(userId);
        }
    }

    public void onSendMessegePressed() {
        String text = etMessege.getText().toString();
        // Nothing is sent for an empty input or before the conversation exists.
        if (text.trim().length() == 0 || conversation == null) {
            return;
        }
        Message msg = getChatController().sendTextMessage(text, privateUser, isInPrivateChat(), isIdolMessage(), messageSendListener);
        etMessege.setText("");
        addSentMessage(msg);
    }

    private void addSentMessage(Message msg) {
        chatMessagesAdapter.addMessege(msg);
        scrollChatFeedToEnd();
    }

    /**
     * Back closes a viewer, then an open panel; false lets the activity go back.
     */
    public boolean onBackPressed() {
        if (photoViewerController != null && photoViewerController.isShown()) {
            photoViewerController.dismiss();
            return true;
        }
        if (effectViewerController != null && effectViewerController.isShown()) {
            effectViewerController.dismiss();
            return true;
        }
        if (isSmileMode || isAddMode) {
            hideAllKeyboards();
            return true;
        }
        return false;
    }

    /**
     * A delete key the input did not take itself (it has no focus) removes the last character.
     */
    public void onDeletePressed() {
        if (!etMessege.hasFocus()) {
            removeSmile();
        }
    }

    // ---- keyboards -------------------------------------------------------------------------

    public void hideAllKeyboards() {
        if (getActivity() != null) {
            UIHelper.hideKeyboard(getActivity(), etMessege.getWindowToken());
        }
        resetModes();
        lowerActionsContainer();
    }

    /**
     * Leaves the smile and add modes. The panels stay where they are until they are lowered, so
     * the keyboard can take their place first.
     */
    protected void resetModes() {
        isSmileMode = false;
        isAddMode = false;
        ivAdd.setSelected(false);
        smileBtnControl.setSmileMode();
    }

    protected void showKeyboardDelayed() {
        App.getConnHandler().removeCallbacks(showKeyboardRunnable);
        showKeyboardRunnable = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    UIHelper.showKeyboard(getActivity(), etMessege);
                }
            }
        };
        App.getConnHandler().postDelayed(showKeyboardRunnable, KEYBOARD_DELAY);
    }

    protected void lowerActionsContainerDelayed() {
        App.getConnHandler().removeCallbacks(lowerActionsRunnable);
        lowerActionsRunnable = new Runnable() {
            @Override
            public void run() {
                // A panel opened again meanwhile stays up.
                if (!isSmileMode && !isAddMode) {
                    lowerActionsContainer();
                }
            }
        };
        App.getConnHandler().postDelayed(lowerActionsRunnable, KEYBOARD_DELAY * 2);
    }

    private void lowerActionsContainer() {
        llEmoji.setVisibility(View.GONE);
        llAdd.setVisibility(View.GONE);
    }

    private void showSmilePanel() {
        smileKeyboardControl.init();
        isSmileMode = true;
        isAddMode = false;
        ivAdd.setSelected(false);
        smileBtnControl.setKeyboardSmileMode();
        showPanel(llEmoji, llAdd);
    }

    private void showAddPanel() {
        isAddMode = true;
        isSmileMode = false;
        ivAdd.setSelected(true);
        smileBtnControl.setSmileMode();
        showPanel(llAdd, llEmoji);
    }

    /**
     * The panel takes the height the keyboard had, once it is known, and the keyboard goes.
     */
    private void showPanel(View panel, View other) {
        App.getConnHandler().removeCallbacks(lowerActionsRunnable);
        if (UIHelper.getKeyboardHeight() > 0) {
            panel.getLayoutParams().height = UIHelper.getKeyboardHeight();
        }
        other.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
        if (((BaseActivity) getActivity()).isKeyboardOpened()) {
            UIHelper.hideKeyboard(getActivity(), etMessege.getWindowToken());
        }
        scrollChatFeedToEnd();
    }

    @Override
    public void onSoftKeyboardShown() {
        // The keyboard came up over an open panel (the input was tapped): the panel gives way.
        if (isSmileMode || isAddMode) {
            resetModes();
            lowerActionsContainerDelayed();
        }
        scrollChatFeedToEnd();
    }

    @Override
    public void onSoftKeyboardHidden() {
    }

    @Override
    public void addSmile(String smile) {
        int start = Math.max(etMessege.getSelectionStart(), 0);
        int end = Math.max(etMessege.getSelectionEnd(), 0);
        etMessege.getText().replace(Math.min(start, end), Math.max(start, end), smile);
        smilesTypedCount++;
    }

    @Override
    public void removeSmile() {
        // A key event, so a smile made of several chars goes as one.
        etMessege.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        etMessege.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    // ---- feed ------------------------------------------------------------------------------

    /**
     * The feed starts below the action bar the subclass added (it draws over the feed), and so
     * does the question panel.
     */
    protected void alignChatAccordingToActionBar(int actionBarViewId) {
        View actionBar = mainLayout.findViewById(actionBarViewId);
        int height = actionBar.getLayoutParams().height;
        if (height <= 0) {
            actionBar.measure(0, 0);
            height = actionBar.getMeasuredHeight();
        }
        rvChat.setClipToPadding(false);
        rvChat.setPadding(rvChat.getPaddingLeft(), height, rvChat.getPaddingRight(), rvChat.getPaddingBottom());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) questionLayout.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        params.addRule(RelativeLayout.BELOW, actionBarViewId);
        questionLayout.setLayoutParams(params);
    }

    protected void scrollChatFeedToEnd() {
        if (chatMessagesAdapter != null && chatMessagesAdapter.getItemCount() > 0) {
            rvChat.scrollToPosition(chatMessagesAdapter.getItemCount() - 1);
        }
    }

    /**
     * Follows new rows only when the end (up to the rows just added) was in view.
     */
    protected void scrollChatFeedToEndIfAtEnd() {
        if (chatMessagesAdapter != null && layoutManager.findLastVisibleItemPosition() >= chatMessagesAdapter.getItemCount() - 3) {
            scrollChatFeedToEnd();
        }
    }

    // ---- OnChatAdapterClickListener ----------------------------------------------------------

    /**
     * Sends a failed message again.
     */
    @Override
    public void onErrorClicked(View ivError, final Message message) {
        ivError.setEnabled(false);
        final String localId = message.messageId;
        showSendState(message, localId, Message.MessageState.IN_PROGRESS);
        getChatController().updateMessage(message, new BaseController.OnCompletionListener() {
            @Override
            public void onComplete(String messageId) {
                if (messageId != null && messageId.length() > 0) {
                    message.messageId = messageId;
                }
                showSendState(message, localId, Message.MessageState.DEFAULT);
            }

            @Override
            public void onError(String error) {
                showSendState(message, localId, Message.MessageState.NOT_SENT);
            }
        });
    }

    private void showSendState(Message message, String localId, Message.MessageState state) {
        message.messageInternalFlag = state;
        message.saveSafe();
        if (chatMessagesAdapter != null) {
            chatMessagesAdapter.onNotifyMessageChanged(message, localId);
        }
    }

    @Override
    public void onPhotoClicked(String path) {
        hideAllKeyboards();
        lockDrawer(true);
        photoViewerController.showPhoto(path);
    }

    @Override
    public void onEffectClicked(String path, String imagePath, double effPosX, double effPosY, int effectAlpha, double effektSize) {
        hideAllKeyboards();
        lockDrawer(true);
        effectViewerController.showEffect(path, imagePath, effPosX, effPosY, effectAlpha, effektSize);
    }

    @Override
    public void onAvatarClicked(User user) {
    }

    @Override
    public void onFooterAdded() {
        scrollChatFeedToEndIfAtEnd();
    }

    // ---- viewers -----------------------------------------------------------------------------

    @Override
    public void onShowError(int type) {
        if (getActivity() == null) {
            return;
        }
        if (type == BaseViewerController.TYPE_NO_EFFECT) {
            Informer.informError((BaseActivity) getActivity(), R.string.you_have_not_loaded_this_effect);
        } else {
            Informer.informError((BaseActivity) getActivity(), R.string.error_while_loading_photo);
        }
    }

    @Override
    public void onRemoveViewerController() {
        lockDrawer(false);
    }

    private void lockDrawer(boolean lock) {
        if (chatFragmentListener != null) {
            chatFragmentListener.onLockDrawer(lock);
        }
    }

    // ---- add keyboard ------------------------------------------------------------------------

    @Override
    public User onCheckPersonalPresentOrEffect() {
        return privateUser;
    }

    @Override
    public void onCameraClicked() {
        cameraPhotoPath = ((BaseActivity) getActivity()).openCameraAcivity();
    }

    @Override
    public void onGalleryClicked() {
        ((BaseActivity) getActivity()).openGalleryAcivity();
    }

    /**
     * A picture from the gallery (192) or the camera (2182) goes to the editor first; its result
     * comes back to onPhotoEdited.
     */
    public void onPhotoReceived(int resultCode, Intent data, int requestCode) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.closeCameraOrGalleryAcivity();
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String path;
        if (requestCode == REQUEST_GALLERY) {
            path = data == null ? null : activity.getPath(data.getData());
        } else {
            // The path the camera was told to write to wins over the in-app camera's extra.
            path = cameraPhotoPath;
            if (path == null && data != null) {
                path = data.getStringExtra("FILE_NAME");
            }
        }
        cameraPhotoPath = null;
        if (path == null || path.length() == 0) {
            Informer.informError(activity, R.string.error_while_loading_photo);
            return;
        }
        Intent intent = new Intent(activity, ImageEditActivity.class);
        intent.putExtra("FILE_NAME", path);
        intent.putExtra("Arrived_from_activity", requestCode);
        activity.startActivityForResult(intent, REQUEST_EDIT_PHOTO);
        activity.overridePendingTransition(R.anim.activity_transition_in, R.anim.noanim);
    }

    /**
     * The edited photo, or a picture painted over a player's photo (IS_PAINTER, with its
     * recipient), is sent as a photo message.
     */
    public void onPhotoEdited(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        File file = (File) data.getSerializableExtra("FILE_NAME");
        if (file == null) {
            return;
        }
        User target = privateUser;
        String privateUserId = data.getStringExtra("PRIVATE_USER_ID");
        if (privateUserId != null) {
            target = User.selectById(privateUserId);
        }
        if (data.getBooleanExtra(GameMakeEffectOrPresentActivity.IS_PAINTER, false)) {
            effectsSendCount++;
        } else if (data.getIntExtra("Arrived_from_activity", REQUEST_GALLERY) == REQUEST_CAMERA) {
            photoesFromCameraSendCount++;
        } else {
            photoesFromGallerySendCount++;
        }
        Message msg = getChatController().sendPhotoMessage(file.getAbsolutePath(), target, isInPrivateChat(), isIdolMessage(), messageSendListener);
        addSentMessage(msg);
    }

    /**
     * A present (TYPE, MESSAGE, OBJECT) or an effect placed on a photo (EFFECT_ID and its place)
     * for the user in USER_ID.
     */
    public void onPresentOrEffectReceived(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        User recipient = User.selectById(data.getStringExtra(GameMakeEffectOrPresentActivity.USER_ID));
        String effectId = data.getStringExtra("EFFECT_ID");
        Message msg;
        if (effectId != null) {
            msg = getChatController().sendEffectMessage(isIdolMessage(), effectId,
                    data.getFloatExtra(AppConstants.POSITION_X, 0),
                    data.getFloatExtra(AppConstants.POSITION_Y, 0),
                    data.getIntExtra(AppConstants.ALPHA, 0),
                    data.getFloatExtra(AppConstants.SIZE_W, 0),
                    data.getStringExtra("FILE_NAME"), recipient, isInPrivateChat(),
                    data.getStringExtra("URL"), messageSendListener);
            effectsSendCount++;
        } else if (data.getSerializableExtra(GameMakeEffectOrPresentActivity.TYPE) == GameMakeEffectOrPresentActivity.GiftType.PRESENT) {
            Gift gift = Gift.selectById(data.getStringExtra(GameMakeEffectOrPresentActivity.OBJECT));
            if (gift == null) {
                return;
            }
            msg = getChatController().sendPresentMessage(data.getStringExtra(GameMakeEffectOrPresentActivity.MESSAGE), gift, recipient, isInPrivateChat(), isIdolMessage(), messageSendListener);
            giftsSendCount++;
        } else {
            return;
        }
        hideAllKeyboards();
        addSentMessage(msg);
    }
}
