package social.game.socialnetwork.App.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;

import social.game.socialnetwork.R;
import social.game.socialnetwork.chat_personal.chatlists.ChatListActivity;
import social.game.socialnetwork.profile.ProfileActivity;

/**
 * Receives GCM pushes. A push with a conversationId becomes a chat notification; any other push
 * becomes a like notification.
 */
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "PUSH";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("alert");
        String badge = data.getString("badge");
        String convID = data.getString("conversationId");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "badge: " + badge);
        Log.d(TAG, "convID: " + convID);
        // The alert must be present. For chat pushes ": " separates the sender from the text;
        // without it the whole alert is the text. "Ann: hi: there" gives the text "hi" only.
        String[] parts = message.split(": ");

        // A missing or empty conversationId routes the push to the like notification.
        if (convID != null && !convID.equalsIgnoreCase("")) {
            if (parts.length > 1) {
                sendNotification(convID, parts[0], parts[1], badge);
            } else {
                sendNotification(convID, "", message, badge);
            }
        } else{
            sendLikeNotification(from, message);
        }
    }

    private void sendLikeNotification(String from, String message) {
        // Shown only while like pushes are enabled, which is the default.
        if (PushSettingsHelper.getLike()) {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The id comes from the sender's hash, so a newer like from the same sender replaces
            // the earlier notification. 993 is used when from is null.
            long notifyId = 993;
            if (from != null) {
                notifyId = from.hashCode();
            }

            // Each notification has its own one-shot pending intent (its id as request code).
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) notifyId, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_push_like)
                    .setContentTitle(getBaseContext().getString(R.string.like_push))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            notificationManager.notify((int) notifyId, notificationBuilder.build());
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param convID  convID
     * @param sender  sender
     * @param message message body
     * @param bedge   message number in push
     */
    private void sendNotification(String convID, String sender, String message, String bedge) {
        int countBadge = 0;
        try {
            // A missing or non-numeric badge leaves the count at 0.
            countBadge = Integer.parseInt(bedge);
        } catch (NumberFormatException ex) {
        }

        Intent intent = new Intent(this, ChatListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ChatListActivity.UPDATE_FLAG, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, convID.hashCode(), intent,
                PendingIntent.FLAG_ONE_SHOT);

        setBadge(getApplicationContext(), countBadge);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_new_message)
                .setContentTitle(getBaseContext().getString(R.string.message_from) + " " + sender)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setNumber(countBadge)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // One id per conversation, so a new message replaces that conversation's earlier
        // notification.
        notificationManager.notify(convID.hashCode(), notificationBuilder.build());
    }


    /**
     * Set the number badge of the home screen icon of the application.
     */
    public static void setBadge(Context context, int count) {
        // Broadcasts the count to launchers listening for BADGE_COUNT_UPDATE. Does nothing when no
        // launcher activity of this package is found.
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    /**
     * Get the launcher activity class name of the application, or null if none is found.
     */
    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Returns the first launcher activity whose package matches this app's package.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                String className = resolveInfo.activityInfo.name;
                return className;
            }
        }
        return null;
    }

}
