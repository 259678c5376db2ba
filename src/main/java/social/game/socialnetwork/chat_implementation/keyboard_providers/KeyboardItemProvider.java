/*
 * Contract for a position-indexed source of keyboard items: load() fills it, and the other methods
 * read item count, thumbnails, id and stored model by position.
 */
package social.game.socialnetwork.chat_implementation.keyboard_providers;

import com.activeandroid.Model;

public interface KeyboardItemProvider {
    void load();
    int getCount();
    String getThumbPath(int pos);
    String getBigThumbPath(int pos);
    String getItemId(int pos);
    <T extends Model> T getModel(int pos);
}
