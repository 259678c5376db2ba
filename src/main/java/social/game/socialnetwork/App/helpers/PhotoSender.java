/*
 * Uploads a photo message's two images, the full-size one and its thumbnail, and sends the message
 * only when both uploads succeed. Each upload stores its returned URL on the message and reports
 * to a shared OnImageDownload tracker. Once both flags are set and no error has occurred, the
 * message is saved and handed to the caller's OnPhotoSender.send together with the send listener.
 * Any upload failure calls error instead.
 */
package social.game.socialnetwork.App.helpers;

import android.util.Log;

import java.io.File;

import social.game.socialnetwork.App.http_helpers.FileSync;
import social.game.socialnetwork.chat_personal.control.BaseChatController;
import social.game.socialnetwork.model.message.Message;

public class PhotoSender {

    private static final String TAG = "PhotoSender";
    private static PhotoSender instance;

    /**
     * The instance is created lazily on first call. It holds no fields, so all per-upload state
     * lives in the OnImageDownload built inside upload.
     */
    public static PhotoSender getInstance() {
        if (instance == null)
            instance = new PhotoSender();
        return instance;
    }

    public void upload(final File thumb, final File bigImage, final Message msg, final BaseChatController.OnMessageSendListener listener, final OnPhotoSender onPhotoSender) {
        final OnImageDownload onImageDownload = new OnImageDownload(msg, onPhotoSender, listener);
        // Both uploads are started back to back and can finish in either order; the tracker waits
        // for both.
        FileSync.uploadFile(bigImage, new FileSync.OnFileUploadListener() {
            @Override
            public void onSuccess(String fileUrl) {
                msg.bigImageUrl = fileUrl;
                Log.d(TAG, "uploadFile big fileUrl :: " + fileUrl);
                onImageDownload.onBigImageDownloaded();
            }

            @Override
            public void onFailure(String reason) {
                Log.d(TAG, "uploadFile fileUrl onFailure. Reason :" + reason);
                onImageDownload.onError();
            }
        });

        FileSync.uploadFile(thumb, new FileSync.OnFileUploadListener() {
            @Override
            public void onSuccess(String fileUrl) {
                msg.smallImageUrl = fileUrl;
                Log.d(TAG, "uploadFile thumb fileUrl :: " + fileUrl);
                onImageDownload.onSmallImageDownloaded();
            }

            @Override
            public void onFailure(String reason) {
                Log.d(TAG, "uploadFile fileUrl onFailure. Reason :" + reason);
                onImageDownload.onError();
            }
        });
    }

    /**
     * Tracks one upload pair. check runs after each success and calls send only once both images
     * are in.
     */
    private static class OnImageDownload {
        private boolean bigImageLoaded = false;
        private boolean smallImageLoaded = false;

        private OnPhotoSender onPhotoSender;
        private BaseChatController.OnMessageSendListener listener;
        private Message msg;
        private boolean isError = false;

        public OnImageDownload(Message msg, OnPhotoSender onPhotoSender, BaseChatController.OnMessageSendListener listener) {
            this.onPhotoSender = onPhotoSender;
            this.listener = listener;
            this.msg = msg;
        }


        void onBigImageDownloaded() {
            bigImageLoaded = true;
            check();
        }

        void onSmallImageDownloaded() {
            smallImageLoaded = true;
            check();
        }

        /**
         * Setting isError stops any later success from triggering send. error is called once per
         * failed upload, so two failures call it twice.
         */
        void onError() {
            isError = true;
            onPhotoSender.error();
        }

        private void check() {
            if (smallImageLoaded && bigImageLoaded && !isError) {
                // The message is saved with both URLs already set before it is handed on.
                msg.saveSafe();
                onPhotoSender.send(msg, listener);
            }
        }

    }

    public interface OnPhotoSender {
        void send(Message msg, BaseChatController.OnMessageSendListener listener);

        void error();
    }

}
