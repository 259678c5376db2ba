/*
 * Stand-in for the Facebook SDK's CallbackManager (com.facebook), written for this project: part of
 * the sign-in stand-in (see com.facebook.internal.StandinAccount). An activity hands its
 * onActivityResult here; the login callback registered through LoginManager then gets the result.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
