/*
 * Stores chat messages as ActiveAndroid rows in the "BaseMessage" table and converts them to and
 * from the protobuf MessageDto. Outgoing messages come from the createMessage factories, which
 * stamp a temporary id from a counter kept in SharedPreferences. createMessageDto serializes them,
 * with the free-form fields travelling as a JSON string built by getMessageContent. Incoming DTOs
 * go through createMessageFromMessageDto, which reuses any stored row with the same id, links the
 * conversation and its participants, and may make the message the conversation's last message. It
 * then hands the JSON to parseMessageContent. The callback variant reports through OnMessageReady
 * once its three parts have finished.
 */
package social.game.socialnetwork.model.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.model.user.UserConversationTable;
import social.game.socialnetwork.proto_model.AllProtosRefList.MessageDto;
import social.game.socialnetwork.proto_model.AllProtosRefList.MessageImageDto;
import social.game.socialnetwork.util.validators.JsonValidator;

@Table(name = "BaseMessage")
public class Message extends Model {

    /**
     * Preference file and key under which saveCounter stores the static temporary-id counter and
     * getCounter reads it back.
     */
    public static final String MESSAGE_PREFS = "MESSAGE_PREFS";
    public static final String COUNTER_ID = "counter_id";

    /**
     * Column names for the table; selectByMessageId and deleteMessagesWithConversationId build
     * their WHERE clauses from these, so changing a value changes both the schema and those
     * queries.
     */
    public static final String MESSAGE_ID = "messageId";
    public static final String CONVERSATION_ID = "conversationId";
    public static final String TO_USER_ID = "toUserId";
    public static final String USER_ID = "userId";
    public static final String MESSAGE_CONTENT_TYPE = "messageContentType";
    public static final String MESSAGE_TYPE = "messageType";
    public static final String MESSAGE_INTERNAL_FLAG = "messageInternalFlag";
    public static final String IS_IDOL_MESSAGE = "isIdolMessage";
    public static final String IS_QUESTION_DETAILED_VIEW = "isQuestionDetailedView";
    public static final String IS_LEFT_FROM_GAME = "isLeftFromGame";
    public static final String IS_IN_PERSONAL_CHAT = "isInPersonalChat";
    public static final String EFFECT_ALPHA = "effectAlpha";
    public static final String EFFECT_SIZE = "effectSize";
    public static final String EFFECT_POS_X = "effectPosX";
    public static final String EFFECT_POS_Y = "effectPosY";
    public static final String ANSWEIR_LIKED = "answeirLiked";
    public static final String ANSWEIR_ORDER = "answeirOrder";
    public static final String ANSWEIR_QUESTION = "answeirQuestion";
    public static final String EFFECT_ID = "effectId";
    public static final String TIME_STAMP = "timeStamp";
    public static final String PRESENT_ID = "presentId";
    public static final String PHOTO_URL = "photoUrl";
    public static final String THUMB_URL = "thumbUrl";
    public static final String PHOTO_LOCALPATH = "photoLocalPath";
    public static final String THUMB_LOCALPATH = "thumbLocalPath";
    public static final String TEXT = "text";
    public static final String MESSAGE_TEXT = "message";

    /**
     * Keys inside the JSON string carried as the DTO's message content; getMessageContent writes
     * them and parseMessageContent reads them, so both sides must stay equal. Several differ from
     * the column names, e.g. the gift id ends up in the presentId column.
     */
    static final String JSON_TEXT = "text";
    static final String JSON_IS_IDOL_MSG = "isIdolMessage";
    static final String JSON_IS_LEFT_FROM_GAME = "isLeftFromGame";
    static final String JSON_GIFT_ID = "giftId";
    static final String JSON_EFFECT_ID = "effectId";
    static final String JSON_EFFECT_ALPHA = "effectAlpha";
    static final String JSON_EFFECT_SIZE = "effectSize";
    static final String JSON_EFFECT_POS_X = "effectPosX";
    static final String JSON_EFFECT_POS_Y = "effectPosY";
    static final String JSON_IS_GAME_ANS_LIKED = "isGameAnswerLiked";
    static final String JSON_ANSWER_ORDER = "answerOrder";
    static final String JSON_ANSWEIR_QUESTION = "gameIdolQuestion";
    static final String JSON_QUESTION_COUNT = "questionCount";

    /**
     * Unique with REPLACE on conflict, so saving a row whose messageId already exists replaces the
     * stored row instead of failing; this is why the DTO import paths look up the existing row
     * first.
     */
    @Column(name = MESSAGE_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String messageId;

    /**
     * Sender and receiver are stored as references to User rows; createMessageDto reads
     * userId.userId, so a message without a sender cannot be serialized.
     */
    @Column(name = USER_ID, onDelete = Column.ForeignKeyAction.NO_ACTION) public User userId;
    @Column(name = TO_USER_ID, onDelete = Column.ForeignKeyAction.NO_ACTION) public User toUserId;
    @Column(name = CONVERSATION_ID)
    public String conversationId;


    @Column(name = MESSAGE_CONTENT_TYPE)
    public MessageContentType messageContentType;

    @Column(name = MESSAGE_TYPE)
    public MessageType messageType;

    @Column(name = MESSAGE_INTERNAL_FLAG)
    public MessageState messageInternalFlag;

    @Column(name = IS_IDOL_MESSAGE)
    public boolean isIdolMessage = false;


    @Column(name = IS_QUESTION_DETAILED_VIEW)
    public boolean isQuestionDetailedView = false;

    @Column(name = IS_LEFT_FROM_GAME)
    public boolean isLeftFromGame = false;

    /**
     * Sent as isInPersonal in the DTO and copied back from it when a message is received.
     */
    @Column(name = IS_IN_PERSONAL_CHAT)
    public boolean isInPersonalChat;

    /**
     * Effect placement values; getMessageContent writes them only when effectId is non-empty.
     */
    @Column(name = EFFECT_ALPHA)
    public int effectAlpha;

    @Column(name = EFFECT_SIZE)
    public double effectSize;

    @Column(name = EFFECT_POS_X)
    public double effectPosX;

    @Column(name = EFFECT_POS_Y)
    public double effectPosY;

    @Column(name = ANSWEIR_LIKED)
    public boolean likedAnsweir = false;

    @Column(name = ANSWEIR_ORDER)
    public int answerOrder;

    @Column(name = ANSWEIR_QUESTION)
    public String answerQuestion;

    @Column(name = MESSAGE_TEXT) public String message;
    @Column(name = EFFECT_ID) public String effectId;
    /**
     * Creation time; it decides which message becomes a conversation's last message, and for
     * incoming messages it is shifted by TimeUtils.getTimeDiff().
     */
    @Column(name = TIME_STAMP) public int timeStamp = 0;
    @Column(name = PRESENT_ID) public String presentId;

    /**
     * Full-size and preview URLs, sent as image entries for Image and Effect messages, with the
     * preview flag telling them apart.
     */
    @Column(name = PHOTO_URL)
    public String bigImageUrl;

    @Column(name = THUMB_URL)
    public String smallImageUrl;

    /**
     * The local paths are not part of the DTO; they are only kept in the database row.
     */
    @Column(name = PHOTO_LOCALPATH)
    public String bigImageLocalPath;

    @Column(name = THUMB_LOCALPATH)
    public String smallImageLocalPath;

    /**
     * Overload for messages without a receiver; it passes null as toUser, and createMessageDto
     * then sends an empty receiver id.
     */
    public static Message createMessage(MessageContentType messageContentType,
                                           MessageType messageType, User fromUser,
                                           int _timeStamp, boolean isInPersonalChat) {
        return createMessage(messageContentType, messageType, fromUser, null, _timeStamp, isInPersonalChat);
    }

    /**
     * Builds a Time-typed pseudo message whose text is the date from TimeUtils.getDate, or "no
     * date" if that returns null. It always uses the fixed id "time" and is not saved here. Saving
     * two such messages would collide on the unique messageId column, and the second would replace
     * the first.
     */
    public static Message createTimeMessage(int _timeStamp){
        Message timeMessage = new Message();
        timeMessage.messageInternalFlag = MessageState.DEFAULT;
        timeMessage.messageContentType = MessageContentType.Time;
        timeMessage.timeStamp = _timeStamp;
        timeMessage.message = TimeUtils.getDate(_timeStamp);
        timeMessage.messageId = "time";
        if (timeMessage.message == null)
            timeMessage.message = "no date";
        return timeMessage;
    }

    /**
     * Last temporary id number handed out, loaded from preferences when the class is initialized;
     * getCounter returns -1 when nothing is stored, so the first id on a fresh install is
     * "not_set_0".
     */
    private static long counter = getCounter();

    /**
     * Creates an unsaved outgoing message in DEFAULT state with a temporary id and the
     * conversation id "not_set"; the caller fills in content fields and saves.
     */
    public static Message createMessage(MessageContentType messageContentType,
                                         MessageType messageType, User fromUser,
                                         User toUser,
                                         int _timeStamp, boolean isInPersonalChat) {

        Message newMessage = new Message();

        // The pre-increment gives each call a new number: with a stored counter of 41 this message
        // gets "not_set_42", and 42 is written back.
        newMessage.messageId = "not_set_" + (++counter);
        // Persisting after every increment lets the sequence continue after a restart instead of
        // repeating ids that must be unique in the table.
        saveCounter();
        newMessage.conversationId = "not_set";
        newMessage.messageInternalFlag = MessageState.DEFAULT;
        newMessage.messageContentType = messageContentType;
        newMessage.userId = fromUser;
        newMessage.toUserId = toUser;
        newMessage.messageType = messageType;
        newMessage.timeStamp = _timeStamp;
        newMessage.isInPersonalChat = isInPersonalChat;
        return newMessage;
    }

    /**
     * Returns the single matching row, or null when there is none; both DTO import paths use that
     * null to decide whether to create a new Message.
     */
    public static Message selectByMessageId(String messageId){
        return new Select().from(Message.class).where(MESSAGE_ID +" = ?", messageId).executeSingle();
    }

    /**
     * The JSON content is built twice, once for the log and once for the DTO. The sender id is
     * read from userId, so userId must be set before calling.
     */
    public MessageDto createMessageDto(){

        Log.d("SS", "JSON :: " + getMessageContent().toString());
        MessageDto.Builder builder = MessageDto.newBuilder()
                .setConversationId(conversationId)
                .setMessageContent(getMessageContent().toString())
                .setMessageId(JsonValidator.validateString(messageId))
                .setSenderId(userId.userId)
                .setCreated(timeStamp)
                .setIsInPersonal(isInPersonalChat)
                .setMessageContentType(messageContentType.getValue())
                .setMessageType(messageType.getValue());

        // Image entries are added preview first, then full size, each only when its URL is
        // non-empty; parseMessageContent accepts either order when two entries arrive.
        if (messageContentType == MessageContentType.Image || messageContentType == MessageContentType.Effect) {

            if (smallImageUrl != null && smallImageUrl.length() > 0) {
                MessageImageDto msgImageDto1 = MessageImageDto.newBuilder()
                        .setUrl(smallImageUrl)
                        .setIsPreview(true)
                        .build();
                builder.addImages(msgImageDto1);
            }
            if (bigImageUrl != null && bigImageUrl.length() > 0) {
                MessageImageDto msgImageDto2 = MessageImageDto.newBuilder()
                        .setUrl(bigImageUrl)
                        .setIsPreview(false)
                        .build();
                builder.addImages(msgImageDto2);
            }
        }
        // With no receiver the DTO carries an empty receiver id rather than leaving the field
        // unset.
        if (toUserId != null)
            builder.setReceiverId(JsonValidator.validateString(toUserId.userId));
        else
            builder.setReceiverId("");

        return builder.build();
    }


    /**
     * Removes every message row of the conversation in one SQL DELETE.
     */
    public static void deleteMessagesWithConversationId(String convId){
        new Delete().from(Message.class).where(CONVERSATION_ID + " = ?", convId).execute();
    }

    /**
     * Synchronous import: reuses the stored row with the same id or creates one, always overwrites
     * its time stamp, and links sender, current user and receiver to the conversation before
     * parsing the content. Sender and receiver are looked up locally only, so either stays null
     * when that user is not stored yet.
     */
    public static Message createMessageFromMessageDto(MessageDto messageDto){

        Message message = selectByMessageId(messageDto.getMessageId());
        if (message == null)
        {
            message = new Message();
            message.messageId = messageDto.getMessageId();
        }
        // The server creation time is cast to int and shifted by TimeUtils.getTimeDiff(); e.g. a
        // created value of 1000 with a diff of -5 stores 995.
        message.timeStamp = (int)messageDto.getCreated() + TimeUtils.getTimeDiff();
        message.conversationId = messageDto.getConversationId();
        message.isInPersonalChat = messageDto.getIsInPersonal();
        Conversation cnv = Conversation.selectByConversationId(message.conversationId);
        if (cnv == null) {
            cnv = new Conversation();
            cnv.conversationId = message.conversationId;
        }

        // Three link rows per message, one each for sender, current user and receiver, keyed by
        // the conversation id.
        UserConversationTable.create(messageDto.getSenderId(), cnv.conversationId);
        UserConversationTable.create(CtrlReg.get().profileController.getThisUser().userId, cnv.conversationId);
        UserConversationTable.create(messageDto.getReceiverId(), cnv.conversationId);
        // Saved before parsing so the conversation can reference it as lastMessage;
        // parseMessageContent saves it again with the full content.
        message.saveSafe();
        // With <=, a message whose time stamp equals the current last message's still replaces it,
        // so the later-processed message wins.
        if (cnv.lastMessage == null || cnv.lastMessage.timeStamp <= message.timeStamp) {
            cnv.lastMessage = message;
            cnv.saveSafe();
        }

        message.userId = User.selectById(messageDto.getSenderId());
        message.toUserId = User.selectById(messageDto.getReceiverId());

        // Fills in the content fields, state, types and image URLs, then saves; the user
        // references set just above are written with that save.
        parseMessageContent(messageDto, message);

        return message;
    }

    /**
     * Asynchronous import. Unlike the synchronous variant, it keeps the stored time stamp of an
     * existing message and marks the listener as an update. The listener is used without a null
     * check in that case, so it must be non-null there. Each of the three parts (sender, receiver,
     * content) calls partExecuted once, so done fires after whichever finishes last, possibly
     * inside a network callback.
     */
    public static void createMessageFromMessageDto(MessageDto messageDto, final OnMessageReady onMessageReadyListener){

        Message message = selectByMessageId(messageDto.getMessageId());
        if (message == null)
        {
            message = new Message();
            message.messageId = messageDto.getMessageId();
            message.timeStamp = (int) messageDto.getCreated() + TimeUtils.getTimeDiff();
        }else
            onMessageReadyListener.isUpdate = true;
        message.conversationId = messageDto.getConversationId();
        message.isInPersonalChat = messageDto.getIsInPersonal();
        Conversation cnv = Conversation.selectByConversationId(message.conversationId);
        if (cnv == null) {
            cnv = new Conversation();
            cnv.conversationId = message.conversationId;
        }

        UserConversationTable.create(messageDto.getSenderId(), cnv.conversationId);
        UserConversationTable.create(CtrlReg.get().profileController.getThisUser().userId, cnv.conversationId);
        UserConversationTable.create(messageDto.getReceiverId(), cnv.conversationId);
        message.saveSafe();
        if (cnv.lastMessage == null || cnv.lastMessage.timeStamp <= message.timeStamp){
            cnv.lastMessage = message;
            cnv.saveSafe();
        }

        // Final reference for the anonymous callbacks; it is the same object as message, so the
        // fields filled by parseMessageContent are present when a callback fires.
        final Message msgCopy = message;

        message.userId = User.selectById(messageDto.getSenderId());
        // A null sender means the user row is not stored yet; on completion the callback reloads
        // it by id and saves again. On error the part still counts as finished and userId stays
        // null.
        if (message.userId == null) {
            Log.d("SS", " message.userId == null. Executing getUserById for USER_ID");

            CtrlReg.get().profileController.getUserById(messageDto.getSenderId(), new BaseController.OnCompletionListener() {
                @Override
                public void onComplete(String userId) {
                    msgCopy.userId = User.selectById(userId);
                    msgCopy.saveSafe();
                    if (onMessageReadyListener != null)
                        onMessageReadyListener.partExecuted(msgCopy);
                }

                @Override
                public void onError(String reason) {
                    if (onMessageReadyListener != null)
                        onMessageReadyListener.partExecuted(msgCopy);
                }
            });
        } else if (onMessageReadyListener != null)
            onMessageReadyListener.partExecuted(msgCopy);

        message.toUserId = User.selectById(messageDto.getReceiverId());
        // An empty or null receiver id is not fetched; such messages count the receiver part as
        // finished right away.
        if (message.toUserId == null && messageDto.getReceiverId()!= null
                && messageDto.getReceiverId().length() > 0) {
            Log.d("SS", " message.toUserId == null. Executing getUserById for TO_USER_ID"
                    + messageDto.getReceiverId());
            CtrlReg.get().profileController.getUserById(messageDto.getReceiverId(), new BaseController.OnCompletionListener() {
                @Override
                public void onComplete(String userId) {
                    msgCopy.toUserId = User.selectById(userId);
                    msgCopy.saveSafe();
                    if (onMessageReadyListener != null)
                        onMessageReadyListener.partExecuted(msgCopy);
                }

                @Override
                public void onError(String reason) {
                    if (onMessageReadyListener != null)
                        onMessageReadyListener.partExecuted(msgCopy);
                }
            });
        } else if (onMessageReadyListener != null)
                onMessageReadyListener.partExecuted(msgCopy);

        // Content parsing runs on the calling thread; the call after it reports the third part.
        parseMessageContent(messageDto, message);

        if (onMessageReadyListener != null)
                onMessageReadyListener.partExecuted(msgCopy);
    }


    /**
     * Always resets the state to DEFAULT. If the JSON content cannot be parsed, the exception is
     * logged and the content fields keep their previous values, while types and image URLs are
     * still applied and the row is saved.
     */
    private static void parseMessageContent(MessageDto messageDto, Message message) {
        message.messageInternalFlag = MessageState.DEFAULT;
        try {
            JSONObject jsonObject = new JSONObject(messageDto.getMessageContent());
            message.message = JsonValidator.parseString(jsonObject, JSON_TEXT);
            message.effectId = JsonValidator.parseString(jsonObject, JSON_EFFECT_ID);
            message.effectAlpha = JsonValidator.parseInteger(jsonObject, JSON_EFFECT_ALPHA);
            message.effectPosX = JsonValidator.parseDouble(jsonObject, JSON_EFFECT_POS_X);
            message.effectPosY = JsonValidator.parseDouble(jsonObject, JSON_EFFECT_POS_Y);
            message.effectSize = JsonValidator.parseDouble(jsonObject, JSON_EFFECT_SIZE);
            message.presentId = JsonValidator.parseString(jsonObject, JSON_GIFT_ID);
            message.isIdolMessage = JsonValidator.parseBoolean(jsonObject, JSON_IS_IDOL_MSG);
            message.isLeftFromGame = JsonValidator.parseBoolean(jsonObject, JSON_IS_LEFT_FROM_GAME);
            message.likedAnsweir = JsonValidator.parseBoolean(jsonObject, JSON_IS_GAME_ANS_LIKED);
            message.answerOrder = JsonValidator.parseInteger(jsonObject, JSON_ANSWER_ORDER);
            message.answerQuestion = JsonValidator.parseString(jsonObject, JSON_ANSWEIR_QUESTION);
        } catch (JSONException e) {
            App.printException(e);
        }

        // Unknown numeric codes fall back to Text and Default; see the getProperType methods.
        message.messageContentType = MessageContentType.getProperType(messageDto.getMessageContentType());
        message.messageType = MessageType.getProperType(messageDto.getMessageType());

        if (message.messageContentType == MessageContentType.Image
                || message.messageContentType == MessageContentType.Effect){

            List<MessageImageDto> list = messageDto.getImagesList();
            // A single image serves as both preview and full size. With two, the first entry's
            // preview flag decides which URL is which. Any other count leaves both URLs unchanged.
            if (list.size() == 1){
                message.smallImageUrl = list.get(0).getUrl();
                message.bigImageUrl = list.get(0).getUrl();
            }else if (list.size() == 2){
                if (list.get(0).getIsPreview()){
                    message.smallImageUrl = list.get(0).getUrl();
                    message.bigImageUrl = list.get(1).getUrl();
                } else {
                    message.bigImageUrl = list.get(0).getUrl();
                    message.smallImageUrl = list.get(1).getUrl();
                }
            }
        }
        message.saveSafe();
    }

    /**
     * Adds each group of keys only when it applies: the text when non-empty, effect fields when
     * effectId is set, the gift id when set, answer fields for Answeir messages, and the
     * left-from-game flag for Service content. isIdolMessage is always written. Returns null if a
     * put throws.
     */
    private JSONObject getMessageContent(){
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();

            if (message != null && message.length() != 0) {
                jsonObject.put(JSON_TEXT, message);
            }

            jsonObject.put(JSON_IS_IDOL_MSG, isIdolMessage);
            if (effectId != null && effectId.length() != 0){
                jsonObject.put(JSON_EFFECT_ID, effectId);
                jsonObject.put(JSON_EFFECT_ALPHA, effectAlpha);
                jsonObject.put(JSON_EFFECT_POS_X, effectPosX);
                jsonObject.put(JSON_EFFECT_POS_Y, effectPosY);
                jsonObject.put(JSON_EFFECT_SIZE, effectSize);
            }

            if (presentId != null && presentId.length() != 0){
                jsonObject.put(JSON_GIFT_ID, presentId);
            }

            if (messageType == MessageType.Answeir) {
                jsonObject.put(JSON_IS_GAME_ANS_LIKED, likedAnsweir);
                jsonObject.put(JSON_ANSWER_ORDER, answerOrder);
                jsonObject.put(JSON_ANSWEIR_QUESTION, answerQuestion);
            }

            if (messageContentType == MessageContentType.Service){
                jsonObject.put(JSON_IS_LEFT_FROM_GAME, isLeftFromGame);
            }

        }catch (JSONException e){
            App.printException(e);
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Writes the current static counter; apply() returns before the change reaches disk.
     */
    public static void saveCounter() {
        SharedPreferences settings = App.getContext().getSharedPreferences
                (MESSAGE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(COUNTER_ID, counter);
        editor.apply();
    }

    /**
     * Returns -1 when no counter has been stored.
     */
    public static long getCounter() {
        SharedPreferences settings = App.getContext().getSharedPreferences(MESSAGE_PREFS, Context.MODE_PRIVATE);
        return settings.getLong(COUNTER_ID, -1l);
    }

    /**
     * Putting null removes the key, so getCounter returns -1 afterwards; commit() blocks until the
     * change is stored. The in-memory counter is not reset here.
     */
    public static void clearCounter() {
        SharedPreferences settings = App.getContext().getSharedPreferences(MESSAGE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(COUNTER_ID, null);
        editor.commit();
    }


    /**
     * Wraps save() so that any Throwable is logged instead of propagated; callers get no signal
     * when the row was not written.
     */
    public void saveSafe(){
        try{
            save();
        }catch (Throwable th) {
            App.printException(th);
        }
    }


    /**
     * Local sending state; parseMessageContent sets every received message to DEFAULT.
     */
    public enum MessageState {
        DEFAULT,
        IN_PROGRESS,
        NOT_SENT
    }

    public enum MessageType
    {
        Default(1), Personal(2), Service(3),
        Answeir(4), IdolQuestion(5);

        private int value;

        private MessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the codes; an unmatched value such as 9 returns Default.
         */
        public static MessageType getProperType(int val){
            for (MessageType type :
                    MessageType.values()) {
                if (val == type.getValue()){
                    return type;
                }
            }
            return Default;
        }
    }

    public enum MessageContentType
    {
        /**
         * Codes 1 to 6 travel in the DTO; Time with code 1000 is what createTimeMessage uses.
         */
        Text(1), Image(2), Present(3), Effect(4), Service(5), ServiceChatOnGameFinished(6), Time(1000);

        private int value;

        MessageContentType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown codes fall back to Text, e.g. 7 gives Text, while 1000 maps to Time.
         */
        public static MessageContentType getProperType(int val){
            for (MessageContentType type :
                    MessageContentType.values()) {
                if (val == type.getValue()){
                    return type;
                }
            }
            return Text;
        }
    }

    /**
     * Counts finished parts of the asynchronous import and calls done when the count reaches
     * three. The count is never reset, so each instance serves a single import.
     */
    public abstract static class OnMessageReady {
        private static final int EXECUTION_PARTS_AMOUNT = 3;
        private int count = 0;
        public boolean isUpdate = false;

        /**
         * Each call adds one; done runs only on the call that makes the count exactly three.
         */
        public void partExecuted(Message message) {
            count++;
            if (count == EXECUTION_PARTS_AMOUNT)
                done(message);
        }

        protected abstract void done(Message message);
    }

}
