/*
 * Keyboard item source for effects: load() reads every Effect row from the local ActiveAndroid
 * database ordered by effectId, and the getters map a position to that row's thumbnail, big
 * thumbnail, id or model.
 */
package social.game.socialnetwork.chat_implementation.keyboard_providers;

import android.content.Context;

import com.activeandroid.query.Select;

import java.util.List;

import social.game.socialnetwork.model.effect.Effect;

public class EffectsProvider implements KeyboardItemProvider {

    private Context context;
    private List<Effect> effects;

    public EffectsProvider(Context context) {
        this.context = context;
    }

    @Override
    public void load() {
        // load() must run before any getter, since the list stays null until then; calling it
        // again replaces the list with a fresh query.
        effects = new Select()
                .from(Effect.class)
                .orderBy("effectId ASC")
                .execute();
    }

    @Override
    public int getCount() {
        return effects.size();
    }

    @Override
    public String getThumbPath(int pos) {
        return effects.get(pos).thumb;
    }

    @Override
    public String getBigThumbPath(int pos) {
        return effects.get(pos).bigThumb;
    }

    @Override
    public String getItemId(int pos) {
        return effects.get(pos).effectId;
    }

    @Override
    public Effect getModel(int pos) {
        return effects.get(pos);
    }
}
