/*
 * Records gifts sent from one user to another, with message, timestamp and a link to the Gift
 * catalogue row. createFromUserGiftDto upserts by user gift id, stores the donator through User
 * and resolves the gift by id among rows already saved by Gift, so catalogue entries need to exist
 * before user gifts are imported. Queries list gifts by receiver id, including those of the user
 * returned by the profile controller.
 */
package social.game.socialnetwork.model.present;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.proto_model.AllProtosRefList;

@Table(name = "UserGift")
public class UserGift extends Model {

    public static final String USER_GIFT_ID = "userPresentId";
    public static final String PRESENT_MESSAGE = "presentMessage";
    public static final String PRESENT_INFO = "presentInfo";
    public static final String TIME_STAMP = "timeStamp";
    public static final String SENDER = "sender";
    public static final String RECEIVER = "receiver";

    @Column(name = USER_GIFT_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE) public String userGiftId;
    @Column(name = PRESENT_MESSAGE) public String presentMessage;
    @Column(name = SENDER, onDelete = Column.ForeignKeyAction.NO_ACTION)  public String senderId;
    @Column(name = RECEIVER, onDelete = Column.ForeignKeyAction.NO_ACTION)  public String receiverId;
    /**
     * Stored as a reference to the Gift row; null when no matching catalogue entry was found at
     * import time.
     */
    @Column(name = PRESENT_INFO, onDelete = Column.ForeignKeyAction.NO_ACTION) public Gift gift;
    @Column(name = TIME_STAMP) public int timeStamp;

    // Selects

    public static UserGift selectById(String userPresentId) {
        return new Select().from(UserGift.class).where(USER_GIFT_ID + " = ?", userPresentId).executeSingle();
    }

    public static List<UserGift> getPresentsByReceiver(String userId) {
        return new Select().from(UserGift.class).where(RECEIVER + " = ?", userId).execute();
    }

    public static List<UserGift> getMyPresents() {
        // Depends on profileController.getThisUser() returning a loaded user at call time.
        return getPresentsByReceiver(CtrlReg.get().profileController.getThisUser().userId);
    }

    // Creates

    public static UserGift createFromUserGiftDto(AllProtosRefList.UserGiftDto userGiftDto) {
        String userGiftId = userGiftDto.getUserGiftId();
        UserGift userGift = selectById(userGiftId);
        if (userGift == null) {
            userGift = new UserGift();
            userGift.userGiftId = userGiftId;
        }
        userGift.presentMessage = userGiftDto.getText();
        // The donator is created or refreshed as a User, and only its userId is kept as senderId.
        User user = User.createUserFromGameUserDto(userGiftDto.getDonator());
        userGift.senderId = user.userId;
        // The receiver id is taken directly from the DTO, with no User row created for it.
        userGift.receiverId = userGiftDto.getUserId();
        // Server creation time shifted by TimeUtils.getTimeDiff() and narrowed to int, derived the
        // same way as notification timestamps.
        userGift.timeStamp = (int) (TimeUtils.getTimeDiff() + userGiftDto.getCreated());


        // Gift.selectById returns null for an unknown id, which leaves the link empty rather than
        // failing.
        userGift.gift = Gift.selectById(userGiftDto.getGiftId());
        userGift.saveSafe();
        return userGift;
    }

    // Setters & Getters

    public void saveSafe() {
        try {
            save();
        } catch (Throwable e) {
            App.printException(e);
        }
    }
}
