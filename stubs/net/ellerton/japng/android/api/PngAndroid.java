/*
 * Stand-in for the japng APNG decoder's PngAndroid (net.ellerton.japng.android.api), written for this
 * project. It does not animate: readDrawable gives the image's first frame, which for an animated
 * PNG is its default image, decoded with android.graphics.BitmapFactory (which skips the animation
 * chunks), as a BitmapDrawable. A stream that is missing, unreadable or not a PNG gives PngException.
 */
package net.ellerton.japng.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.ellerton.japng.error.PngException;

public class PngAndroid {

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    public static Drawable readDrawable(Context context, InputStream in) throws PngException {
        byte[] bytes;
        try {
            bytes = readAll(in);
        } catch (IOException | RuntimeException e) {
            throw new PngException("cannot read image: " + e, e);
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (bytes.length <= i || bytes[i] != PNG_SIGNATURE[i]) {
                throw new PngException("not a PNG image", null);
            }
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new PngException("cannot decode PNG image", null);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
