/*
 * Stand-in for the Facebook SDK's LoginResult (com.facebook.login), written for this project: part
 * of the sign-in stand-in (see com.facebook.internal.StandinAccount). Carries the token of a
 * successful login to FacebookCallback.onSuccess.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
