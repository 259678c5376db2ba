/*
 * Keyboard item source for presents: load() reads every Gift row from the ActiveAndroid database
 * with no ordering and logs the count, and the getters map a position to that gift's thumbnail
 * path, full image path or model.
 */
package social.game.socialnetwork.chat_implementation.keyboard_providers;

import android.content.Context;
import android.util.Log;

import com.activeandroid.query.Select;

import java.util.List;

import social.game.socialnetwork.model.present.Gift;

public class PresentProvider implements KeyboardItemProvider {

    private Context context;
    private List<Gift> gifts;

    public PresentProvider(Context context) {
        this.context = context;
    }

    @Override
    public void load() {
        // Until load() runs, gifts is null and every getter throws; valid positions run from 0 to
        // getCount() - 1.
        gifts = new Select()
                .from(Gift.class)
                .execute();
        Log.d("GG", "gifts loaded  gifts.size :: " + gifts.size());
    }

    @Override
    public int getCount() {
        return gifts.size();
    }

    @Override
    public String getThumbPath(int pos) {
        return gifts.get(pos).giftThumbPath;
    }

    @Override
    public String getBigThumbPath(int pos) {
        return gifts.get(pos).giftPath;
    }

    @Override
    public String getItemId(int pos) {
        return null;
    }

    @Override
    public Gift getModel(int pos) {
        return gifts.get(pos);
    }
}
