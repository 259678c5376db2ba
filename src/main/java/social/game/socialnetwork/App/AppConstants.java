/*
 * Static configuration for the app. It holds priority levels, the parts of the OpenStreetMap
 * Nominatim search and reverse-geocode URLs, the thumbnail size, and server endpoints chosen by
 * the constant serverType. It also holds broadcast action names, extra keys and timing values.
 * init must run once with a Context, and it rewrites BROADCAST_ACTION_MESSAGE to include the
 * package name.
 */
package social.game.socialnetwork.App;

import android.content.Context;
import android.util.Log;

import social.game.socialnetwork.R;

public class AppConstants {

    /**
     * These values sit on Java's thread priority scale, where 1, 5 and 10 are the minimum, normal
     * and maximum. NORM_PLUS_PRIORITY is between normal and maximum.
     */
    public final static int NORM_PRIORITY = 5;
    public final static int NORM_PLUS_PRIORITY = 7;
    public final static int HIGH_PRIORITY = 10;
    public final static int LOW_PRIORITY = 1;

    /**
     * Assigned only by init.
     */
    private static Context appContext;

    /**
     * A city search URL is the prefix, then the query, then the suffix. The suffix asks for JSON,
     * at most 300 results and address details.
     */
    public static final String CITY_SEARCH_URL = "https://nominatim.openstreetmap.org/search?q=";
    public static final String CITY_SEARCH_URL_SUFFIX = "&format=json&limit=300&addressdetails=1";

    /**
     * A reverse lookup is assembled as GET_CITY_URL + latitude + GET_CITY_URL_SUFFIX + longitude +
     * GET_CITY_URL_END + zoom.
     */
    public static final String GET_CITY_URL = "https://nominatim.openstreetmap.org/reverse?format=json&addressdetails=1&lat=";
    public static final String GET_CITY_URL_SUFFIX = "&lon=";
    public static final String GET_CITY_URL_END = "&zoom=";

    public static final int THUMB_W = 300;
    public static final int THUMB_H = 300;
    public static final String APP_FOLDER_IMAGES = "/social network";

    private static final String FILESERVER_OFFICE = "https://office-host.example:8096/api/files";
    private static final String FILESERVER_REAL = "https://prod-host.example:8096/api/files";
    private static final String FILESERVER_TEST = "http://192.168.0.117:8096/api/files";
    private static final String FILESERVER_LOCAL = "https://files.dev-host.example:8096/api/files";

    private static final String URLSERVER_OFFICE = "https://office-host.example:8096/";
    private static final String URLSERVER_REAL = "https://prod-host.example:8096/";
    private static final String URLSERVER_TEST = "http://192.168.0.117:8096/";
    private static final String URLSERVER_LOCAL = "https://api.dev-host.example:8096/";

    /**
     * One value selects the matching host for the file server path, the API server path and the
     * keystore resource.
     */
    private enum ServerType {
        TEST_SERVER,
        LOCAL_SERVER,
        OFFICE_SERVER,
        REAL_WORLD,
    }

    /**
     * Constant, so every switch below resolves to REAL_WORLD. Changing this line moves the whole
     * app to another server.
     */
    public static final ServerType serverType = ServerType.REAL_WORLD;

    /**
     * Maps each of the four server types to its files endpoint. The result is null only for an
     * enum value that has no case.
     */
    public static String getFileServerPath() {
        String filepath = null;
        switch (serverType) {
            case LOCAL_SERVER:
                filepath = FILESERVER_LOCAL;
                break;
            case REAL_WORLD:
                filepath = FILESERVER_REAL;
                break;
            case TEST_SERVER:
                filepath = FILESERVER_TEST;
                break;
            case OFFICE_SERVER:
                filepath = FILESERVER_OFFICE;
                break;
        }
        return filepath;
    }
    public static String getServerPath() {
        String filepath = null;
        switch (serverType) {
            case LOCAL_SERVER:
                filepath = URLSERVER_LOCAL;
                break;
            case REAL_WORLD:
                filepath = URLSERVER_REAL;
                break;
            case TEST_SERVER:
                filepath = URLSERVER_TEST;
                break;
            case OFFICE_SERVER:
                filepath = URLSERVER_OFFICE;
                break;
        }
        return filepath;
    }

    /**
     * REAL_WORLD uses keybks_real and every other type uses keybks. App.initAsync writes the
     * chosen resource to a file and uses it as the websocket keystore.
     */
    public static int getDomainSertificateFileId() {
        int resId = R.raw.keybks;
        switch (serverType) {
            case REAL_WORLD:
                resId = R.raw.keybks_real;
                break;
            default:
                resId = R.raw.keybks;
                break;
        }
        return resId;
    }

    /**
     * Chooses the release or QA Flurry API key in App.initAsync.
     */
    public static boolean RELEASE = true;

    public static String BROADCAST_ACTION_USER_TYPING = "user_is_typing";
    /**
     * Not final because init replaces it with the package name plus ".sendmessage". Code that
     * reads it before init sees "chat_messaging".
     */
    public static String BROADCAST_ACTION_MESSAGE = "chat_messaging";
    public static String BROADCAST_ACTION_USER_ONLINE_OFFLINE = "user_online_ofline";
    public static String BROADCAST_ACTION_NEW_GAME_FAN = "new_game_fan";
    public static String BROADCAST_ACTION_GAME_SEARCH_OTHER_USER_RECEIVE_LIKE = "other_user_receive_like";
    public static String BROADCAST_ACTION_USER_LEAVE_GAME_SEARCH = "user_leave_game_search";
    public static String BROADCAST_ACTION_START_GAME = "start_game";
    public static String BROADCAST_ACTION_QUESTION_ASKED = "on_question_asked";
    public static String BROADCAST_ACTION_USER_LEFT_GAME = "on_user_left_game";
    public static String BROADCAST_ACTION_SELECT_FAVORITE = "on_idol_select_favorite";
    public static String BROADCAST_ACTION_NOTIFY_SELECTION_FAVORITE = "on_idol_has_selected_favorite";
    public static String BROADCAST_ACTION_IDOL_LEFT_GAME = "on_idol_left_game";
    public static String BROADCAST_ACTION_ON_SEND_GIFT = "on_send_gift";
    /**
     * If passed as the receiver permission to Context.sendBroadcast, null means no permission is
     * required.
     */
    public final static String BROADCAST_PERMISSION = null;

    public static String IS_ONLINE = "IS_ONLINE";
    public static String CONVERSATION_ID = "CONVERSATION_ID";
    public static String USER_ID = "USER_ID";
    public static String TEXT = "TEXT";
    public static String TIME = "TIME";
    public static String IS_IDOL = "IS_IDOL";
    public static String IDOL_CHOOSE_NOONE = "IDOL_CHOOSE_NOONE";
    public static String ORDER = "ORDER";
    public static String QUESTION_WAS_CLICKED = "QUESTION_WAS_CLICKED";
    public static String USER_GIFT_ID = "USER_GIFT_ID";
    public static String COUNT_LIKES = "COUNT_LIKES";
    public static String MAX_COUNT = "MAX_COUNT";
    public static String POSITION_X = "POSITION_X";
    public static String POSITION_Y = "POSITION_Y";
    public static String ALPHA = "ALPHA";
    public static String SIZE_W = "SIZE_W";


    public static int SHOW_GAME_DLG_TIME = 3000;
    /**
     * The long dialog time is twice the normal one.
     */
    public static int SHOW_GAME_DLG_TIME_LONG = 6000;

    public static final String IS_UPDATE = "IS_UPDATE";

    public static int LEAVE_GAME_SEARCH_SEC = 20;
    /**
     * At least 10000. With LEAVE_GAME_SEARCH_SEC at 20, this gives max(10000, 20000) = 20000. It
     * is computed once when the class loads, so a later change to LEAVE_GAME_SEARCH_SEC does not
     * update it.
     */
    public static int DISCONNECT_TIMEOUT_MS = Math.max(10000, LEAVE_GAME_SEARCH_SEC * 1000);

    public static final String MESSAGE_ID = "MESSAGE_ID";

    /**
     * Built as this prefix + device id + STATISTICS_SUFF + activity name. The host is fixed here
     * and does not follow serverType.
     */
    public static final String STATISTICS_PATH = "https://prod-host.example:8096/api/activity/activitychanged?deviceId=";
    public static final String STATISTICS_SUFF = "&activityName=";

    /**
     * Must run before BROADCAST_ACTION_MESSAGE is read; App.initAsync calls it.
     */
    public static void init(Context context) {
        appContext = context;
        BROADCAST_ACTION_MESSAGE = appContext.getPackageName() + ".sendmessage";
    }

    static {
        // Runs on the class's first use and logs which server type is compiled in.
        Log.d("SignalR",  " === WE CONNECT TO === :: " + serverType);
    }

}
