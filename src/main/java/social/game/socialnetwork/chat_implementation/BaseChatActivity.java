/*
 * Hosts a chat screen that passes app broadcasts about new messages, typing and online status to
 * chatFragment, keeping only those whose conversation id matches the fragment's current
 * conversation (ignoring case). Each receiver is registered for a different part of the lifecycle:
 * online/offline from onCreate to onDestroy, messages from onStart to onStop, and typing from
 * onResume to onPause. Each register has one matching unregister. All three are registered with
 * priority 10 and AppConstants.BROADCAST_PERMISSION. The activity also decodes a reduced window
 * background off the main thread, times the screen with Flurry and logs per-conversation counters,
 * and forwards back, delete-key and activity results to the fragment.
 */
package social.game.socialnetwork.chat_implementation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.FlurryConst;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.helpers.BitmapHelper;
import social.game.socialnetwork.BaseActivity;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.message.Message;

public abstract class BaseChatActivity extends BaseActivity{
	
	/**
	 * Target of every forwarded event. It is never assigned in this class, yet every receiver and
	 * most lifecycle callbacks below dereference it, so it must be set before they run.
	 */
	protected BaseChatFragment chatFragment;
	private BroadcastReceiver messageReceiver;
	private BroadcastReceiver userIsTypingReceiver;
	private BroadcastReceiver userOnlineOfflineReceiver;
	/**
	 * Written by the thread started in initBackground and read later by the posted runnable and by
	 * onDestroy.
	 */
	private Drawable backDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initBackground();

		// Resolves the message from its MESSAGE_ID extra and forwards it only when it belongs to
		// the open conversation. It then aborts the ordered broadcast so lower-priority receivers
		// don't also handle it. Messages for other conversations pass through.
		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// With no open conversation there is nothing to compare against, so the event is
				// dropped without aborting the broadcast.
				if (chatFragment.getConversation()==null)
					return;
				String messageId = intent.getStringExtra("MESSAGE_ID");
				// A broadcast without IS_UPDATE is treated as a new message, not an update.
				boolean isUpdate = intent.getBooleanExtra("IS_UPDATE", false);

				Message msg = Message.selectByMessageId(messageId);
				if (msg.conversationId.equalsIgnoreCase(chatFragment.getConversation().conversationId)){
					Log.e("SS", "BaseChatActivity HELLO MESSAGE :: " + msg.message);
					messageReceived(msg, isUpdate);
					abortBroadcast();
				}
			}};

		// Registered for the whole activity lifetime, so status changes still arrive while the
		// activity is stopped. It never aborts the broadcast.
		userOnlineOfflineReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (chatFragment.getConversation()==null)
					return;
				String convId = intent.getStringExtra(AppConstants.CONVERSATION_ID);
				String userId = intent.getStringExtra(AppConstants.USER_ID);
				boolean isOnline = intent.getBooleanExtra(AppConstants.IS_ONLINE, false);

				if (convId!=null && convId.equalsIgnoreCase(chatFragment.getConversation().conversationId)){
					chatFragment.onUserOnlineChange(convId, userId, isOnline);
				}
			}};
		userIsTypingReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (chatFragment.getConversation()==null)
					return;
				String convId = intent.getStringExtra(AppConstants.CONVERSATION_ID);
				String userId = intent.getStringExtra(AppConstants.USER_ID);
				if (convId!=null && convId.equalsIgnoreCase(chatFragment.getConversation().conversationId)){
					chatFragment.onUserTyping(convId, userId);
				}
				// Unlike the message receiver, typing broadcasts are aborted even when they belong
				// to another conversation.
				abortBroadcast();
			}};
			registerUserOnlineOfflineBroadcast();

			// Started as a timed event; it is closed by endTimedEvent in onDestroy.
			FlurryAgent.logEvent(FlurryConst.Screen_Chat_Conversation,true);
	}

	/**
	 * Decodes the background at half the screen size, minus the status bar from the half height.
	 * For example, 1080x1920 with a 50 px bar requests 540x910. The result is then handed to
	 * App.getConnHandler() so the window background is set from that runnable.
	 */
	private void initBackground() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int w = UIHelper.getW()/2;
				int h = UIHelper.getH()/2;
				Bitmap back = BitmapHelper.decodeSampledBitmapFromResource(getResources(), R.drawable.background, w, h-UIHelper.getStatusBarHeight());
				backDrawable = new BitmapDrawable(back);
				App.getConnHandler().post(new Runnable() {
					@Override
					public void run() {
						getWindow().setBackgroundDrawable(backDrawable);
					}
				});
			}
		}).start();


	}

	@Override
	protected void onDestroy() {
		// the background is decoded on a worker thread and may not be ready yet
		if (backDrawable != null)
			backDrawable.setCallback(null);
		// Detaches the decoded drawable from the window before the activity goes away.
		getWindow().setBackgroundDrawable(null);
		// Pairs with registerUserOnlineOfflineBroadcast in onCreate.
		unregisterReceiver(userOnlineOfflineReceiver);

		// The counters are turned into strings because the Flurry parameter map is String to
		// String.
		Map<String, String> params = new HashMap<>();
		params.put(FlurryConst.giftsSent, chatFragment.giftsSendCount + "");
		params.put(FlurryConst.effectsSent, chatFragment.effectsSendCount + "");
		params.put(FlurryConst.smilesSent, chatFragment.smilesTypedCount + "");
		params.put(FlurryConst.photosFromGallerySent, chatFragment.photoesFromGallerySendCount + "");
		params.put(FlurryConst.photosFromCameraSent, chatFragment.photoesFromCameraSendCount + "");
		FlurryAgent.logEvent(FlurryConst.ConversationStats, params);
		FlurryAgent.endTimedEvent(FlurryConst.Screen_Chat_Conversation);

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so messages are only handled while the activity is
		// visible.
		registerMessageBroadcastReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(messageReceiver);
	}	

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppConstants.BROADCAST_ACTION_USER_TYPING);
		intentFilter.setPriority(10);
		// Paired with the unregister in onPause.
		registerReceiver(userIsTypingReceiver, intentFilter, AppConstants.BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(userIsTypingReceiver);
	}

	private void registerUserOnlineOfflineBroadcast () {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppConstants.BROADCAST_ACTION_USER_ONLINE_OFFLINE);
		intentFilter.setPriority(10);
		registerReceiver(userOnlineOfflineReceiver, intentFilter, AppConstants.BROADCAST_PERMISSION, null);
	}

	private void registerMessageBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppConstants.BROADCAST_ACTION_MESSAGE);
		intentFilter.setPriority(10);
		registerReceiver(messageReceiver, intentFilter, AppConstants.BROADCAST_PERMISSION, null);
	}

	private void messageReceived(Message msg, boolean isUpdate) {
		chatFragment.messageReceived(msg, isUpdate);
	}

	@Override
	public void onBackPressed() {
		// The fragment returns true when it consumed the back press itself; otherwise the
		// subclass's goBack runs.
		if (!chatFragment.onBackPressed())
			goBack();
	}
	
	public abstract void goBack();
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

	    switch (keyCode)
	    {
	        case  KeyEvent.KEYCODE_DEL:
	        	Log.i("ANT", "delete key hit");
	        	// The fragment is notified, and the event still goes to super so default handling
	        	// continues.
	        	chatFragment.onDeletePressed();
	            break;
	    }

	    return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("ANT", "onActivityResult");
		// Dispatches by request code. Codes 192 and 2182 both reach onPhotoReceived with the code
		// passed along so the fragment can tell them apart. Unknown codes fall through to super.
		switch (requestCode) {
		case 192:
			chatFragment.onPhotoReceived(resultCode, data, 192);
			break;
		case 2182:
			chatFragment.onPhotoReceived(resultCode, data, 2182);
			break;
		case 2317:
			chatFragment.onPhotoEdited(resultCode, data);
			break;
		case 2386:
			// either a painted photo or a chosen present/effect
			if (resultCode == RESULT_OK) {
				// Read only under RESULT_OK, where data is expected to be present.
				boolean isPainter = data.getBooleanExtra("IS_PAINTER", false);
				if (isPainter){
					chatFragment.onPhotoEdited(resultCode, data);
					break;
				}
				chatFragment.onPresentOrEffectReceived(resultCode, data);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}
