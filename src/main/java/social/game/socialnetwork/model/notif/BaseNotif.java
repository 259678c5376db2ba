/*
 * Stores like and gift notifications in an ActiveAndroid table and turns them into display text
 * and icons. Incoming UserNotificationDto messages are upserted by notification id. List queries
 * page backwards through rows by timestamp, and bulk updates mark rows viewed inside one
 * transaction. The sender User and the tinted Drawable are loaded lazily on first access and kept
 * on the instance only, not persisted.
 */
package social.game.socialnetwork.model.notif;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Comparator;
import java.util.List;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.helpers.ColorManager;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.util.ColorFilterStateDrawable;

@Table(name = "BaseNotif")
public class BaseNotif extends Model {
    public final static String NOTIF_ID = "notif_id";
    public final static String USER_ID = "user_id";
    public final static String IS_LIKE = "is_like";
    public final static String GIFT_ID = "gift_id";

    public final static String IS_VIEWED = "is_viewed";
    public final static String TIMESTAMP = "timestamp";

    @Column(name = USER_ID) public String userId;
    /**
     * A second insert with the same notification id replaces the existing row instead of failing.
     */
    @Column(name = NOTIF_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE) public String id;
    @Column(name = GIFT_ID) public String giftId;

    @Column(name = IS_VIEWED) public boolean isViewed;
    @Column(name = IS_LIKE) public boolean isLike;
    /**
     * Server creation time plus TimeUtils.getTimeDiff(), narrowed to int; all ordering and paging
     * use this value.
     */
    @Column(name = TIMESTAMP) public int timestamp;

    private User user;
    private Drawable drawable;

    // Selects

    public static List<BaseNotif> select(boolean onlyLikes, int maxTime, int maxElemen) {
        List<BaseNotif> list;
        if (onlyLikes) {
            list = new Select().from(BaseNotif.class).where(IS_LIKE + " = ?", true).orderBy(TIMESTAMP + " DESC").limit(maxElemen).where(TIMESTAMP + " < " + maxTime).execute();
        } else {
            list = new Select().from(BaseNotif.class).orderBy(TIMESTAMP + " DESC").limit(maxElemen).where(TIMESTAMP + " < " + maxTime).execute();
        }
        return list;
    }

    /**
     * Returns null when the table, or its like subset, is empty.
     */
    public static BaseNotif getNewestNotif(boolean onlyLikes) {
        BaseNotif newestNotif;
        if (onlyLikes) {
            newestNotif = new Select().from(BaseNotif.class).where(IS_LIKE + " = ?", true).orderBy(TIMESTAMP + " DESC").executeSingle();
        } else {
            newestNotif = new Select().from(BaseNotif.class).orderBy(TIMESTAMP + " DESC").executeSingle();
        }
        return newestNotif;
    }

    public static BaseNotif selectById(String id) {
        return new Select().from(BaseNotif.class).where(NOTIF_ID + " = ?", id).executeSingle();
    }

    // Creates

    public static BaseNotif createFromUserNotificationDto(AllProtosRefList.UserNotificationDto cudto) {
        Log.d("RTT", " cudto.getId() :: " + cudto.getId());
        BaseNotif notif = selectById(cudto.getId());
        // Unknown ids create a new row; known ids are updated in place, so the fields below
        // overwrite stored values.
        if (notif == null) {
            notif = new BaseNotif();
            notif.id = cudto.getId();
            Log.d("RTT", " new BaseNotif();");
        }

        // For non-gift notifications giftId is left as is, so an existing row keeps any earlier
        // gift id.
        if (cudto.getIsGift())
            notif.giftId = cudto.getGiftId();
        notif.isLike = cudto.getIsLike();
        notif.isViewed = cudto.getIsView();
        // The sender is created or refreshed from the embedded fan DTO, and only its userId is
        // kept here.
        notif.userId = User.createUserFromGameUserDto(cudto.getFan()).userId;
        notif.timestamp =  (int) (cudto.getCreated() + TimeUtils.getTimeDiff());
        Log.d("RTT", "cudto.getCreated() : " + cudto.getCreated() + "" + "    isLike : " + cudto.getIsLike());
        notif.saveSafe();
        return notif;
    }

    // Getters && Setters

    public User getUser() {
        // A null result is not cached, so the lookup repeats on later calls until the user row
        // exists.
        if (user == null) {
            user = User.selectById(userId);
        }
        return user;
    }

    public void saveSafe() {
        try {
            save();
        } catch (Throwable e) {
            App.printException(e);
        }
    }

    // Updates

    public static void setGiftsRead() {
        // Selects every notification whose is_like is false.
        List<BaseNotif> giftNotifs= new Select().from(BaseNotif.class).where(IS_LIKE + " = ?", false).orderBy(TIMESTAMP + " DESC").execute();
        // All saves run in one transaction; saveSafe catches per-row failures, so the loop
        // continues and the transaction is still marked successful.
        ActiveAndroid.beginTransaction();
        try {
            for (BaseNotif baseNotif : giftNotifs) {
                baseNotif.isViewed = true;
                baseNotif.saveSafe();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void setAllRead(boolean onlyLikes) {
        // Both limits at Integer.MAX_VALUE make the query effectively unbounded, though a row with
        // timestamp exactly Integer.MAX_VALUE fails the strict less-than test.
        List<BaseNotif> giftNotifs = select(onlyLikes, Integer.MAX_VALUE, Integer.MAX_VALUE);
        ActiveAndroid.beginTransaction();
        try {
            for (BaseNotif baseNotif : giftNotifs) {
                baseNotif.isViewed = true;
                baseNotif.saveSafe();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Chooses the female or default string by the sender's gender, so getUser() must find a row.
     */
    public String getDescr() {
        if (isLike) {
            return getUser().gender == User.Gender.FEMALE ? App.getContext().getString(R.string.send_like_female) : App.getContext().getString(R.string.send_like);
        } else
            return getUser().gender == User.Gender.FEMALE ? App.getContext().getString(R.string.send_present_female) : App.getContext().getString(R.string.send_present);
    }

    public Drawable getNotifDrawable() {
        // Built once per instance: likes get the notification icon tinted rose, everything else
        // the gift icon tinted violet.
        if (drawable == null) {
            if (isLike) {
                drawable = App.getContext().getResources().getDrawable(R.drawable.ic_icon_notif);
                drawable = new ColorFilterStateDrawable(drawable, ColorManager.rose, null);
            } else {
                drawable = App.getContext().getResources().getDrawable(R.drawable.ic_gift_notif);
                drawable = new ColorFilterStateDrawable(drawable, ColorManager.violet, null);
            }
        }
        return drawable;
    }

    public static Comparator<BaseNotif> notifComparator = new Comparator<BaseNotif>() {
        @Override
        public int compare(BaseNotif lhs, BaseNotif rhs) {
            // Sorts newest first: lhs 10 against rhs 20 returns 1, placing lhs after rhs.
            return  lhs.timestamp == rhs.timestamp ? 0 : (lhs.timestamp < rhs.timestamp ?  1 : -1);
        }
    };
}
