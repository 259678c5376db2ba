/*
 * Bridges the app's chat to a SignalR hub named "Chat". Incoming server pushes are turned into
 * ordered Android broadcasts: new or updated messages, users going online or offline, and typing
 * notices. Outgoing messages are built and saved locally, any attachment or gift is handled first,
 * and then the message is sent to the hub. Payloads are protobuf DTOs whose bytes are turned into
 * a string by the inherited getStringFromByte. Larger replies come back as a string that
 * ChunksHelper uses to deliver the full byte array later. The hub proxy is a static field assigned
 * only in createHubAndSubscribe, so that method has to run before any other call here can reach
 * the server.
 */
package social.game.socialnetwork.chat_personal.control;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.conrollers.ConnectionController;
import social.game.socialnetwork.App.helpers.BitmapHelper;
import social.game.socialnetwork.App.helpers.ChunksHelper;
import social.game.socialnetwork.App.helpers.FileHelper;
import social.game.socialnetwork.App.helpers.PhotoSender;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.App.http_helpers.FileSync;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.present.Gift;
import social.game.socialnetwork.model.settings.GameQuestion;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.model.user.UserConversationTable;
import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/**
 * Subclasses only supply getConversation. Every server call here goes through invokeMethod or
 * invokeMethodInBackground, which this class inherits from BaseController, and each one passes the
 * shared static chatHub.
 */
public abstract class BaseChatController extends BaseController {
    public static final String TAG = "BaseChat";
    /**
     * One proxy is shared by every instance of every subclass. It is created lazily on the first
     * createHubAndSubscribe and reused after that, so handlers attached to it are shared too.
     */
    protected static HubProxy chatHub;
    /**
     * Counts how many messages of one fetched batch have been processed in
     * getConversationMessages. It is reset to zero at the start of each batch, and once it reaches
     * the batch size the removal request is triggered.
     */
    private volatile int doneCounter = 0;
    /**
     * Hub name plus the server method names passed to invokeMethod. The strings must match the
     * server's method names exactly.
     */
    private static final String CHAT_HUB = "Chat";
    private static final String GET_CONVERSATION_MESSAGES = "GetConversationMessages";
    private static final String USER_TYPING = "UserTyping";
    private static final String REMOVE_MESSAGES = "RemoveMessages";
    private static final String UPDATE_MESSAGE = "UpdateMessage";
    private static final String GET_USER_NETWORK_STATUS = "GetUsersNetworkStatus";
    private static final String LEAVE_CONVERSATION = "LeaveConversation";
    /**
     * Its value equals the literal string that sendMessage passes to invokeMethod.
     */
    public static final String SEND_MESSAGE = "SendMessage";

    private static final String GET_COUNT_UNREAD_MESSAGES = "GetCountUnreadMessages";
    /**
     * The push events subscribed to in createHubAndSubscribe are ReceiveMessage, OnUserTyping,
     * UserOnline and UserOffline. GetNearbyUsers and GetTopChatUsers are invoked methods.
     */
    public static final String RECEIVE_MESSAGE = "ReceiveMessage";
    private static final String ON_USER_TYPING = "OnUserTyping";
    private static final String USER_ONLINE = "UserOnline";
    private static final String USER_OFFLINE = "UserOffline";
    private static final String GET_NEARBY_USERS = "GetNearbyUsers";
    private static final String GET_TOP_CHAT_USERS = "GetTopChatUsers";

    /**
     * Result passed to OnMessageSendListener. SENT only when SendMessage returned a non-empty id;
     * ERROR for an empty reply, an execution exception, or a failed upload or gift.
     */
    public enum Status {
        SENT,
        ERROR
    }

    /**
     * Interface definition for a callback to be invoked when sending a message has finished.
     */
    public interface OnMessageSendListener {

        /**
         * Called when sending the message has succeeded or failed.
         *
         * @param status  The Status of the sending of the message.
         * @param message The message that was sent.
         * @param localId The local id of the message.
         */
        void onMessageSent(Status status, Message message, String localId);
    }

    /**
     * Interface definition for a callback to be invoked when a list of users is received.
     */
    public interface OnUserReceive {

        /**
         * The user-list methods in this class report every failure as NULL, whether it was an
         * empty reply, an execution exception or an unparsable payload.
         */
        enum Error {
            NULL,
            ERROR
        }

        /**
         * The list can be null when ChunksHelper delivers null bytes; that case is passed here
         * instead of to onError.
         */
        void onUserReceive(List<User> list);

        void onError(Error error);
    }

    /**
     * Statuses arrive as two parallel lists in the same order, so Status.get(i) is the online flag
     * of userId.get(i).
     */
    public interface OnGetUsersStatusListener {

        void receiveUsersStatus(List<String> userId, List<Boolean> Status);

        /**
         * getUsersStatus passes "" for an empty reply, null for null chunk bytes or a parse
         * failure, and "Current User Not found" for an execution exception.
         */
        void onError(String errorMessageCode);
    }

    /**
     * Each count is the server count plus the local count, or the local count alone for
     * conversations the server did not report as unread.
     */
    public interface OnGetUnreadThreads {
        /**
         * @param unreadConv unread message counts keyed by conversation id.
         */
        void receiveUnreadThreadsCount(final Map<String, Integer> unreadConv);

        /**
         * getCountUnreadThreads never calls this. Even when the request fails, it answers through
         * receiveUnreadThreadsCount using local counts only.
         */
        void onError(String errorMessageCode);
    }

    /**
     * May return null. sharedMessageConstrucing then leaves the message without a conversation id,
     * and getConversationMessages skips its sender filter.
     */
    public abstract Conversation getConversation();

    public BaseChatController(Context appContext) {
        super(appContext);
    }


    /**
     * Message.createMessageFromMessageDto builds the local Message and calls done with it.
     * isUpdate comes from that OnMessageReady callback. Only new messages, not updates, raise the
     * conversation's local unread count by one and save it. A broadcast carrying the message id
     * and the update flag then goes to receivers holding BROADCAST_PERMISSION.
     */
    private void createMessageFromMessageDtoAndBroadcast(AllProtosRefList.MessageDto msg) {
        Message.createMessageFromMessageDto(msg, new Message.OnMessageReady() {
            @Override
            protected void done(Message message) {
                Log.d("TIMER", "time received: " + message.timeStamp);
                if (!isUpdate) {
                    Conversation cnv = Conversation.selectByConversationId(message.conversationId);
                    cnv.unreadMessagesInLocalDB = ++cnv.unreadMessagesInLocalDB;
                    cnv.saveSafe();
                }
                final Intent intent = new Intent();
                intent.putExtra("MESSAGE_ID", message.messageId);
                intent.putExtra("IS_UPDATE", isUpdate);
                intent.setAction(AppConstants.BROADCAST_ACTION_MESSAGE);
                appContext.sendOrderedBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
            }
        });
    }

    /**
     * Idempotent for handlers: each event's old subscription is removed before a new handler is
     * attached, so calling this again, for example from a second controller, leaves one handler
     * per event.
     */
    @Override
    protected void createHubAndSubscribe() {

        if (chatHub == null)
            chatHub = ConnectionController.get().getConnection().createHubProxy(CHAT_HUB);


        // Chunked replies from the other methods, which ChunksHelper reassembles, depend on this
        // subscription being on the same proxy.
        subscribeOnReceiveChunks(chatHub);
        chatHub.removeSubscription(RECEIVE_MESSAGE);
        chatHub.subscribe(RECEIVE_MESSAGE).addReceivedHandler(new Action<JsonElement[]>() {
            @Override
            public void run(JsonElement[] jsonElements) throws Exception {

                // The first argument is the encoded protobuf string. A parse failure throws out of
                // run, so nothing below runs for that push.
                String str = jsonElements[0].getAsString();
                final byte[] bytes = getByteFromString(str);
                final AllProtosRefList.MessageDto msg = AllProtosRefList.MessageDto.parseFrom(bytes);
                // Asks the server to remove this message id right away, without a listener and
                // before local processing, whoever sent it.
                AllProtosList.List_IdDto.Builder builder = AllProtosList.List_IdDto.newBuilder();
                builder.addItems(AllProtosList.IdDto.newBuilder().setStringId(msg.getMessageId()).build());
                removeMessages(builder.build(), null);

                // An echo of this user's own message is handled only if a local row already has
                // that id. sendMessage replaces the local id with the server id after SendMessage
                // returns, so the echo matches only after that.
                if (msg.getSenderId().equalsIgnoreCase(CtrlReg.get().profileController.getThisUser().userId)) {
                    Message message = Message.selectByMessageId(msg.getMessageId());
                    if (message != null)
                        createMessageFromMessageDtoAndBroadcast(msg);
                } else {
                    // Messages from any other sender are always stored and broadcast.
                    createMessageFromMessageDtoAndBroadcast(msg);
                }

            }
        });

        // The proxy is shared by both chat controllers: each push is handled once, not once per controller.
        chatHub.removeSubscription(USER_ONLINE);
        chatHub.removeSubscription(USER_OFFLINE);
        chatHub.removeSubscription(ON_USER_TYPING);
        // Arguments are [conversationId, userId]. The broadcast sets IS_ONLINE true, and
        // UserOffline below sends the same shape with false.
        chatHub.subscribe(USER_ONLINE).addReceivedHandler(new Action<JsonElement[]>() {
            @Override
            public void run(JsonElement[] jsonElements) throws Exception {
                final String convId = jsonElements[0].getAsString();
                final String userId = jsonElements[1].getAsString();
                final Intent intent = new Intent();
                intent.putExtra(AppConstants.CONVERSATION_ID, convId);
                intent.putExtra(AppConstants.USER_ID, userId);
                intent.putExtra(AppConstants.IS_ONLINE, true);
                intent.setAction(AppConstants.BROADCAST_ACTION_USER_ONLINE_OFFLINE);
                appContext.sendOrderedBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
            }
        });

        chatHub.subscribe(USER_OFFLINE).addReceivedHandler(new Action<JsonElement[]>() {
            @Override
            public void run(JsonElement[] jsonElements) throws Exception {
                final String convId = jsonElements[0].getAsString();
                final String userId = jsonElements[1].getAsString();
                final Intent intent = new Intent();
                intent.putExtra(AppConstants.CONVERSATION_ID, convId);
                intent.putExtra(AppConstants.USER_ID, userId);
                intent.putExtra(AppConstants.IS_ONLINE, false);
                intent.setAction(AppConstants.BROADCAST_ACTION_USER_ONLINE_OFFLINE);
                appContext.sendOrderedBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
            }
        });
        // Typing notices for the current user (matched case-insensitively) are dropped, so the UI
        // never shows the user typing to themselves.
        chatHub.subscribe(ON_USER_TYPING).addReceivedHandler(new Action<JsonElement[]>() {
            @Override
            public void run(JsonElement[] jsonElements) throws Exception {
                String convId = jsonElements[0].getAsString();
                String userId = jsonElements[1].getAsString();
                if (!userId.equalsIgnoreCase(CtrlReg.get().profileController.getThisUser().userId)) {
                    final Intent intent = new Intent();
                    intent.putExtra(AppConstants.CONVERSATION_ID, convId);
                    intent.putExtra(AppConstants.USER_ID, userId);
                    intent.setAction(AppConstants.BROADCAST_ACTION_USER_TYPING);
                    appContext.sendOrderedBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
                }
            }
        });


    }

    /**
     * Common setup for every send method. It stamps the current conversation id and time. With no
     * conversation, it only logs all local conversation ids and leaves the flag unchanged.
     * Otherwise it saves the message, makes it lastMessage if it is newer, saves the conversation
     * and marks the message IN_PROGRESS. The flag is set in memory only; every caller here saves
     * the message afterwards.
     */
    protected void sharedMessageConstrucing(Message msg) {
        final Conversation thisConversation = getConversation();
        final String convId = msg.conversationId = thisConversation != null ? thisConversation.conversationId : null;
        // Overrides the time passed to Message.createMessage, so the stored timestamp is the one
        // taken here.
        msg.timeStamp = TimeUtils.getCurrentTime();
        Log.d("YU", "getConversationId() : " + convId);
        Log.d("YU", "thisConversation == null: " + (thisConversation == null));
        if (thisConversation == null) {
            App.printStackTrace("thisConversation == null");
            // Loads every conversation only to log its ids; the message is not attached to any of
            // them.
            List<Conversation> list = new Select().from(Conversation.class).execute();
            for (Conversation c : list) {
                Log.d("YU", "Conv c : " + c.conversationId);
            }
        } else {
            // Example: lastMessage at 100 and msg at 120 makes msg the lastMessage. With equal
            // timestamps the old lastMessage stays.
            if ((thisConversation.lastMessage == null)
                    || (thisConversation.lastMessage.timeStamp < msg.timeStamp)) {
                // The message is saved before the conversation points at it, so it already has a
                // row when the conversation is saved below.
                msg.saveSafe();
                thisConversation.lastMessage = msg;
            }
            thisConversation.saveSafe();
            msg.messageInternalFlag = Message.MessageState.IN_PROGRESS;
        }
    }

    /**
     * With no private user, the message is built with MessageType.Default and no recipient.
     */
    public final Message sendTextMessage(final String text,
                                         final boolean isInPersonalChat,
                                         boolean isIdolMessage,
                                         final OnMessageSendListener listener) {
        return sendTextMessage(text, null, isInPersonalChat, isIdolMessage, listener);
    }

    /**
     * Returns the saved message at once; the send outcome arrives later through listener. A
     * non-null privateUser makes a Personal message addressed to that user.
     */
    public final Message sendTextMessage(final String text, User privateUser,
                                         final boolean isInPersonalChat,
                                         boolean isIdolMessage,
                                         final OnMessageSendListener listener) {
        final Message msg;
        if (privateUser == null) {
            msg = Message.createMessage(Message.MessageContentType.Text,
                    Message.MessageType.Default,
                    CtrlReg.get().profileController.getThisUser(),
                    TimeUtils.getCurrentTime(), isInPersonalChat);
        } else {
            msg = Message.createMessage(Message.MessageContentType.Text,
                    Message.MessageType.Personal,
                    CtrlReg.get().profileController.getThisUser(),
                    privateUser,
                    TimeUtils.getCurrentTime(), isInPersonalChat);
        }
        // Runs before the text is set, so its intermediate save lacks the text. The save below
        // stores the text, the idol flag and IN_PROGRESS together.
        sharedMessageConstrucing(msg);
        msg.isIdolMessage = isIdolMessage;
        msg.message = text;
        msg.saveSafe();
        sendMessage(msg, listener);
        return msg;
    }

    /**
     * Answer to a game question, addressed to the idol from chatGameController. It stores the
     * answer order and the question text looked up by that same order.
     */
    public final Message sendAnsweirMessage(final String text, final int order,
                                            final boolean isInPersonalChat,
                                            final OnMessageSendListener listener) {
        final Message msg;
        msg = Message.createMessage(Message.MessageContentType.Text,
                Message.MessageType.Answeir,
                CtrlReg.get().profileController.getThisUser(),
                CtrlReg.get().chatGameController.getIdol(),
                TimeUtils.getCurrentTime(), isInPersonalChat);
        sharedMessageConstrucing(msg);
        msg.message = text;
        msg.answerOrder = order;
        msg.answerQuestion = GameQuestion.selectByQuestionOrder(order, true)
                .text;
        msg.saveSafe();
        sendMessage(msg, listener);
        return msg;
    }

    /**
     * Sends the gift through profileController first; the chat message goes out only if the gift
     * succeeds. Fields are set before sharedMessageConstrucing here, so its intermediate save
     * already includes them.
     */
    public final Message sendPresentMessage(final String text, final Gift gift,
                                            final User privateUser,
                                            final boolean isInPersonalChat,
                                            boolean isIdolMessage,
                                            final OnMessageSendListener listener) {
        final Message msg;

        if (privateUser == null) {
            msg = Message.createMessage(Message.MessageContentType.Present,
                    Message.MessageType.Default,
                    CtrlReg.get().profileController.getThisUser(),
                    TimeUtils.getCurrentTime(), isInPersonalChat);
        } else {
            msg = Message.createMessage(Message.MessageContentType.Present,
                    Message.MessageType.Personal,
                    CtrlReg.get().profileController.getThisUser(),
                    privateUser,
                    TimeUtils.getCurrentTime(), isInPersonalChat);
        }

        msg.isIdolMessage = isIdolMessage;
        msg.presentId = gift.presentId;
        msg.message = text;
        sharedMessageConstrucing(msg);
        msg.saveSafe();
        // sendGift reads privateUser.userId, so this method needs a non-null privateUser.
        sendGift(msg, text, gift, privateUser, listener);

        return msg;
    }

    /**
     * On gift failure the message is marked NOT_SENT and saved. The listener gets ERROR with the
     * id the message still has, which is its local id because SendMessage was never called.
     */
    private void sendGift(final Message msg, String text, Gift gift, User privateUser, final OnMessageSendListener listener) {
        CtrlReg.get().profileController.sendGift(privateUser.userId, gift.presentId, text, new OnCompletionListener() {
            @Override
            public void onComplete(String str) {
                sendMessage(msg, listener);
            }

            @Override
            public void onError(String error) {
                msg.messageInternalFlag = Message.MessageState.NOT_SENT;
                msg.saveSafe();
                listener
                        .onMessageSent(Status.ERROR, msg, msg.messageId);
            }
        });
    }


    /**
     * Stores the effect placement and alpha values and the local photo path, plus profileUrl as
     * bigImageUrl without uploading it. Only the photo at photoLocalPath is uploaded, and its URL
     * becomes smallImageUrl before the chat message is sent.
     */
    public final Message sendEffectMessage(boolean isIdoleMessage, String effectId, float posX, float posY, int alpha, float persentW, final String photoLocalPath, User privateUser,
                                           final boolean isInPersonalChat,
                                           final String profileUrl,
                                           final OnMessageSendListener listener) {
        final Message msg;
        if (privateUser == null)
            msg = Message.createMessage(Message.MessageContentType.Effect,
                    Message.MessageType.Default,
                    CtrlReg.get().profileController.getThisUser(),
                    TimeUtils.getCurrentTime(), isInPersonalChat);
        else
            msg = Message.createMessage(Message.MessageContentType.Effect,
                    Message.MessageType.Personal,
                    CtrlReg.get().profileController.getThisUser(),
                    privateUser,
                    TimeUtils.getCurrentTime(), isInPersonalChat);


        sharedMessageConstrucing(msg);
        msg.isIdolMessage = isIdoleMessage;
        msg.effectId = effectId;
        msg.effectPosX = posX;
        msg.effectPosY = posY;

        msg.effectAlpha = alpha;
        msg.effectSize = persentW;

        msg.smallImageLocalPath = photoLocalPath;
        msg.bigImageUrl = profileUrl;
        msg.saveSafe();

        final Message finalMessage = msg;
        // new File throws on a null path, so photoLocalPath must be non-null. Upload failure marks
        // the message NOT_SENT and reports ERROR.
        FileSync.uploadFile(new File(photoLocalPath), new FileSync.OnFileUploadListener() {
            @Override
            public void onSuccess(String fileUrl) {
                finalMessage.smallImageUrl = fileUrl;
                finalMessage.saveSafe();
                sendMessage(finalMessage, listener);
            }

            @Override
            public void onFailure(String reason) {
                finalMessage.messageInternalFlag = Message.MessageState.NOT_SENT;
                finalMessage.saveSafe();
                listener
                        .onMessageSent(Status.ERROR, finalMessage, finalMessage.messageId);
            }
        });
        return msg;
    }

    /**
     * Writes a downsampled thumbnail of the photo to a file. It records both local paths and lets
     * PhotoSender upload the thumbnail and the full image. PhotoSender's send callback then
     * triggers the hub call.
     */
    public final Message sendPhotoMessage(final String photoLocalPath, User privateUser,
                                          final boolean isInPersonalChat,
                                          boolean isIdoleMessage,
                                          final OnMessageSendListener listener) {

        final Message msg;
        if (privateUser == null)
            msg = Message.createMessage(Message.MessageContentType.Image,
                    Message.MessageType.Default,
                    CtrlReg.get().profileController.getThisUser(),
                    TimeUtils.getCurrentTime(), isInPersonalChat);
        else
            msg = Message.createMessage(Message.MessageContentType.Image,
                    Message.MessageType.Personal,
                    CtrlReg.get().profileController.getThisUser(),
                    privateUser,
                    TimeUtils.getCurrentTime(), isInPersonalChat);


        // Requested bounds passed to the sampled decode that produces the thumbnail.
        int reqWidth = 300;
        int reqHeight = 300;
        sharedMessageConstrucing(msg);
        final File thumbLocalFile = BitmapHelper
                .bitmapToFile(BitmapHelper.decodeSampledBitmapFromFilename(
                        photoLocalPath, reqWidth, reqHeight));

        msg.isIdolMessage = isIdoleMessage;
        msg.bigImageLocalPath = photoLocalPath;
        // Requires bitmapToFile to return a file; its path is what updateMessage later checks with
        // FileHelper.fileExists.
        msg.smallImageLocalPath = thumbLocalFile.getPath();
        msg.saveSafe();

        final Message finalMessage = msg;
        PhotoSender.getInstance().upload(thumbLocalFile, new File(
                photoLocalPath), msg, listener, new PhotoSender.OnPhotoSender() {
            @Override
            public void send(Message msg, OnMessageSendListener listener) {
                // Sends finalMessage, the object saved above, instead of the callback's msg
                // argument; the listener is the one PhotoSender hands back.
                sendMessage(finalMessage, listener);
            }

            @Override
            public void error() {
                finalMessage.messageInternalFlag = Message.MessageState.NOT_SENT;
                finalMessage.saveSafe();
                listener
                        .onMessageSent(Status.ERROR, finalMessage, finalMessage.messageId);

            }
        });
        return msg;
    }


    /**
     * Serializes the message DTO and calls SendMessage. A non-empty reply is the server id: it
     * replaces messageId, the state becomes DEFAULT, and SENT is reported. A null or empty reply,
     * or an execution exception, marks NOT_SENT and reports ERROR.
     */
    protected final void sendMessage(final Message msg,
                                     final OnMessageSendListener listener) {

        Log.d("BaseChat", "sendMessage called");
        // Dereferences msg.userId, so the message must have a sender set.
        Log.d("BaseChat", "msg.userId: " + msg.userId.userId + "    ID: " + CtrlReg.get().profileController.getThisUser().userId);

        AllProtosRefList.MessageDto messageDto = msg.createMessageDto();
        final byte[] userBytes = messageDto.toByteArray();
        String encodedUserBytes = getStringFromByte(userBytes);

        // Captured before the call because messageId is overwritten with the server id on success.
        // The listener gets both, so callers can match the reply to the row they showed.
        final String localId = msg.messageId;

        invokeMethod(chatHub, "SendMessage", new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                Log.d("BaseChat", "onFinished messageId: " + str);
                if (str == null || str.length() == 0) {
                    Log.d("BaseChat", "str == null");
                    msg.messageInternalFlag = Message.MessageState.NOT_SENT;
                    msg.saveSafe();
                    listener.onMessageSent(Status.ERROR, msg, localId);
                } else {
                    msg.messageId = str;
                    msg.messageInternalFlag = Message.MessageState.DEFAULT;
                    msg.saveSafe();
                    listener.onMessageSent(Status.SENT, msg, localId);
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                Log.d("BaseChat", "onExceptionRasied");
                msg.messageInternalFlag = Message.MessageState.NOT_SENT;
                msg.saveSafe();
                listener.onMessageSent(Status.ERROR, msg, localId);
            }
        }, encodedUserBytes);
    }


    /**
     * Passes offset, count and the app language code. The int returned is whatever invokeMethod
     * returns. A non-empty reply is registered with ChunksHelper, and the delivered bytes are
     * parsed into GameUserDto items and converted to Users in server order.
     */
    public int getTopChatUsers(int offset, int count, final OnUserReceive listener) {
        return invokeMethod(chatHub, GET_TOP_CHAT_USERS, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str == null || str.length() == 0) {
                    Log.d("BaseChat", "listener.onError");
                    listener.onError(OnUserReceive.Error.NULL);
                } else {
                    // The reply string is only a handle for the chunked payload; the actual list
                    // arrives later in onReceived.
                    ChunksHelper.getInstance().addListener(str, new ChunksHelper.OnFullChunkReceived() {
                        @Override
                        public void onReceived(byte[] bytes) {
                            // Null bytes reach onUserReceive(null), not onError, so listeners must
                            // handle a null list.
                            if (bytes == null)
                                listener.onUserReceive(null);
                            else
                                try {
                                    AllProtosRefList.List_GameUserDto dto = AllProtosRefList.List_GameUserDto
                                            .parseFrom(bytes);
                                    Log.d("BaseChat", "dto.getItemsCount() : " + dto.getItemsCount());
                                    List<User> userList = new ArrayList<User>(dto.getItemsCount());
                                    for (AllProtosRefList.GameUserDto cudto : dto.getItemsList()) {
                                        userList.add(User.createUserFromGameUserDto(cudto));
                                    }
                                    listener.onUserReceive(userList);
                                } catch (InvalidProtocolBufferException e) {
                                    listener.onError(OnUserReceive.Error.NULL);
                                }
                        }
                    });
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                listener.onError(OnUserReceive.Error.NULL);
            }
        }, offset, count, App.getLangCode());
    }

    /**
     * Same flow and arguments as getTopChatUsers, but calls GetNearbyUsers.
     */
    public int getNearbyUsers(int offset, int count, final OnUserReceive listener) {

        return invokeMethod(chatHub, GET_NEARBY_USERS, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str == null || str.length() == 0) {
                    Log.d("BaseChat", "listener.onError");
                    listener.onError(OnUserReceive.Error.NULL);
                } else {
                    ChunksHelper.getInstance().addListener(str, new ChunksHelper.OnFullChunkReceived() {
                        @Override
                        public void onReceived(byte[] bytes) {
                            if (bytes == null)
                                listener.onUserReceive(null);
                            else
                                try {
                                    AllProtosRefList.List_GameUserDto dto = AllProtosRefList.List_GameUserDto
                                            .parseFrom(bytes);
                                    Log.d("BaseChat", "dto.getItemsCount() : " + dto.getItemsCount());
                                    List<User> userList = new ArrayList<User>(dto.getItemsCount());
                                    for (AllProtosRefList.GameUserDto cudto : dto.getItemsList()) {
                                        userList.add(User.createUserFromGameUserDto(cudto));
                                    }
                                    listener.onUserReceive(userList);
                                } catch (InvalidProtocolBufferException e) {
                                    listener.onError(OnUserReceive.Error.NULL);
                                }
                        }
                    });
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                listener.onError(OnUserReceive.Error.NULL);
            }
        }, offset, count, App.getLangCode());
    }


    /**
     * Fire-and-forget: no listener is passed, so failures are not reported.
     */
    public void userTyping(String convId) {
        invokeMethod(chatHub, USER_TYPING, (OnFinishedListener) null, convId);
    }

    /**
     * Sends the removal through invokeMethodInBackground and then calls onComplete right away with
     * "", without looking at any server result. getConversationMessages relies on this to release
     * its latch.
     */
    private void removeMessagesSync(AllProtosList.List_IdDto items, final OnCompletionListener listener) {
        Log.d("BaseChat", "removeMessages size :: " + items.getItemsList().size());
        final byte[] userBytes = items.toByteArray();
        String encodedUserBytes = getStringFromByte(userBytes);
        invokeMethodInBackground(chatHub, REMOVE_MESSAGES, encodedUserBytes);
        if (listener != null)
            listener.onComplete("");
    }

    /**
     * Any reply, even empty, counts as success. The listener is optional, and the ReceiveMessage
     * handler passes null.
     */
    private void removeMessages(AllProtosList.List_IdDto items, final OnCompletionListener listener) {
        Log.d("BaseChat", "removeMessages size :: " + items.getItemsList().size());
        final byte[] userBytes = items.toByteArray();
        String encodedUserBytes = getStringFromByte(userBytes);
        invokeMethod(chatHub, REMOVE_MESSAGES, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (listener != null)
                    listener.onComplete("");

            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null)
                    listener.onError("");

            }
        }, encodedUserBytes);
    }


    /**
     * Resends an existing message through UpdateMessage, redoing whatever step it depends on. A
     * Present message resends the gift, and onError runs if the gift is missing locally. An Image
     * message with both local files goes through PhotoSender. A message with only the small file,
     * such as an Effect message, re-uploads it and stores smallImageUrl. Only a big file means
     * that file is uploaded into bigImageUrl. With no local files it updates directly.
     * completionListener is called without a null check, so it must be non-null.
     */
    public void updateMessage(final Message msg, final OnCompletionListener completionListener) {
        if (msg.messageContentType == Message.MessageContentType.Present) {
            Gift gift = Gift.selectById(msg.presentId);
            if (gift == null) {
                completionListener.onError("");
            } else {
                // The gift goes to msg.toUserId, the stored recipient, so that must be set for
                // Present messages.
                CtrlReg.get().profileController.sendGift(msg.toUserId.userId, gift.presentId, msg.message, new OnCompletionListener() {
                    @Override
                    public void onComplete(String str) {
                        updateMessagePrivate(msg, completionListener);
                    }

                    @Override
                    public void onError(String error) {
                        completionListener.onError("");
                    }
                });
            }
        } else if (FileHelper.fileExists(msg.smallImageLocalPath)) {
            if (FileHelper.fileExists(msg.bigImageLocalPath)) {
                PhotoSender.getInstance().upload(new File(msg.smallImageLocalPath), new File(
                        msg.bigImageLocalPath), msg, null, new PhotoSender.OnPhotoSender() {
                    @Override
                    public void send(Message msg, OnMessageSendListener listener) {
                        // Uses the callback's msg parameter, which shadows the outer one.
                        updateMessagePrivate(msg, completionListener);
                    }

                    @Override
                    public void error() {
                        completionListener.onError("");
                    }
                });
            } else {
                FileSync.uploadFile(new File(msg.smallImageLocalPath), new FileSync.OnFileUploadListener() {
                    @Override
                    public void onSuccess(String fileUrl) {
                        msg.smallImageUrl = fileUrl;
                        msg.saveSafe();
                        updateMessagePrivate(msg, completionListener);
                    }

                    @Override
                    public void onFailure(String reason) {
                        completionListener.onError("");
                    }
                });
            }
        } else if (FileHelper.fileExists(msg.bigImageLocalPath)) {
            FileSync.uploadFile(new File(msg.bigImageLocalPath), new FileSync.OnFileUploadListener() {
                @Override
                public void onSuccess(String fileUrl) {
                    msg.bigImageUrl = fileUrl;
                    msg.saveSafe();
                    updateMessagePrivate(msg, completionListener);
                }

                @Override
                public void onFailure(String reason) {
                    completionListener.onError("");
                }
            });
        } else {
            updateMessagePrivate(msg, completionListener);
        }
    }

    /**
     * Serializes the current message and calls UpdateMessage. Whatever string comes back, even
     * empty, is passed to onComplete. A null listener is allowed.
     */
    private void updateMessagePrivate(final Message msg, final OnCompletionListener listener) {

        AllProtosRefList.MessageDto msgDto = msg.createMessageDto();
        final byte[] userBytes = msgDto.toByteArray();
        String encodedUserBytes = getStringFromByte(userBytes);

        invokeMethod(chatHub, UPDATE_MESSAGE, new OnFinishedListener() {
            @Override
            public void onFinished(String messageId) {
                if (listener != null) {
                    listener.onComplete(messageId);
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                if (listener != null) {
                    listener.onError("");
                }
            }
        }, encodedUserBytes);
    }

    /**
     * Fetches a range of messages. The background step blocks while the chunked payload is parsed
     * and stored and the removal of the received ids is requested. onFinished then always reports
     * success with "".
     */
    public void getConversationMessages(String conversationId, int fromTimeStamp, int toTimeSTamp, int count, final OnCompletionListener listener) {
        invokeMethod(chatHub, GET_CONVERSATION_MESSAGES, new OnBackFinishedListener() {

            // Blocks until the chunked reply is stored and the received ids are removed on the server.
            @Override
            public boolean onBackOperation(final String str) {
                if (str == null || str.length() == 0) {
                    Log.d("BaseChat", "listener.onError");
                    return false;
                } else {
                    // Holds the background thread until the chunk callback records true or false.
                    final ResultLatch loginLatch = new ResultLatch();
                    ChunksHelper.getInstance().addListener(str, new ChunksHelper.OnFullChunkReceived() {
                        @Override
                        public void onReceived(byte[] bytes) {
                            if (bytes == null) {
                                // Null chunk bytes end the operation with false and store nothing.
                                loginLatch.countDown(false);
                            } else {
                                // Released by removeEnd once removeMessagesSync calls onComplete.
                                // onError is left empty because removeMessagesSync never calls it.
                                final CountDownLatch removeLotch = new CountDownLatch(1);
                                // Reset here, per delivered batch, so the count starts from zero
                                // for each batch.
                                doneCounter = 0;
                                final OnCompletionListener removeEnd = new OnCompletionListener() {
                                    @Override
                                    public void onComplete(String str) {
                                        removeLotch.countDown();
                                    }

                                    @Override
                                    public void onError(String error) {

                                    }
                                };

                                try {
                                    final AllProtosRefList.List_MessageDto dto = AllProtosRefList.List_MessageDto
                                            .parseFrom(bytes);

                                    Log.d("BaseChat", "dto.getConversationMessages() : " + dto.getItemsCount());
                                    // An empty batch ends with false and sends no removal request.
                                    if (dto.getItemsCount() == 0) {
                                        loginLatch.countDown(false);
                                        return;
                                    }

                                    // Every id is added, including skipped messages, so the server
                                    // is asked to remove the whole batch.
                                    final AllProtosList.List_IdDto.Builder builder = AllProtosList.List_IdDto.newBuilder();
                                    for (final AllProtosRefList.MessageDto cudto : dto.getItemsList()) {
                                        final AllProtosList.IdDto idDto = AllProtosList.IdDto.newBuilder().setStringId(cudto.getMessageId()).build();
                                        builder.addItems(idDto);

                                        boolean shouldParseThisMessage = true;
                                        String convId = cudto.getConversationId();
                                        // The filter reads the current conversation's flags but
                                        // looks up members by each message's own conversation id.
                                        // When getConversation returns null, every message is
                                        // parsed.
                                        Conversation c = getConversation();
                                        if (c != null) {
                                            // For a conversation that is neither active in game
                                            // nor personal, only messages from senders listed in
                                            // UserConversationTable are stored. Example: a sender
                                            // missing from that table is counted but not saved.
                                            if (!c.activeInGame && !c.isPersonalConversation) {
                                                List<String> userIds =
                                                        UserConversationTable.getAllUserForConversation(convId);
                                                shouldParseThisMessage = false;
                                                for (String userId : userIds)
                                                    if (cudto.getSenderId().equalsIgnoreCase(userId)) {
                                                        shouldParseThisMessage = true;
                                                        break;
                                                    }
                                            }
                                        }

                                        if (shouldParseThisMessage) {
                                            Message.createMessageFromMessageDto(cudto, new Message.OnMessageReady() {
                                                @Override
                                                protected void done(Message message) {
                                                    // Example with 3 messages: the third completion,
                                                    // parsed or skipped, makes doneCounter 3 and
                                                    // triggers one removal of all 3 ids.
                                                    ++doneCounter;
                                                    if (doneCounter == dto.getItemsList().size()) {
                                                        removeMessagesSync(builder.build(), removeEnd);
                                                    }
                                                }
                                            });
                                        } else {
                                            ++doneCounter;
                                            if (doneCounter == dto.getItemsList().size()) {
                                                removeMessagesSync(builder.build(), removeEnd);
                                            }
                                        }
                                    }

                                    try {
                                        // Waits until the removal has been requested. An interrupt
                                        // is only logged, and the step still reports true.
                                        removeLotch.await();
                                    } catch (InterruptedException e) {
                                        App.printException(e);
                                    }
                                    loginLatch.countDown(true);
                                } catch (InvalidProtocolBufferException e) {
                                    App.printException(e);
                                    loginLatch.countDown(false);
                                }
                            }
                        }
                    });
                    // Blocks until the chunk callback above has counted down; its recorded result
                    // becomes the return value.
                    loginLatch.await();
                    return loginLatch.get();
                }
            }


            @Override
            public void onFinished(String str) {
                // Ignores str, and listener must be non-null.
                listener.onComplete("");

            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                listener.onError("");
            }
        }, conversationId, fromTimeStamp, toTimeSTamp, count);
    }

    /**
     * Any non-empty reply counts as success; an empty reply or an exception calls onError("").
     */
    public void leaveConversation(String conversationId, final OnCompletionListener listener) {
        invokeMethod(chatHub, LEAVE_CONVERSATION, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str == null || str.length() == 0) {
                    Log.d("BaseChat", "listener.onError");
                    listener.onError("");
                } else {
                    listener.onComplete("");
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                listener.onError("");
            }
        }, conversationId);
    }


    /**
     * Wraps the single id in a one-item list and uses the list overload.
     */
    public void getUsersStatus(String userIdStr, final OnGetUsersStatusListener listener) {
        List<String> userIdStr0 = new ArrayList<String>(1);
        userIdStr0.add(userIdStr);
        getUsersStatus(userIdStr0, listener);
    }


    /**
     * Sends all ids as one List_IdDto. A non-empty reply is resolved through ChunksHelper, and
     * each UserNetworkStatusDto adds one entry to the parallel id and online lists.
     */
    public void getUsersStatus(List<String> userIds, final OnGetUsersStatusListener listener) {
        final AllProtosList.List_IdDto.Builder builder = AllProtosList.List_IdDto.newBuilder();

        for (String userId : userIds) {
            final AllProtosList.IdDto idDto = AllProtosList.IdDto.newBuilder().setStringId(userId).build();
            builder.addItems(idDto);
        }

        final AllProtosList.List_IdDto listIds = builder.build();
        final byte[] userBytes = listIds.toByteArray();
        String encodedUserBytes = getStringFromByte(userBytes);

        invokeMethod(chatHub, GET_USER_NETWORK_STATUS, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str == null || str.length() == 0) {
                    Log.d("BaseChat", "listener.onError");
                    listener.onError("");
                } else {
                    ChunksHelper.getInstance().addListener(str, new ChunksHelper.OnFullChunkReceived() {
                        @Override
                        public void onReceived(byte[] bytes) {
                            if (bytes == null) {
                                listener.onError(null);
                            } else {
                                try {
                                    final AllProtosList.List_UserNetworkStatusDto dto = AllProtosList.List_UserNetworkStatusDto
                                            .parseFrom(bytes);
                                    Log.d("BaseChat", "UserNetworkStatusDto getItemsCount() : " + dto.getItemsCount());
                                    List<String> userList = new ArrayList<String>(dto.getItemsCount());
                                    List<Boolean> online = new ArrayList<Boolean>(dto.getItemsCount());
                                    for (AllProtosList.UserNetworkStatusDto cudto : dto.getItemsList()) {
                                        userList.add(cudto.getUserId());
                                        online.add(cudto.getIsOnline());
                                    }
                                    listener.receiveUsersStatus(userList, online);
                                } catch (InvalidProtocolBufferException e) {
                                    App.printException(e);
                                    listener.onError(null);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                // The same log text and error string are used whatever the exception's cause.
                Log.d("App_ERROR", "ObjectNotFoundException :: Current User Not found");
                App.printException(ex);
                listener.onError("Current User Not found");
            }
        }, encodedUserBytes);
    }

    /**
     * With null conversationIds the payload is an empty string, not an encoded empty list. Every
     * path ends in receiveUnreadThreadsCount, and onError is never called.
     */
    public void getCountUnreadThreads(List<String> conversationIds, final OnGetUnreadThreads listener) {
        String encodedUserBytes = "";

        if (conversationIds != null) {
            final AllProtosList.List_IdDto.Builder builder = AllProtosList.List_IdDto.newBuilder();
            for (String convID : conversationIds) {
                AllProtosList.IdDto idDto = AllProtosList.IdDto.newBuilder().setStringId(convID).build();
                builder.addItems(idDto);
            }
            final AllProtosList.List_IdDto listIds = builder.build();
            final byte[] userBytes = listIds.toByteArray();
            encodedUserBytes = getStringFromByte(userBytes);
        }

        invokeMethod(chatHub, GET_COUNT_UNREAD_MESSAGES, new OnBackFinishedListener() {
            // Filled in the background step and read later in onFinished or onExceptionRasied; one
            // map per call.
            private volatile Map<String, Integer> unreadConv = new HashMap<String, Integer>();

            @Override
            public boolean onBackOperation(String str) {
                // An empty reply ends with false; onFinished then fills the map from local counts
                // only.
                if (str == null || str.length() == 0)
                    return false;
                else {
                    final ResultLatch mutex = new ResultLatch();
                    ChunksHelper.getInstance().addListener(str, new ChunksHelper.OnFullChunkReceived() {
                        @Override
                        public void onReceived(byte[] bytes) {
                            if (bytes == null) {
                                mutex.countDown(false);
                            } else {
                                try {
                                    final AllProtosList.List_CountMessagesDto dto = AllProtosList.List_CountMessagesDto
                                            .parseFrom(bytes);
                                    Log.e("BaseChat", "!!!!!!!!!!!!!!!!! getCountUnreadThreads getItemsCount() : " + dto.getItemsCount());
                                    for (AllProtosList.CountMessagesDto cudto : dto.getItemsList()) {
                                        int count = cudto.getCountUnreadMessages();
                                        // Returns null or a conversation for each reported id. The
                                        // server count is stored on it whether or not it is zero.
                                        Conversation cnv = Conversation.create(cudto.getConversationId(), true);
                                        if (cnv != null) {
                                            int countLocal = cnv.unreadMessagesInLocalDB;
                                            cnv.unreadMessagesOnServer = count;
                                            cnv.saveSafe();
                                            // Example: server 3 and local 2 gives 5. Server 0 adds
                                            // nothing here, so getLocalConv later adds the local 2
                                            // on its own.
                                            if (count > 0) {
                                                unreadConv.put(cudto.getConversationId(), count + countLocal);
                                            }
                                        }
                                    }
                                    // Local-only conversations are merged after the server
                                    // entries; server entries are kept as they are.
                                    getLocalConv(unreadConv);
                                } catch (InvalidProtocolBufferException e) {
                                    // A parse failure returns false without merging local counts
                                    // here.
                                    mutex.countDown(false);
                                    return;
                                }
                                mutex.countDown(true);
                            }
                        }
                    });
                    mutex.await();
                    return mutex.get();
                }
            }

            @Override
            public void onFinished(String str) {
                // On an empty reply only local counts are merged here. Otherwise the map was
                // already filled and merged in onBackOperation.
                if (str == null || str.length() == 0) {
                    getLocalConv(unreadConv);
                    listener.receiveUnreadThreadsCount(unreadConv);
                } else {
                    listener.receiveUnreadThreadsCount(unreadConv);
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                // A failed call still yields a map built only from local unread counts.
                getLocalConv(unreadConv);
                listener.receiveUnreadThreadsCount(unreadConv);
            }
        }, encodedUserBytes);
    }

    /**
     * Adds local unread counts for the current user's conversations the map has no entry for. It
     * changes the given map in place and never overwrites an existing entry.
     */
    private void getLocalConv(Map<String, Integer> serverUnreadConv) {
        List<String> conv = UserConversationTable.getAllConversationForUser(CtrlReg.get().profileController.getThisUser().userId);
        if (conv != null) {
            for (String c : conv) {
                // A null from get means the key is absent, since the values put in this map are
                // never null.
                if (serverUnreadConv.get(c) == null) {
                    Conversation cnv = Conversation.selectByConversationId(c);
                    if (cnv != null) {
                        int countLocal = cnv.unreadMessagesInLocalDB;
                        // Conversations with zero local unread messages get no entry.
                        if (countLocal > 0)
                            serverUnreadConv.put(c, countLocal);
                    }
                }
            }
        }

    }
}
