/*
 * Persists visual effects as ActiveAndroid rows keyed by a unique effect id, and keeps decoded
 * drawables for bundled effects in a static in-memory map. Rows come from server DTOs through
 * createFromEffectDto, plus a local paint entry from createPaintEffect. downloadEffects then walks
 * the stored rows on a background thread. Three known ids are pointed at bundled asset PNGs chosen
 * by screen density and decoded into the map, while other rows that have a URL but no path are
 * downloaded to a file. Callers read the decoded drawables through getPreloadedEffect, which
 * returns null until that thread has stored them.
 */
package social.game.socialnetwork.model.effect;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ellerton.japng.android.api.PngAndroid;
import net.ellerton.japng.error.PngException;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.helpers.ImageLoaderHelper;
import social.game.socialnetwork.App.http_helpers.FileSync;
import social.game.socialnetwork.R;
import social.game.socialnetwork.proto_model.AllProtosRefList;

@Table(name = "Effect")
public class Effect extends Model {


    /**
     * Ids of the effects shipped as assets; downloadEffects matches them case-insensitively.
     */
    private static String TORT_ID = "12507512-3CE1-4F05-8EE9-2562554E6750",
            KAKA_ID = "707F7D4B-0E47-4099-A7BC-5A3F19E83272",
            GLASS_ID = "445177b4-8b10-4075-9892-e7c8dd361025";

    /**
     * Column names, used both in the annotations and in the where clauses of queries.
     */
    public static final String EFFECT_ID = "effectId", EFFECT_PATH = "effectPath", EFFECT_URL = "effectUrl", IS_PRELOADED = "isPreloaded",
            EFFECT_THUMB = "effectThumb", EFFECT_BIG_THUMB = "effectBigThumb", COST = "cost";

    /**
     * Prefix of downloaded file names; the effect id is appended to it, so each effect gets its
     * own file.
     */
    private static final String EFFECT_FILE_NAME = "effect";
    /**
     * Unique with REPLACE on conflict, so saving an object whose id is already stored replaces
     * that row instead of failing; the factory methods look the row up first so its other columns
     * carry over.
     */
    @Column(name = EFFECT_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String effectId;

    /**
     * Holds either a path relative to the app assets for preloaded effects or the local file path
     * returned by the download; null or empty means nothing has been fetched yet.
     */
    @Column(name = EFFECT_PATH)
    public String effectPath;

    @Column(name = EFFECT_URL)
    public String effectUrl;

    /**
     * Set to true only when downloadEffects points the row at a bundled asset; createFromEffectDto
     * resets it to false.
     */
    @Column(name = IS_PRELOADED)
    public boolean isPreloaded;

    @Column(name = EFFECT_THUMB)
    public String thumb;

    @Column(name = EFFECT_BIG_THUMB)
    public String bigThumb;

    @Column(name = COST)
    public float cost;


    /**
     * Decoded drawables keyed by lower-cased effect id; the map is synchronized because the
     * background thread in downloadEffects writes to it while callers of getPreloadedEffect may
     * read it.
     */
    private static Map<String, Drawable> loadedEffects;

    static {
        loadedEffects = Collections.synchronizedMap(new HashMap<String, Drawable>());
    }

    public static final String EFFECT_PAINT_ID = "!!!paint_id";

    public Effect() {
        super();
    }

    /**
     * Returns the single matching row, or null when none is stored.
     */
    public static Effect selectById(String id) {
        return new Select().from(Effect.class).where(EFFECT_ID + " = ?", id).executeSingle();
    }


    /**
     * Inserts the paint entry only when it is absent, so repeated calls leave one row; because it
     * has no path and no URL, downloadEffects never downloads anything for it.
     */
    public static void createPaintEffect() {
        Effect paint = selectById(EFFECT_PAINT_ID);
        if (paint == null) {
            paint = new Effect();
            paint.effectId = EFFECT_PAINT_ID;
            paint.effectPath = null;
            paint.effectUrl = null;
            paint.isPreloaded = false;
            paint.thumb = ImageLoaderHelper.DRAWABLE_PREF + R.drawable.pen_icon;
            paint.bigThumb = paint.thumb;
            paint.saveSafe();
        }
    }


    /**
     * Reuses the stored row for the DTO's id, so an effectPath set earlier survives while both
     * thumbs are refreshed. The row is saved only when the DTO has at least one resource, whose
     * first URL becomes effectUrl; otherwise the returned object may be unsaved.
     */
    public static Effect createFromEffectDto(AllProtosRefList.EffectDto dto) {
        Effect eff = selectById(dto.getEffectId());

        if (eff == null) {
            eff = new Effect();
            eff.effectId = dto.getEffectId();

        }
        eff.thumb = dto.getThumbUrl();
        eff.bigThumb = dto.getPreviewUrl();
        eff.isPreloaded = false;

        List<AllProtosRefList.EffectResourceDto> effectResourceDtos = dto.getEffectResourcesList();
        if (effectResourceDtos.size() != 0) {
            eff.effectUrl = effectResourceDtos.get(0).getUrl();
            eff.saveSafe();
        }
        return eff;
    }


    /**
     * The list is read before createPaintEffect runs, so a paint row inserted by this call is not
     * part of this pass. The loop runs on a new thread because file downloads and PNG decoding
     * block.
     */
    public static void downloadEffects() {
        final List<Effect> list = new Select().from(Effect.class).execute();
        createPaintEffect();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Effect", "Downloading effect START list.size : " + list.size());
                for (Effect effect : list) {
                    Log.d("Effect", "ID : " + effect.effectId);
                    if (effect.effectId.equalsIgnoreCase(KAKA_ID)) {
                        // For example, a density of 2.0 gives type 2, so the path is
                        // kaka/kaka_x2.png inside the app assets.
                        String path = "kaka/kaka_x" + getEffectType() + ".png";
                        Log.d("Effect", "PATH : " + path);
                        effect.effectPath = path;
                        effect.isPreloaded = true;
                        effect.saveSafe();
                        loadEffectToMemory(effect, KAKA_ID);
                    } else if (effect.effectId.equalsIgnoreCase(TORT_ID)) {
                        String path = "tort/tort_x" + getEffectType() + ".png";
                        Log.d("Effect", "PATH : " + path);
                        effect.effectPath = path;
                        effect.isPreloaded = true;
                        effect.saveSafe();
                        loadEffectToMemory(effect, TORT_ID);
                    } else if (effect.effectId.equalsIgnoreCase(GLASS_ID)) {
                        // This asset has a single variant, whatever the screen density.
                        String path = "glass/glass.png";
                        Log.d("Effect", "PATH : " + path);
                        effect.effectPath = path;
                        effect.isPreloaded = true;
                        effect.saveSafe();
                        loadEffectToMemory(effect, GLASS_ID);
                    } else {
                        Log.e("Effect", "FOR OUR EFFECT SET this line should not appear (be executed)");
                        // Rows that already hold a path are left as they are; only rows with no
                        // path and a non-empty URL trigger a download.
                        if (effect.effectPath == null || effect.effectPath.length() == 0) {
                            if (effect.effectUrl != null && effect.effectUrl.length() > 0) {
                                Log.d("Effect", "Downloading effect : " + effect.effectUrl);

                                // Each downloaded file is named after its effect id, so files
                                // of different effects stay separate.
                                String path = FileSync.downloadFile(effect.effectUrl, EFFECT_FILE_NAME + effect.effectId);
                                Log.d("Effect", "path : " + path);
                                effect.effectPath = path;
                                effect.saveSafe();
                            }
                        }
                    }
                }
                Log.d("Effect", "Downloading effect END");
            }
        }).start();
    }

    /**
     * Decodes the asset at effect.effectPath with PngAndroid and caches the result under the
     * lower-cased id. Only PngException is handled here, and the stream is closed in finally in
     * either case.
     */
    private static void loadEffectToMemory(Effect effect, String id) {
        if (effect.effectId.equalsIgnoreCase(id)) {
            Log.d("Effect", "loadEffectToMemory : " + effect.effectId);
            InputStream is = null;
            try {
                is = getPreloadedEffectInputStream(effect.effectPath);
                Drawable draw = PngAndroid.readDrawable(App.getContext(), is);
                loadedEffects.put(id.toLowerCase(), draw);
            } catch (PngException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Opens a path relative to the app's assets folder and buffers it for the PNG reader; an
     * IOException is only printed.
     */
    public static InputStream getPreloadedEffectInputStream(String effectPath) {
        AssetManager assManager = App.getContext().getAssets();

        InputStream is = null;
        try {
            is = assManager.open(effectPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new BufferedInputStream(is);
    }

    /**
     * The lookup is case-insensitive because keys are stored lower-cased; null means the id is
     * unknown or has not been decoded yet.
     */
    public static Drawable getPreloadedEffect(String id) {
        Drawable draw = loadedEffects.get(id.toLowerCase());
        return draw;
    }

    /**
     * Maps display density to the asset suffix: up to 1.0 gives 1 (e.g. 0.75), above 1.0 up to 2.0
     * gives 2 (e.g. 1.5), and anything higher gives 3 (e.g. 3.0).
     */
    private static int getEffectType() {
        int type;
        float density = App.getContext().getResources().getDisplayMetrics().density;
        if (density <= 1.0f) {
            type = 1;
        } else if (density <= 2.0f) {
            type = 2;
        } else {
            type = 3;
        }
        return type;
    }

    /**
     * Any Throwable from save is handed to App.printException instead of reaching the caller, so a
     * failed write leaves the row unsaved.
     */
    public void saveSafe() {
        try {
            this.save();
        } catch (Throwable exc) {
            App.printException(exc);
        }
    }

}
