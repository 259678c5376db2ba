/*
 * Stand-in for the japng APNG decoder's PngAndroid (net.ellerton.japng.android.api), written for this
 * project. readDrawable decodes an animated PNG (one with acTL) into an AnimationDrawable: each frame (its
 * fcTL with its IDAT or fdAT data; a default image before the first fcTL is no frame) is rebuilt as a PNG of
 * its own, decoded with android.graphics.BitmapFactory, drawn at its offsets on a canvas of the image's size by
 * its blend op, copied out with its delay, then disposed of by its dispose op. A play count of 0 repeats, any
 * other plays once. A PNG without acTL gives its image as a BitmapDrawable. A stream that is missing,
 * unreadable or not a PNG gives PngException.
 */
package net.ellerton.japng.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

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
        try {
            AnimationDrawable animation = readAnimation(context, bytes);
            if (animation != null) {
                return animation;
            }
        } catch (RuntimeException e) {
            throw new PngException("cannot decode APNG image: " + e, e);
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new PngException("cannot decode PNG image", null);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** The frames of an animated PNG, or null for a PNG without acTL. */
    private static AnimationDrawable readAnimation(Context context, byte[] bytes) {
        ByteBuffer png = ByteBuffer.wrap(bytes);
        byte[] ihdr = null;
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteBuffer frame = null;
        boolean imageData = false;
        AnimationDrawable animation = null;
        Bitmap full = null;
        Canvas canvas = null;
        Paint clear = new Paint();
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        for (int at = 8; at + 12 <= bytes.length; at += png.getInt(at) + 12) {
            String type = new String(bytes, at + 4, 4, StandardCharsets.US_ASCII);
            int start = at + 8, length = png.getInt(at);
            if (type.equals("IHDR")) {
                ihdr = Arrays.copyOfRange(bytes, start, start + length);
            } else if (type.equals("acTL")) {
                animation = new AnimationDrawable();
                animation.setOneShot(png.getInt(start + 4) != 0);
                full = Bitmap.createBitmap(png.getInt(16), png.getInt(20), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(full);
            } else if (animation != null && (type.equals("fcTL") || type.equals("IEND"))) {
                if (frame != null) {
                    int w = frame.getInt(4), h = frame.getInt(8), x = frame.getInt(12), y = frame.getInt(16);
                    int den = frame.getShort(22) & 0xffff;
                    ByteArrayOutputStream one = new ByteArrayOutputStream();
                    one.writeBytes(PNG_SIGNATURE);
                    ByteBuffer.wrap(ihdr).putInt(0, w).putInt(4, h);
                    chunk(one, "IHDR", ihdr, 0, ihdr.length);
                    one.writeBytes(header.toByteArray());
                    chunk(one, "IDAT", data.toByteArray(), 0, data.size());
                    chunk(one, "IEND", new byte[0], 0, 0);
                    Bitmap image = BitmapFactory.decodeByteArray(one.toByteArray(), 0, one.size());
                    Rect region = new Rect(x, y, x + w, y + h);
                    Bitmap previous = frame.get(24) == 2 ? Bitmap.createBitmap(full, x, y, w, h) : null;
                    if (frame.get(25) == 0) {
                        canvas.drawRect(region, clear);
                    }
                    canvas.drawBitmap(image, x, y, null);
                    animation.addFrame(new BitmapDrawable(context.getResources(), full.copy(Bitmap.Config.ARGB_8888, false)),
                            (frame.getShort(20) & 0xffff) * 1000 / (den == 0 ? 100 : den));
                    if (frame.get(24) != 0) {
                        canvas.drawRect(region, clear);
                    }
                    if (previous != null) {
                        canvas.drawBitmap(previous, x, y, null);
                    }
                }
                frame = ByteBuffer.wrap(bytes, start, length).slice();
                data.reset();
            } else if (type.equals("IDAT")) {
                imageData = true;
                if (frame != null) {
                    data.write(bytes, start, length);
                }
            } else if (type.equals("fdAT")) {
                data.write(bytes, start + 4, length - 4);
            } else if (!imageData && !type.equals("fcTL")) {
                chunk(header, type, bytes, start, length);
            }
        }
        return animation;
    }

    /** Writes one chunk: its length, type, data and CRC. */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] bytes, int start, int length) {
        byte[] typeAndData = new byte[4 + length];
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, typeAndData, 0, 4);
        System.arraycopy(bytes, start, typeAndData, 4, length);
        CRC32 crc = new CRC32();
        crc.update(typeAndData);
        out.writeBytes(ByteBuffer.allocate(4).putInt(length).array());
        out.writeBytes(typeAndData);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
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
