/*
 * Keeps gift catalogue entries, each holding an image URL and a thumbnail URL for one present id,
 * in an ActiveAndroid table. create upserts from a GiftDto by looking up the id first and
 * overwrites both paths on every call.
 */
package social.game.socialnetwork.model.present;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.proto_model.AllProtosList;

@Table(name = "Gift")
public class Gift extends Model {

    public static final String PRESENT_ID = "presentId";
    public static final String GIFT_PATH = "presentPath";
    public static final String GIFT_THUMB_PATH = "presentThumbPath";

    /**
     * Unique key; inserting a duplicate presentId replaces the old row.
     */
    @Column(name = PRESENT_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE) public String presentId;
    @Column(name = GIFT_PATH)  public String giftPath;
    @Column(name = GIFT_THUMB_PATH)  public String giftThumbPath;

    // Selects

    public static Gift selectById(String presentId) {
        return new Select().from(Gift.class).where(PRESENT_ID + " = ?", presentId).executeSingle();
    }

    // Creates

    public static Gift create(AllProtosList.GiftDto giftDto) {
        String presentId = giftDto.getGiftId();
        Gift gift = selectById(presentId);
        if (gift == null) {
            gift = new Gift();
            gift.presentId = presentId;
        }
        gift.giftPath = giftDto.getUrl();
        gift.giftThumbPath = giftDto.getThumbUrl();
        // Persistence errors are caught and reported through App.printException, so the returned
        // Gift may not be stored.
        gift.saveSafe();
        return gift;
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
