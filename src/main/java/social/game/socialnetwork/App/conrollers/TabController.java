package social.game.socialnetwork.App.conrollers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.chat_personal.control.BaseChatController;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.notif.BaseNotif;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.profile.control.ProfileController;

/**
 * State of the tab bar badges: the conversations with unread messages (chat tab) and the new gifts
 * and likes (profile tab). The visible tab screen registers itself and is told of every change on
 * the main thread. The totals of likes and gifts are kept on the account.
 */
public class TabController {
    private static final String TAG = "TabController";

    public interface OnTabControllerCallback {
        void onUnreadThreadsChange(int unreadThreads);

        void onProfileCountChanged(int giftCount, int likeCount);
    }

    private final List<OnTabControllerCallback> callbacks = new ArrayList<OnTabControllerCallback>();

    /**
     * Unread message count by conversation id; only conversations with unread messages are in it.
     */
    private Map<String, Integer> unreadThreads = new HashMap<String, Integer>();
    private int newGiftsCount = 0;
    private int newLikesCount = 0;

    public TabController(Context appContext) {
        // A message not taken by the open chat makes its conversation unread.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.BROADCAST_ACTION_MESSAGE);
        intentFilter.setPriority(1);
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Message msg = Message.selectByMessageId(intent.getStringExtra("MESSAGE_ID"));
                if (msg != null) {
                    Conversation cnv = Conversation.selectByConversationId(msg.conversationId);
                    if (cnv != null && !cnv.isRead()) {
                        unreadThreads.put(cnv.conversationId, cnv.unreadMessagesInLocalDB + cnv.unreadMessagesOnServer);
                        notifyUnreadThreads();
                    }
                }
            }
        }, intentFilter, AppConstants.BROADCAST_PERMISSION, null);
    }

    /**
     * The screen gets the known counts at once; then both are asked from the server.
     */
    public void register(OnTabControllerCallback cb) {
        if (!callbacks.contains(cb)) {
            callbacks.add(cb);
        }
        cb.onUnreadThreadsChange(unreadThreads.size());
        cb.onProfileCountChanged(newGiftsCount, newLikesCount);

        CtrlReg.get().profileController.getCounters(new ProfileController.OnGetCounters() {
            @Override
            public void onGetCounters(AllProtosList.UserCounterDto counters) {
                setUserCounterDto(counters);
                AccountUser.getCreateAccountUser().setKarma(counters.getKarma());
            }

            @Override
            public void onError() {
                Log.d(TAG, "getCounters error");
            }
        });
        CtrlReg.get().chatController.getCountUnreadThreads(null, new BaseChatController.OnGetUnreadThreads() {
            @Override
            public void receiveUnreadThreadsCount(Map<String, Integer> unreadConv) {
                unreadThreads = new HashMap<String, Integer>(unreadConv);
                notifyUnreadThreads();
            }

            @Override
            public void onError(String errorMessageCode) {
                Log.d(TAG, "getCountUnreadThreads error");
            }
        });
    }

    public void unregister(OnTabControllerCallback cb) {
        callbacks.remove(cb);
    }

    /**
     * Server counters (pushed or asked for): the totals go to the account at once, the new ones to
     * the profile badge on the main thread. It may be called on the connection's thread.
     */
    public void setUserCounterDto(final AllProtosList.UserCounterDto dto) {
        AccountUser.getCreateAccountUser().setCounts(dto.getCountLikes(), dto.getCountGifts());
        App.getConnHandler().post(new Runnable() {
            @Override
            public void run() {
                newGiftsCount = dto.getCountNewGifts();
                newLikesCount = dto.getCountNewLikes();
                notifyProfileCount();
            }
        });
    }

    public int getLikesCount() {
        return AccountUser.getCreateAccountUser().likesCount;
    }

    public int getGiftsCount() {
        return AccountUser.getCreateAccountUser().giftsCount;
    }

    /**
     * The received gifts were seen: marked viewed here and on the server.
     */
    public void readGifts() {
        CtrlReg.get().profileController.setGiftsViewed();
        BaseNotif.setGiftsRead();
        newGiftsCount = 0;
        notifyProfileCount();
    }

    /**
     * The conversation was read (or deleted): its unread counts are cleared.
     */
    public void readConversation(String conversationId) {
        Conversation cnv = Conversation.selectByConversationId(conversationId);
        if (cnv != null) {
            cnv.unreadMessagesInLocalDB = 0;
            cnv.unreadMessagesOnServer = 0;
            cnv.saveSafe();
        }
        unreadThreads.remove(conversationId);
        notifyUnreadThreads();
    }

    private void notifyUnreadThreads() {
        for (OnTabControllerCallback cb : new ArrayList<OnTabControllerCallback>(callbacks)) {
            cb.onUnreadThreadsChange(unreadThreads.size());
        }
    }

    private void notifyProfileCount() {
        for (OnTabControllerCallback cb : new ArrayList<OnTabControllerCallback>(callbacks)) {
            cb.onProfileCountChanged(newGiftsCount, newLikesCount);
        }
    }
}
