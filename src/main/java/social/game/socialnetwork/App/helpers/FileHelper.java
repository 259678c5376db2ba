package social.game.socialnetwork.App.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import social.game.socialnetwork.App.App;

/**
 * Local file checks and copies.
 */
public class FileHelper {

    /**
     * False for a null or empty path.
     */
    public static boolean fileExists(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        return new File(path).exists();
    }

    /**
     * Copies a raw resource into the app's private files under fileName and returns that file, or
     * null when the copy failed.
     */
    public static File writeRawToFile(int rawResId, String fileName) {
        File file = new File(App.getContext().getFilesDir(), fileName);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = App.getContext().getResources().openRawResource(rawResId);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return file;
        } catch (IOException e) {
            App.printException(e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                App.printException(e);
            }
        }
    }
}
