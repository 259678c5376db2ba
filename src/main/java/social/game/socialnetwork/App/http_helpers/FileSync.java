/*
 * Uploads files to a file server as multipart POSTs, deletes them with HTTP DELETE, and downloads
 * them into the app's private directory. An upload sends the file with an authtoken header and
 * turns the server's reply into a URL. It checks that the URL ends with the Base64 MD5 of the
 * local bytes and, on a mismatch, uploads again after 500 ms, up to three attempts in all. Upload,
 * delete and cancel share the static client, so init must run first, and they share taskCounter,
 * whose values tag requests for cancel. downloadFile blocks, so DownloadFileFromURL runs it on an
 * AsyncTask background thread.
 */
package social.game.socialnetwork.App.http_helpers;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.java_websocket.util.Base64;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.conrollers.ConnectionController;

public class FileSync {
    private final static String TAG = "FileSync";
    /**
     * Set by init; upload, delete and cancel dereference it.
     */
    private static OkHttpClient client;

    public static void init(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public interface OnFileUploadListener {
        void onFailure(String error);

        void onSuccess(String fileUrl);
    }

    public interface OnFileDeleteListener {
        void onFailure(String error);

        void onSuccess();
    }

    public interface OnFileDownloadListener {
        void onFailure(String error);

        void onSuccess(String filepath);
    }

    public static final String FILEPATH_SERVER_DOWNLOAD = AppConstants.getFileServerPath();
    /**
     * Computed when the class loads, so App.getContext() must already work by then; downloads are
     * written under this directory.
     */
    public static String APP_PRIVATE_DIR_PATH = App.getContext().getFilesDir().getPath();

    /**
     * Upload and delete each take the next value with ++, so ids start at 1; the id is also the
     * OkHttp request tag that cancel matches.
     */
    private static Integer taskCounter = 0;

    /**
     * Builds a file: URL and lets MimeTypeMap take the text after the last dot, so /data/a.png
     * gives png; returns null if the URL cannot be built.
     */
    public static String getFileExtension(File outFile) {
        String extension = null;
        try {
            extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(outFile.toURL().toString());
        } catch (MalformedURLException e) {
            App.printException(e);
        }
        return extension;
    }

    /**
     * OkHttp's cancel(tag) stops queued or running calls whose tag equals taskId; a new thread
     * runs it so the caller does not wait.
     */
    public static void cancel(final Integer taskId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                client.cancel(taskId);
            }
        }).start();
    }

    /**
     * Allocates an array of File.length() bytes; if the first read is short, the loop reads the
     * rest into tmpBuff and copies each chunk to offset size - remain. Example: size 10, first
     * read 6, remain 4, the next read of 4 fills bytes[6..9]. On an I/O error the error is logged
     * and the array comes back with unread bytes left zero.
     */
    static byte[] fullyReadFileToBytes(File f) {
        int size = (int) f.length();
        byte bytes[] = new byte[size];
        byte tmpBuff[] = new byte[size];
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(f);
            int read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        } catch (FileNotFoundException e) {
            App.printException(e);
        } catch (IOException e) {
            App.printException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    App.printException(e);
                }
            }
        }

        return bytes;
    }

    /**
     * A fresh counter at zero gives each outside call up to three attempts; the returned id tags
     * only the first request.
     */
    public static int uploadFile(final File file, final OnFileUploadListener listener) {
        final LoadingTriesCounter counter = new LoadingTriesCounter();
        return uploadFilePrivate(file,listener,counter);
    }

    /**
     * Retries share loadingTriesCounter: a hash mismatch at count 0 or 1 schedules another attempt
     * with the count raised, and a mismatch at count 2 reports failure. Each attempt takes a new
     * task id.
     */
    public static int uploadFilePrivate(final File file, final OnFileUploadListener listener, final LoadingTriesCounter loadingTriesCounter) {
        Log.d(TAG, "uploadFile");
        String extension = getFileExtension(file);
        final int taskId = ++taskCounter;
        String myHashCode = null;

        try {
            // MD5 gives 16 bytes, whose Base64 text is 24 characters, matching the 24-character
            // tail cut from the server URL below; if MD5 is unavailable the hash stays null and
            // the check passes.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] md5Code = md5.digest(fullyReadFileToBytes(file));
            myHashCode = Base64.encodeBytes(md5Code);
        } catch (NoSuchAlgorithmException e) {
        }

        final String finalMyHashCode = myHashCode;

        String encodedFileName = null;
        try {
            encodedFileName = URLEncoder.encode(file.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart(
                        "file",
                        encodedFileName,
                        RequestBody.create(MediaType.parse("image/" + extension), file))
                .build();

        Request request = new Request.Builder()
                .url(FILEPATH_SERVER_DOWNLOAD)
                .addHeader("authtoken", ConnectionController.get().getAuthToken())
                .post(requestBody)
                .tag(taskId)
                .build();

        // Runs asynchronously; every listener call from this callback is posted through
        // HttpCommander.handelr instead of running on OkHttp's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request arg0, final IOException e) {
                Log.e(TAG, "onFailure  exeption : " + e.toString());
                HttpCommander.handelr.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(e.toString());
                    }
                });
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                if (response.isSuccessful()) {
                    Log.d(TAG, "onResponse  isSuccessful() " + response.toString());
                    // Lines are joined with no separator; an empty body leaves resultString null,
                    // so the substring below throws and the catch reports failure.
                    InputStream in = response.body().byteStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line = reader.readLine();
                    String resultString = line;

                    while ((line = reader.readLine()) != null) {
                        resultString += line;
                    }
                    reader.close();

                    String hash;
                    try {
                        // Drops two characters from each end: a 30-character reply keeps the 26
                        // between indices 2 and 28.
                        resultString = resultString.substring(2);
                        resultString = resultString.substring(0, resultString.length() - 2);

                        URL url = new URL(resultString);
                        try {
                            // The multi-argument URI constructor quotes characters not legal in a
                            // URI, such as a space becoming %20; if it rejects the parts, the
                            // reply string is kept.
                            resultString = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toURL().toString();
                        } catch (URISyntaxException e) {
                        }

                        Log.d(TAG, "RESULT After substringing : " + resultString);
                        // A string shorter than 24 characters throws here and is reported as
                        // failure.
                        hash = resultString.substring(resultString.length() - 24, resultString.length());
                    } catch (final Exception e) {
                        HttpCommander.handelr.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(e.toString());
                            }
                        });
                        return;
                    }
                    Log.d(TAG, "my hash : " + finalMyHashCode);
                    Log.d(TAG, "   hash : " + hash);

                    if (finalMyHashCode == null || finalMyHashCode.equalsIgnoreCase(hash)) {
                        final String fileUrlFinal = resultString;
                        InputStream inStream = new FileInputStream(file);
                        try {
                            // Saves the local bytes in the image loader's disk cache under the
                            // returned URL, so later loads of that URL can use this copy; the
                            // stream is closed even if saving throws.
                            ImageLoader.getInstance().getDiskCache().save(fileUrlFinal ,inStream,null);
                        } finally {
                            inStream.close();
                        }
                        HttpCommander.handelr.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(fileUrlFinal);
                            }
                        });
                    } else {

                        // Count 2 means this was the third attempt.
                        if (loadingTriesCounter.count == 2) {
                            HttpCommander.handelr.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure("Hash code does not match");
                                }
                            });
                        } else {
                            HttpCommander.handelr.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadingTriesCounter.count++;
                                    uploadFilePrivate(file,listener,loadingTriesCounter);
                                }
                            }, 500);
                        }


                    }
                } else {
                    Log.d(TAG, "onResponse  !response.isSuccessful() " + response.toString());
                    // Closing the body releases the connection; the listener gets the HTTP status
                    // message.
                    response.body().close();
                    HttpCommander.handelr.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(response.message());
                        }
                    });
                }
            }
        });

        return taskId;
    }



    /**
     * Mutable holder so the callbacks of successive attempts share one count.
     */
    private static class LoadingTriesCounter {
        private int count = 0;
        LoadingTriesCounter() {}
    }

    /**
     * The listener may be null, and unlike upload, its callbacks run directly on OkHttp's callback
     * thread.
     */
    public static int deleteFile(String fileUrl, final OnFileDeleteListener listener) {
        Log.d(TAG, "delete");
        final int taskId = ++taskCounter;
        Request request = new Request.Builder()
                .url(fileUrl)
                .addHeader("authtoken", ConnectionController.get().getAuthToken())
                .delete()
                .tag(taskId)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request arg0, IOException e) {
                Log.e(TAG, "DELETE onFailure  exeption : " + e.toString());
                if (listener != null) {
                    listener.onFailure(e.toString());
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                response.body().close();
                if (!response.isSuccessful()) {
                    Log.d(TAG, "DELETE onResponse  !response.isSuccessful() " + response.toString());
                    if (listener != null) {
                        listener.onFailure(response.toString());
                    }
                } else {
                    Log.d(TAG, "DELETE onResponse  isSuccessful() " + response.toString());
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            }
        });

        return taskId;
    }

    // Downloads a file into the app's private directory; returns its path or null on error
    public static String downloadFile(String f_url, String fileName) {
        // An existing file of the same name is overwritten.
        String filePath = APP_PRIVATE_DIR_PATH + "/" + fileName;

        InputStream input = null;
        OutputStream output = null;
        try {
            java.net.URL url = new java.net.URL(f_url);
            URLConnection conection = url.openConnection();
            conection.connect();

            // download the file
            input = new BufferedInputStream(url.openStream(), 8192);

            // Output stream
            output = new FileOutputStream(filePath);

            byte data[] = new byte[1024];

            int count;

            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            // Closing again in finally is harmless, since closing a closed stream has no effect.
            return filePath;

        } catch (Exception e) {
            // Any failure, such as a bad URL or a connection error, is logged and yields null.
            android.util.Log.d("Effect", "Error :: " + e.getMessage());
            return null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    App.printException(e);
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    App.printException(e);
                }
            }
        }

    }

    public static class DownloadFileFromURL extends AsyncTask<String, String, String> {

        private OnFileDownloadListener listener;
        private String filename;

        public DownloadFileFromURL(OnFileDownloadListener listener, String fileName){
            this.listener = listener;
            this.filename = fileName;
        }

        @Override
        protected String doInBackground(String... f_url) {
            android.util.Log.d("Effect","URL in progress :: " + f_url[0]);

            return FileSync.downloadFile(f_url[0], filename);
        }

        /**
         * Runs on the UI thread; a null path becomes onFailure with an empty message.
         */
        @Override
        protected void onPostExecute(String file_url) {
            if (file_url == null) {
                listener.onFailure("");
            } else {
                listener.onSuccess(file_url);
            }
        }

    }
}
