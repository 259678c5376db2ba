/*
 * Loads the emoji keyboard's groups from an XML asset into a map and a name list supplied by the
 * caller, and keeps the favourites group at map key 0 in step with SmileRecord storage. parse must
 * run before add, because it stores the map and list in fields that add reuses. parse first loads
 * the stored favourites as group 0, then the XML groups under keys 1, 2 and so on, each with a
 * matching name appended to the list. After that it tops the favourites up from group 1. The asset
 * stream is opened in prepareXpp and closed in parse's finally block through the shared
 * emojiStream field.
 */
package social.game.socialnetwork.chat_implementation.ui_control.smilekeyboard;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.settings.SmileRecord;

public class SmileParserAndSaver {
    private static final String TAG = SmileParserAndSaver.class.getSimpleName();

    private static final String EMOJI_FILE_NAME = "EmojisList.xml";

    private Context context;
    private List<String> groupNames;
    private Map<Integer, List<SmileRecord>> smileMap;
    private InputStream emojiStream;

    /**
     * Both limits are static and are overwritten by every constructor from the keyboard's column
     * count: with 8 columns the maximum becomes 32 and the minimum 16. The initial 20 applies only
     * until the first instance is built.
     */
    public static int MAX_AMOUNT_FAVOURITE;
    public static int MIN_AMOUNT_FAVOURITE = 20;

    public SmileParserAndSaver() {
        context = App.getContext();

        MAX_AMOUNT_FAVOURITE = SmileKeyboardControl.getColumnCount() * 4;
        MIN_AMOUNT_FAVOURITE = SmileKeyboardControl.getColumnCount() * 2;
    }

    private static final String People = "People";
    private static final String Nature = "Nature";
    private static final String Objects = "Objects";
    private static final String Places = "Places";
    private static final String Symbols = "Symbols";

    /**
     * Runs before any XML group is read, so the favourites name sits at list index 0, matching map
     * key 0.
     */
    private void parseFavoriteEmojiStorage() {
        groupNames.add(context.getResources().getString(R.string.favourite_smile_group_name));
        smileMap.put(0, SmileRecord.selectAll());
    }

    /**
     * Fills favourites up to MIN_AMOUNT_FAVOURITE by saving and appending group 1 entries in
     * order. For example, with a minimum of 16 and 10 stored favourites, group 1 entries 0 to 5
     * are added.
     */
    private void afterInitFavourite() {
        int amount = smileMap.get(0).size();
        if(smileMap.get(0).size() < MIN_AMOUNT_FAVOURITE) {

            for (int i = 0; i < MIN_AMOUNT_FAVOURITE - amount; i++) {
                SmileRecord rec = smileMap.get(1).get(i);
                rec.saveSafe();
                smileMap.get(0).add(rec);
            }
        }
    }

    /**
     * Keeps favourites ordered from oldest to most recent. A smile that is already present,
     * compared ignoring case, is moved to the end and is not saved again.
     */
    public void add(String smile) {
        for (SmileRecord record : smileMap.get(0)) {
            if (record.smile.equalsIgnoreCase(smile)) {
                smileMap.get(0).remove(record);
                smileMap.get(0).add(record);
                // Returning immediately after changing the list stops the for-each iterator from
                // advancing over the modified list.
                return;
            }
        }

        // When full, the oldest entry at index 0 is deleted from storage and from the list before
        // the new one is appended, so the size never exceeds the maximum.
        if (smileMap.get(0).size() >= MAX_AMOUNT_FAVOURITE) {
            SmileRecord rec = smileMap.get(0).get(0);
            rec.delete();
            smileMap.get(0).remove(0);
        }

        SmileRecord record = new SmileRecord();
        record.smile = smile;
        record.saveSafe();

        smileMap.get(0).add(record);
    }

    /**
     * Turns an XML key into its localized group name. Any other key still appends a null, so list
     * positions keep matching the map keys.
     */
    private void addGroupName(String key) {
        String keyName = null;
        switch (key) {
            case People:
                keyName = context.getString(R.string.people_smile_group_name);
                break;
            case Nature:
                keyName = context.getString(R.string.nature_smile_group_name);
                break;
            case Objects:
                keyName = context.getString(R.string.objects_smile_group_name);
                break;
            case Places:
                keyName = context.getString(R.string.places_smile_group_name);
                break;
            case Symbols:
                keyName = context.getString(R.string.symbols_smile_group_name);
                break;
        }

        groupNames.add(keyName);
    }

    /**
     * Walks the parser events. The text after a string tag becomes a record in the current list.
     * The text after a key tag stores the list collected so far under the next counter, names it
     * with the previous key, and starts a new list. Both flags are cleared after every text event,
     * so only the first text after each tag is used.
     */
    public void parse(Map<Integer, List<SmileRecord>> smileMap, List<String> groupNames) {
        this.groupNames = groupNames;
        this.smileMap = smileMap;

        String key = null;
        int counter = 0;
        List<SmileRecord> list = new LinkedList<>();

        try {
            boolean isKey = false;
            boolean isString = false;
            parseFavoriteEmojiStorage();

            XmlPullParser xpp = prepareXpp();

            boolean completeParsing = true;
            while (completeParsing) {
                switch (xpp.getEventType()) {
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equalsIgnoreCase("key")) {
                            isKey = true;
                            isString = false;
                        }
                        if (xpp.getName() != null && xpp.getName().equalsIgnoreCase("string")) {
                            isKey = false;
                            isString = true;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (isString) {
                            SmileRecord rec = new SmileRecord();
                            rec.smile = (xpp.getText());
                            list.add(rec);
                        } else if (isKey) {
                            // An empty list is skipped, so the text of the first key only sets key
                            // and creates no group.
                            if (list.size() > 0) {
                                smileMap.put(++counter, list);
                                addGroupName(key);
                                Log.d(TAG, "Adding key" + key);
                            }
                            list = new LinkedList<>();
                            key = xpp.getText();
                        }

                        isString = false;
                        isKey = false;
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    // The last group has no following key, so it is stored here at the end of the
                    // document.
                    case XmlPullParser.END_DOCUMENT:
                        if (list.size() > 0) {
                            smileMap.put(++counter, list);
                            addGroupName(key);
                            Log.d(TAG, "Adding key" + key);
                        }
                        completeParsing = false;
                        break;
                    default:
                        break;
                }
                xpp.next();
            }

            // Reached only when the XML is read without an exception.
            afterInitFavourite();

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream that prepareXpp opened and clears the field, on both success and
            // failure.
            if (emojiStream != null) {
                try {
                    emojiStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                emojiStream = null;
            }
        }
    }


    /**
     * Stores the opened asset stream in emojiStream so that parse can close it. A null encoding
     * lets the parser detect it from the document. Returns null if either step fails.
     */
    private XmlPullParser prepareXpp() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setValidating(false);
            XmlPullParser xpp = factory.newPullParser();

            InputStream raw = context.getAssets().open(EMOJI_FILE_NAME);
            emojiStream = raw;
            xpp.setInput(raw, null);
            return xpp;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
