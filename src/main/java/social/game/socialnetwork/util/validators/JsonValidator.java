/*
 * Static helpers that turn possibly missing or malformed input into fixed fallbacks. The validate
 * methods map null, and for URLs local file URLs, to an empty string. The parse methods read one
 * key from a JSONObject and swallow JSONException, so callers get null, false or zero instead of
 * an exception.
 */
package social.game.socialnetwork.util.validators;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonValidator {

    public static String validateUrlString(String string) {
        String result = string;
        try {
            if (result == null || string.substring(0, "file:///".length()).equalsIgnoreCase("file:///")) {
                result = "";
            }
        }catch (StringIndexOutOfBoundsException e){
            result = "";
        }
        return result;
    }

    public static String validateString(String string) {
        String result = string;
        if (result==null) result = "";
        return result;
    }

    public static String parseString(JSONObject json, String key){
        String result = null;
        try {
            result = json.getString(key);
        }catch (JSONException e){
        }
        return result;
    }

    /**
     * Each parse method keeps its initial default when the getter throws, so a missing key and a
     * stored false, 0 or 0.0 look the same to the caller.
     */
    public static boolean parseBoolean(JSONObject json, String key){
        boolean result = false;
        try {
            result = json.getBoolean(key);
        }catch (JSONException e){
        }
        return result;
    }

    public static int parseInteger(JSONObject json, String key){
        int result = 0;
        try {
            result = json.getInt(key);
        }catch (JSONException e){
        }
        return result;
    }

    public static double parseDouble(JSONObject json, String key){
        double result = 0;
        try {
            result = json.getDouble(key);
        }catch (JSONException e){
        }
        return result;
    }

}
