/*
 * Hosts the conversation list screen and passes three kinds of broadcasts to the ChatListFragment
 * declared in its layout: new messages, a user going online or offline, and a user typing. init
 * creates all three receivers. Each receiver is registered and unregistered in its own lifecycle
 * pair: online/offline from onCreate to onDestroy, messages from onStart to onStop, and typing
 * from onResume to onPause. A tapped conversation comes back through onItemClicked, which opens
 * the personal chat.
 */
package social.game.socialnetwork.chat_personal.chatlists;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.helpers.NotificationFactory;
import social.game.socialnetwork.BaseTabActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.model.message.Message;

public class ChatListActivity extends BaseTabActivity implements ChatListFragment.ChatListFragmentListener {
    /**
     * Intent extra key that ChatListFragment reads; when true, the fragment shows the refresh
     * spinner and reloads conversations as soon as the activity is created.
     */
    public static String UPDATE_FLAG = "UPDATE_FLAG";
    private Fragment chatThreadsFragment;
    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver userOnlineOfflineReceiver;
    private BroadcastReceiver userIsTypingReceiver;

    @Override
    protected void inflateVies() {
        setContentView(R.layout.activity_chat_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ivChatButton.setSelected(true);

        // init must run before onStart and onResume, because it creates the receivers those
        // callbacks register and also registers the online/offline one.
        init();

        NotificationFactory.cancelPushNotification();

        FlurryAgent.logEvent(FlurryConst.Screen_Conversations);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration done by init from onCreate; unregisterReceiver throws for a
        // receiver that is not registered, so both ends must move together.
        unregisterReceiver(userOnlineOfflineReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBroadcast();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with registerBroadcast in onStart, so new-message updates arrive only while the
        // screen is started.
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filterTyping = new IntentFilter();
        filterTyping.addAction(AppConstants.BROADCAST_ACTION_USER_TYPING);
        filterTyping.setPriority(5);
        // Typing updates are wanted only while the screen is in the foreground, so this receiver
        // lives from onResume to onPause.
        registerReceiver(userIsTypingReceiver, filterTyping,
                AppConstants.BROADCAST_PERMISSION, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(userIsTypingReceiver);
    }

    private void registerUserOnlineOfflineBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.BROADCAST_ACTION_USER_ONLINE_OFFLINE);
        filter.setPriority(5);
        registerReceiver(userOnlineOfflineReceiver, filter, AppConstants.BROADCAST_PERMISSION,
                null);
    }

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.BROADCAST_ACTION_MESSAGE);
        filter.setPriority(5);
        // Registers the messageReceiver and its intent filters
        registerReceiver(messageReceiver, filter, AppConstants.BROADCAST_PERMISSION, null);
    }

    private void init() {
        // The fragment comes from the layout set in inflateVies; the receivers below cast it to
        // ChatListFragment on every broadcast.
        chatThreadsFragment = getFragmentManager().findFragmentById(
                R.id.chatThreadsFragment);

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries only the message id; the full Message is loaded by that id
                // before it reaches the fragment.
                String messageId = intent
                        .getStringExtra("MESSAGE_ID");
                Message msg = Message.selectByMessageId(messageId);
                Log.e("SS", "ChatListActivity HELLO MESSAGE :: " + msg.message);
                messageReceived(msg);
            }
        };

        userOnlineOfflineReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String convId = intent
                        .getStringExtra(AppConstants.CONVERSATION_ID);
                String userId = intent
                        .getStringExtra(AppConstants.USER_ID);
                // A missing flag reads as offline.
                boolean isOnline = intent.getBooleanExtra(AppConstants.IS_ONLINE, false);

                ((ChatListFragment) chatThreadsFragment).onUserOnlineChange(convId,
                        userId,
                        isOnline);
            }
        };

        registerUserOnlineOfflineBroadcast();

        userIsTypingReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String convId = intent
                        .getStringExtra(AppConstants.CONVERSATION_ID);
                String userId = intent
                        .getStringExtra(AppConstants.USER_ID);
                ((ChatListFragment) chatThreadsFragment).onUserTyping(convId, userId);
                // By stopping the broadcast this activity keeps it from lower-priority receivers
                abortBroadcast();
            }
        };
    }

    /**
     * Forwards to the fragment, whose adapter re-sorts its conversations around the new message.
     */
    private void messageReceived(Message msg) {
        ((ChatListFragment) chatThreadsFragment).messageReceived(msg);
    }

    @Override
    public void onItemClicked(Conversation conversation) {
        Intent intent = new Intent(this, PersonalChatActivity.class);
        // Only the conversation id goes to PersonalChatActivity, under the literal key
        // CONVERSATION_ID.
        intent.putExtra("CONVERSATION_ID", conversation.conversationId);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_transition_right_to_left,
                R.anim.activity_transition_left_to_right);
    }

}
