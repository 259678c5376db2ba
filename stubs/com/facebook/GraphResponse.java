/*
 * Stand-in for the Facebook SDK's GraphResponse (com.facebook), written for this project: part of
 * the sign-in stand-in (see com.facebook.internal.StandinAccount). GraphRequest hands one to its
 * callback beside the answer; the app reads nothing from it.
 */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
