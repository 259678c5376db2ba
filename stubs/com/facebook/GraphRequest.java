/*
 * Stand-in for the Facebook SDK's GraphRequest (com.facebook), written for this project: part of the
 * sign-in stand-in (see com.facebook.internal.StandinAccount). newMeRequest answers the signed-in
 * stand-in account's profile, with the fields named by the "fields" parameter (id, first_name,
 * last_name, gender, link, picture; modifiers such as ".type(large)" are accepted), built from the
 * account's settings. executeAsync answers later on the main looper, as the real request does.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.StandinAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public final void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(answerMe(), new GraphResponse());
            }
        });
    }

    private JSONObject answerMe() {
        String id = accessToken.getUserId();
        String fields = parameters.getString("fields", "id");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String name = field.trim();
                int modifier = name.indexOf('.');
                if (modifier >= 0) {
                    name = name.substring(0, modifier);
                }
                switch (name) {
                    case "id":
                        me.put("id", id);
                        break;
                    case "first_name":
                        me.put("first_name", StandinAccount.firstName());
                        break;
                    case "last_name":
                        me.put("last_name", StandinAccount.lastName());
                        break;
                    case "gender":
                        // An account that does not share its gender has no such field.
                        if (StandinAccount.gender().length() > 0) {
                            me.put("gender", StandinAccount.gender());
                        }
                        break;
                    case "link":
                        me.put("link", "https://www.facebook.com/" + id);
                        break;
                    case "picture":
                        JSONObject data = new JSONObject().put("is_silhouette", StandinAccount.isSilhouette());
                        me.put("picture", new JSONObject().put("data", data));
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
