/*
 * Stand-in for the Facebook SDK's FacebookException (com.facebook), written for this project: part
 * of the sign-in stand-in (see com.facebook.internal.StandinAccount). Handed to
 * FacebookCallback.onError when a login result carries no token.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
