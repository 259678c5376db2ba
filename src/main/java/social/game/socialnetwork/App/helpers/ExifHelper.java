/*
 * Reads a photo file's EXIF orientation tag and turns it into a rotation of 0, 90, 180 or 270
 * degrees.
 */
package social.game.socialnetwork.App.helpers;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifHelper {

    public static int getPhotoRotation(String filename) {
        ExifInterface exif;
        int rotationInDegrees = 0;
        // A file that cannot be read yields 0, because the IOException is swallowed and the
        // initial value is returned.
        try {
            exif = new ExifInterface(filename);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            rotationInDegrees = exifToDegrees(rotation);
        } catch (IOException ignored) {
        }
        return rotationInDegrees;
    }

    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }

        // Normal, undefined, mirrored and transposed orientations all map to 0, so flips are not
        // reported.
        return 0;
    }
}
