/*
 * Feeds a list of notifications into a RecyclerView, one inflated row per item, and passes row
 * taps to a listener as like or gift clicks with the sender's user id. The list is set whole by
 * setNotifications and can then grow at either end through addTop and addBottom, each of which
 * reports only the inserted range. getFirstNotifID and getLastNotificationTime expose the ids and
 * timestamps at the two ends, returning fixed values when there is nothing to read.
 */
package social.game.socialnetwork.profile.ui_control;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import social.game.socialnetwork.App.helpers.AvatarLoader;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.App.helpers.UserHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.notif.BaseNotif;
import social.game.socialnetwork.views.appviews.AppImageView;
import social.game.socialnetwork.views.appviews.AppTextView;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
    /**
     * Stays null until setNotifications is called; the adder methods write straight into whatever
     * list was given, so that list must accept additions.
     */
    private List<BaseNotif> notifications;
    private OnNotifClickListener listener;

    public NotificationAdapter(Context context) {
    }

    public void setOnNotifClickListener(OnNotifClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns "-1" rather than null when the list is null or empty, so callers always get a
     * string.
     */
    public String getFirstNotifID() {
        if (notifications == null || notifications.size() == 0) {
            return "-1";
        }
        return notifications.get(0).id;
    }

    /**
     * The last item's timestamp, or Integer.MAX_VALUE when there are no items; with items 100 and
     * 40 in that order it returns 40.
     */
    public int getLastNotificationTime() {
        if (notifications == null || notifications.size() == 0) {
            return Integer.MAX_VALUE;
        }
        return notifications.get(notifications.size() - 1).timestamp;
    }

    public void setNotifications(List<BaseNotif> notifications) {
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    /**
     * Inserts at position 0, so every existing row shifts down by newNotif.size() and only that
     * range is reported as new.
     */
    public void addTop(List<BaseNotif> newNotif) {
        if (newNotif == null || newNotif.size() == 0) return;
        notifications.addAll(0, newNotif);
        notifyItemRangeInserted(0, newNotif.size());
    }

    public void addBottom(List<BaseNotif> newNotif) {
        if (newNotif == null || newNotif.size() == 0) return;
        // Captures the size before adding so the reported insert range starts at the first new
        // row; with 10 items and 3 new ones it reports positions 10 to 12.
        int count = notifications.size();
        notifications.addAll(newNotif);
        notifyItemRangeInserted(count, newNotif.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final BaseNotif notification = notifications.get(position);
        // Selected state marks rows whose notification has not been viewed yet.
        holder.parent.setSelected(!notification.isViewed);
        AvatarLoader.display(holder.profileImage, notification.getUser());
        UserHelper.setName(holder.tvName, notification.getUser());
        holder.tvDescription.setText(notification.getDescr());
        holder.tvTime.setText(TimeUtils.getTimePassed(notification.timestamp));
        holder.ivNotificationIcon.setImageDrawable(notification.getNotifDrawable());

        // A new click listener is set on every bind because rows are recycled, and each listener
        // captures the notification for its current position; anything that is not a like is sent
        // as a gift click.
        if (notification.isLike) {
            holder.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onLikeClick(notification.getUser().userId);
                    }
                }
            });
        } else {
            holder.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onGiftClick(notification.getUser().userId);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero rows until setNotifications has supplied a list.
        return notifications == null ? 0 : notifications.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View parent;
        public ImageView profileImage;
        public AppImageView ivNotificationIcon;
        public AppTextView tvName;
        public AppTextView tvTime;
        public AppTextView tvDescription;

        public ViewHolder(View v) {
            super(v);
            parent = v.findViewById(R.id.parent);
            profileImage = (ImageView) v.findViewById(R.id.profileImage);
            ivNotificationIcon = (AppImageView) v.findViewById(R.id.ivNotificationIcon);
            tvName = (AppTextView) v.findViewById(R.id.tvName);
            tvTime = (AppTextView) v.findViewById(R.id.tvTime);
            tvDescription = (AppTextView) v.findViewById(R.id.tvDescription);
        }
    }

    /**
     * Both callbacks receive the userId of the user attached to the tapped notification.
     */
    public interface OnNotifClickListener {
        void onLikeClick(String userID);

        void onGiftClick(String userID);
    }
}
