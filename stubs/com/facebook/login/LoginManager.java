/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login), written for this project: part
 * of the sign-in stand-in (see com.facebook.internal.StandinAccount for the account's settings).
 * logInWithPublishPermissions signs in the stand-in account without any login screen: on the main
 * looper it hands the result to the calling activity's own onActivityResult with Facebook's login
 * request code, as the system does when the real login screen finishes. The activity passes it to
 * its CallbackManager, which makes the registered callback's onSuccess (the token then becomes the
 * current AccessToken) or onCancel (when facebook.standin.cancel is true). logOut forgets the token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.StandinAccount;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

public class LoginManager {

    private static final String TAG = "LoginManager";
    private static final int LOGIN_REQUEST_CODE = 0xface;
    private static final String EXTRA_TOKEN = "com.facebook.standin.token";
    private static final String EXTRA_USER_ID = "com.facebook.standin.user_id";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return finishLogin(resultCode, data, callback);
            }
        });
    }

    public void logInWithPublishPermissions(final Activity activity, Collection<String> permissions) {
        final int resultCode;
        final Intent data;
        if (StandinAccount.cancelsLogin()) {
            Log.d(TAG, "login cancelled (stand-in setting)");
            resultCode = Activity.RESULT_CANCELED;
            data = null;
        } else {
            String id = StandinAccount.id();
            Log.d(TAG, "login as stand-in account " + id + ", permissions " + permissions);
            resultCode = Activity.RESULT_OK;
            data = new Intent().putExtra(EXTRA_USER_ID, id).putExtra(EXTRA_TOKEN, StandinAccount.newToken(id));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverResult(activity, resultCode, data);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (resultCode != Activity.RESULT_OK || token == null) {
            callback.onError(new FacebookException("login failed, result code " + resultCode));
            return true;
        }
        AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID));
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }

    /**
     * Calls the activity's protected onActivityResult, which the system would call on return from
     * the login screen.
     */
    private static void deliverResult(Activity activity, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, resultCode, data);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
