/*
 * Stand-in for the Facebook SDK's FacebookCallback (com.facebook), written for this project: part
 * of the sign-in stand-in (see com.facebook.internal.StandinAccount). The app implements it to hear
 * how a login ended.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
