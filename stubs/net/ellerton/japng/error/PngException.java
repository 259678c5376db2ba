/*
 * Stand-in for japng's PngException (net.ellerton.japng.error), written for this project: part of
 * the APNG stand-in (see net.ellerton.japng.android.api.PngAndroid). Thrown when an image cannot be
 * read or decoded.
 */
package net.ellerton.japng.error;

public class PngException extends Exception {

    public PngException(String message, Throwable cause) {
        super(message, cause);
    }
}
