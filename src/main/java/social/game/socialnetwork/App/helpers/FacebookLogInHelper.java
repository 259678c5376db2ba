/*
 * Runs a Facebook login and turns its result into a token and a partly filled User for the caller.
 * initialize starts the SDK, and initLoginManager registers a callback on the shared LoginManager;
 * onActivityResult must then forward activity results so the callback fires. On success, the
 * credentials are saved to AccountUser and a Graph profile request is made. Its reply builds the
 * User, and RequestFB then exchanges the token in the background before onFinished is called.
 * Cancellation, errors and an empty profile all reach the caller as onCancel.
 */
package social.game.socialnetwork.App.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.UIHelper;
import social.game.socialnetwork.App.http_helpers.HttpHelper;
import social.game.socialnetwork.R;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.model.user.User;

public class FacebookLogInHelper {

    /**
     * Marker that getField returns for a missing JSON field; validateField turns it into null, and
     * the gender check compares against it.
     */
    private static final String NOT_EXIST = "NOT_EXIST";
    private static final String TAG = "KeyHash";
    /**
     * Created by initLoginManager; onActivityResult depends on it, so initLoginManager has to run
     * first.
     */
    private CallbackManager callbackManager;

    public static void initialize(Context context) {
        FacebookSdk.sdkInitialize(context);
    }

    public static List<String> getFBPermissions() {
        return null;
    }

    /**
     * Logs the Base64 of the SHA digest of each signing certificate of the app package, one line
     * per signature; failures are only logged.
     */
    private void printKeyHashSum() {
        Log.d(TAG, "pack : " + App.getContext().getApplicationContext().getPackageName());
        PackageInfo info;
        try {
            info = App.getContext().getPackageManager().getPackageInfo(App.getContext().getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Flag 0 is Base64.DEFAULT, so each logged string ends with a line break.
                String something = Base64.encodeToString(md.digest(), 0);
                Log.d(TAG, something);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.d(TAG, "NameNotFoundException");

        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "NoSuchAlgorithmException");

        }
    }

    public void initLoginManager(final boolean saveDataToUser, final OnFinishedListener onFinishedListener) {
        // Each call creates a new CallbackManager and registers the callback below with it.
        callbackManager = CallbackManager.Factory.create();

        printKeyHashSum();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "onSuccess");

                        final String fbUserId = loginResult.getAccessToken().getUserId();
                        final String fbAccessToken = loginResult.getAccessToken().getToken();

                        // The credentials are saved before the profile request, so they are kept
                        // even if the Graph call later returns no object.
                        AccountUser.getCreateAccountUser().saveFacebookCredentials(fbUserId, fbAccessToken);

                        Log.d(TAG, "fbUserId :: " + loginResult.getAccessToken().getUserId());
                        // Asks the Graph API for the logged-in user's profile with the fields set
                        // below; the callback runs once executeAsync finishes.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {

                                        // A null object is treated as a cancelled login, so
                                        // onFinished is never called on this path.
                                        if (object == null) {
                                            if (onFinishedListener != null) {
                                                onFinishedListener.onCancel();
                                            }
                                            return;
                                        }
                                        Log.d(TAG, "object :: " + object.toString());
                                        // Stays false when the picture path is missing or
                                        // unreadable, so a profile photo URL is still used in that
                                        // case.
                                        Boolean is_silhouette = false;
                                        try {
                                            is_silhouette = object.getJSONObject("picture").getJSONObject("data").getBoolean("is_silhouette");
                                        } catch (JSONException e) {
                                            Log.d(TAG, "JSONException :: " + e.toString());
                                        }

                                        Log.d(TAG, "is_silhouette :: " + is_silhouette);

                                        String firstName = getField(object, "first_name");

                                        Log.d(TAG, "firstName :: " + firstName);

                                        String lastName = getField(object, "last_name");

                                        final String genderStr = getField(object, "gender");

                                        // The picture URL is built from the user id, with its
                                        // width taken from UIHelper.getW(), rather than read from
                                        // the response.
                                        final String profileImg = "https://graph.facebook.com/" + loginResult.getAccessToken().getUserId() + "/picture?type=large&width=" + UIHelper.getW();
                                        Log.d(TAG, "profileImg ==== PATH ===== :: " + profileImg);


                                        final String link = getField(object, "link");
                                        Log.d(TAG, "link ==== PATH ===== :: " + link);


                                        User.Gender gender = User.Gender.getGender(genderStr);

                                        final User thisUser = new User();

                                        // When saveDataToUser is false, the listener still gets a
                                        // User, but with none of these fields set.
                                        if (saveDataToUser) {
                                            // Age is always set to 25 here; the response carries
                                            // no age.
                                            thisUser.setAge(25);
                                            // Gender is only assigned when the field was present;
                                            // otherwise the User keeps its default.
                                            if (!genderStr.equalsIgnoreCase(NOT_EXIST)) {
                                                thisUser.gender = gender;
                                            }

                                            thisUser.firstName = validateField(firstName);
                                            thisUser.secondName = validateField(lastName);
                                            // A silhouette picture clears both photo URLs on the
                                            // User, but the listener still receives the built URL
                                            // as its fourth argument.
                                            if (!is_silhouette) {
                                                thisUser.profilePhotoUrl = validateField(profileImg);
                                                thisUser.avatarPhotoUrl = validateField(profileImg);
                                            } else {
                                                thisUser.profilePhotoUrl = null;
                                                thisUser.avatarPhotoUrl = null;
                                            }
                                        }

                                        if (onFinishedListener != null) {
                                            // The token exchange runs in RequestFB; onFinished
                                            // gets the exchanged token or, if the exchange fails,
                                            // the original one.
                                            new RequestFB(fbAccessToken, fbUserId, new OnCompleted() {

                                                @Override
                                                public void tokenReceived(String newToken) {

                                                    onFinishedListener.onFinished(fbUserId, newToken, thisUser, validateField(profileImg));
                                                }
                                            }).execute();

                                        }
                                    }
                                });

                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,first_name,last_name,link,picture.type(large),gender");
                        request.setParameters(parameters);
                        request.executeAsync();

                        // onStarted fires right after the profile request is queued, so it comes
                        // before the later onFinished or the onCancel for a null profile.
                        if (onFinishedListener != null) {
                            onFinishedListener.onStarted();
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "onCancel");
                        if (onFinishedListener != null) {
                            onFinishedListener.onCancel();
                        }
                    }

                    @Override
                    public void onError(FacebookException onError) {
                        Log.d(TAG, "onError " + onError.toString());
                        if (onFinishedListener != null) {
                            // Errors reach the listener as onCancel, since the listener has no
                            // separate error callback.
                            onFinishedListener.onCancel();
                        }
                    }
                });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the NOT_EXIST marker, in any letter case, to null and returns every other value
     * unchanged.
     */
    private String validateField(String str) {
        if (str.equalsIgnoreCase(NOT_EXIST)) {
            return null;
        } else {
            return str;
        }
    }

    /**
     * Returns the field as a string, or NOT_EXIST when it is absent or cannot be read as one.
     */
    private String getField(JSONObject obj, String field) {

        String res = NOT_EXIST;

        try {
            res = obj.getString(field);
        } catch (JSONException ignored) {

        }

        return res;
    }

    /**
     * True whenever the SDK holds a current access token; the token is not checked against the
     * server.
     */
    public static boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public interface OnFinishedListener {
        void onFinished(String fbUserId, String exchangedToken, User userData, String profileImageNotValidatedUrl);

        void onCancel();

        void onStarted();
    }

    public interface OnCompleted {
        void tokenReceived(String token);
    }

    /**
     * Exchanges the login token for another through the Graph token endpoint on a background
     * thread and hands the result to OnCompleted.
     */
    private static class RequestFB extends AsyncTask<Void, String, String> {

        private OnCompleted onCompleted;
        private String token;
        private String id;

        public RequestFB(String token, String id, OnCompleted onCompleted) {
            this.onCompleted = onCompleted;
            this.token = token;
            this.id = id;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The reply is treated as a query-style string; a null result from HttpHelper.get
            // counts as failure.
            String resp = HttpHelper.get("https://graph.facebook.com/v2.2/oauth/access_token?grant_type=fb_exchange_token&client_id=" + FacebookSdk.getApplicationContext().getString(R.string.facebook_app_id) + "&client_secret=" + FacebookSdk.getApplicationContext().getString(R.string.facebook_app_secret) + "&grant_type=fb_exchange_token&fb_exchange_token=" + this.token);

            // cut the token value out of "access_token=...&..."
            if (resp == null) {
                return this.token;
            }
            int c = resp.indexOf('&');
            // c is -1 when there is no '&', and then the original token is returned. Example:
            // "access_token=abc&expires=60" gives c = 16 and substring(13, 16) = "abc".
            if (c < 13) {
                return this.token;
            }
            resp = resp.substring(13, c);

            return resp;
        }

        @Override
        protected void onPostExecute(String token) {
            // AsyncTask runs onPostExecute on the main thread, so the callback does too.
            onCompleted.tokenReceived(token);
        }
    }
}
