/*
 * Turns incoming chat messages into system notifications, one per conversation. init stores the
 * application context and the notification manager in static fields and registers a broadcast
 * receiver, and every other method relies on that state, so init must run first. A message
 * broadcast carries a message id, which is looked up and passed to sendNotificationMessage. That
 * method loads the sender's avatar asynchronously and then calls sendMessage, which builds the
 * title, text, tap target and back stack. The notification id is the hash of the conversation id,
 * which lets the cancel methods find the notification again.
 */
package social.game.socialnetwork.App.helpers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.push.MyGcmListenerService;
import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_game.chat.ChatGameActivity;
import social.game.socialnetwork.chat_personal.chat.PersonalChatActivity;
import social.game.socialnetwork.chat_personal.chatlists.ChatListActivity;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.user.User;

public class NotificationFactory {
    /**
     * Both fields are set only by init and stay null until it runs.
     */
    private static NotificationManager mNotificationManager;
    private static Context appContext;


    public static void init(Context context) {
        appContext = context;
        mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each call registers a new receiver, so calling init twice makes each broadcast get
        // handled twice.
        registerBroadcast();
    }

    private static void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.BROADCAST_ACTION_MESSAGE);
        // Priority 5 orders this receiver among others for the same action when the broadcast is
        // sent as ordered. The permission argument limits senders to apps holding
        // AppConstants.BROADCAST_PERMISSION.
        intentFilter.setPriority(5);

        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String messageId = intent.getStringExtra("MESSAGE_ID");

                // The message must already be stored locally under this id; if the lookup yields
                // null, sendNotificationMessage posts nothing.
                final Message msg = Message.selectByMessageId(messageId);
                sendNotificationMessage(msg);

                Log.e("SS", "NotificationFactory MESSAGE :: " + (msg != null ? msg.message : null));
            }
        }, intentFilter, AppConstants.BROADCAST_PERMISSION, null);
    }

    public static void sendNotificationMessage(final Message msg) {
        // All three must be present. A message without a sender or without an avatar URL produces
        // no notification at all, not even one with a placeholder.
        if (msg != null && msg.userId != null && msg.userId.avatarPhotoUrl != null) {
            // Loading is asynchronous, so the notification is posted later from whichever callback
            // fires. A cancelled load posts nothing.
            ImageLoader.getInstance().loadImage(msg.userId.avatarPhotoUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // AvatarLoader picks the placeholder resource for this sender, so a failed
                    // download still yields a notification.
                    Bitmap bm = BitmapFactory.decodeResource(appContext.getResources(), AvatarLoader.getProperPlaceholder(msg.userId));
                    sendMessage(msg, bm);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Log.d("NOT", "onLoadingComplete");
                    if (loadedImage == null) {
                        Bitmap bm = BitmapFactory.decodeResource(appContext.getResources(), AvatarLoader.getProperPlaceholder(msg.userId));
                        sendMessage(msg, bm);
                    } else {
                        // Only a downloaded avatar gets rounded corners; placeholders are used
                        // exactly as decoded.
                        sendMessage(msg, BitmapHelper.getRoundedCornerBitmap(loadedImage));
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }


    /**
     * Preconditions: msg.userId is non-null, as sendNotificationMessage checks, and a conversation
     * for msg.conversationId exists locally, because its activeInGame flag is read directly.
     */
    private static void sendMessage(Message msg, Bitmap userAvatar) {
        String title = msg.userId.firstName;
        // The title falls back from first name to second name to a fixed text, and an empty string
        // counts as missing.
        if (title == null || title.length() == 0) title = msg.userId.secondName;
        if (title == null || title.length() == 0) title = "no name person";
        String notificationMessage = msg.message;

        // Text messages show their own body. The other listed types replace it with a resource
        // string, and female senders get the _female variant. Any type not listed keeps
        // msg.message.
        switch (msg.messageContentType) {
            case Text:
                notificationMessage = msg.message;
                break;
            case Present:
                if (msg.userId.gender == User.Gender.FEMALE)
                    notificationMessage = appContext.getString(R.string.send_present_female);
                else notificationMessage = appContext.getString(R.string.send_present);
                break;
            case Effect:
                if (msg.userId.gender == User.Gender.FEMALE)
                    notificationMessage = appContext.getString(R.string.send_effect_female);
                else notificationMessage = appContext.getString(R.string.send_effect);
                break;
            case Image:
                if (msg.userId.gender == User.Gender.FEMALE)
                    notificationMessage = appContext.getString(R.string.send_photo_female);
                else notificationMessage = appContext.getString(R.string.send_photo);
                break;
            case Service:
                if (msg.userId.gender == User.Gender.FEMALE)
                    notificationMessage = appContext.getString(R.string.leave_game_female);
                else notificationMessage = appContext.getString(R.string.leave_game);
                break;
        }

        // Every message in a conversation gets the same id, so a newer message replaces the older
        // notification instead of stacking. cancelNotification relies on the same hash.
        final int id = msg.conversationId.hashCode();

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext)
                .setSmallIcon(R.drawable.ic_stat_new_message)
                .setLargeIcon(userAvatar)
                .setContentTitle(title)
                .setContentText(notificationMessage)
                .setAutoCancel(true)
                .setTicker(title + "\n" + notificationMessage)
                .setWhen(msg.timeStamp)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setDefaults(Notification.DEFAULT_ALL);

        Intent resultIntent;
        Conversation conversation = Conversation.selectByConversationId(msg.conversationId);
        // Game conversations open ChatGameActivity without extras. Other conversations open
        // PersonalChatActivity, which receives the conversation id.
        if (conversation.activeInGame) {
            resultIntent = new Intent(appContext, ChatGameActivity.class);
        } else {
            resultIntent = new Intent(appContext, PersonalChatActivity.class);
            resultIntent.putExtra("CONVERSATION_ID", msg.conversationId);
        }

        PendingIntent resultPendingIntent;
        // When the app is not in the foreground, the chat list is stacked under the chat so Back
        // leads there. Both branches use the notification's id as request code with
        // FLAG_UPDATE_CURRENT, so each conversation has its own pending intent and a new message
        // replaces only its extras.
        if (!isAppRunning()) {
            Intent backIntent = new Intent(appContext, ChatListActivity.class);
            backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resultPendingIntent = PendingIntent.getActivities(appContext, id, new Intent[]{backIntent, resultIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            resultPendingIntent = PendingIntent.getActivities(appContext, id, new Intent[]{resultIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        mBuilder.setContentIntent(resultPendingIntent);

        Notification notification = mBuilder.build();
        mNotificationManager.notify(id, notification);
    }

    public static void cancelAllNotifications() {
        mNotificationManager.cancelAll();
    }

    /**
     * Pass the same conversation id string used when posting, because only its hash is matched.
     */
    public static void cancelNotification(String conversationId) {
        int id = conversationId.hashCode();
        mNotificationManager.cancel(id);
    }

    public static void cancelPushNotification() {
        // This resets the badge count to 0 but leaves notifications already shown in place.
        MyGcmListenerService.setBadge(appContext, 0);

    }

    /**
     * True if any running process has exactly this package's name and is in the foreground.
     */
    private static boolean isAppRunning() {
        final String packageName = appContext.getPackageName();
        final ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.equals(packageName)
                    && procInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

}
