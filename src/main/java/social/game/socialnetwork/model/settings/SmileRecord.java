/*
 * Persists a flat list of smile strings in an ActiveAndroid table with no key column. deleteAll
 * empties the table, and selectAll returns every row with no ordering applied.
 */
package social.game.socialnetwork.model.settings;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

import social.game.socialnetwork.App.App;

@Table(name = "SmileRecord")
public class SmileRecord extends Model {

    public final static String SMILE = "smile";

    /**
     * Not unique, so saving the same string twice stores two rows.
     */
    @Column(name = SMILE)
    public String smile;

    public static void deleteAll() {
        new Delete().from(SmileRecord.class).execute();
    }

    public static List<SmileRecord> selectAll() {
        return new Select().from(SmileRecord.class).execute();
    }

    public void saveSafe() {
        try {
            save();
        } catch (Throwable e) {
            App.printException(e);
        }
    }
}
