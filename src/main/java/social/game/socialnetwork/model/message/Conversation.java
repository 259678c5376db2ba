/*
 * Stores chat conversations as ActiveAndroid rows keyed by a unique conversation id, each pointing
 * at its latest Message and carrying unread counters and game flags. Rows are built either locally
 * by create, which also links the current user, or from a server DTO, which links every
 * participant through UserConversationTable and keeps the newer last message. delete removes a
 * conversation's links, messages, row and notification, then notifies the tab and chat
 * controllers. conversationComparator orders lists for display, putting the newest activity first.
 */
package social.game.socialnetwork.model.message;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Comparator;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.helpers.NotificationFactory;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.model.user.UserConversationTable;
import social.game.socialnetwork.proto_model.AllProtosRefList;
import social.game.socialnetwork.util.validators.ModelValidator;

@Table(name = "Conversation")
public class Conversation extends Model {

    public static final String LAST_MESSAGE = "lastMessage", CONVERSATION_ID = "conversationId",
            GAME_ID = "gameId", IS_PERSONAL_CONV = "isPersonalConversation",
            ACTIVE_IN_GAME = "activeInGame", UNREAD_MESSAGES_LOCAL_DB = "unreadMessagesInLocalDB", UNREAD_MESSAGES_SERVER = "unreadMessagesOnServer";
    /**
     * Under CASCADE, deleting the referenced Message row also deletes this conversation row.
     */
    @Column(name = LAST_MESSAGE, onDelete = Column.ForeignKeyAction.CASCADE)
    public Message lastMessage;

    /**
     * REPLACE on conflict lets a save with an existing id overwrite the row; the factory methods
     * look the row up first so existing counters and game fields are kept.
     */
    @Column(name = CONVERSATION_ID, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String conversationId;

    @Column(name = GAME_ID)
    public String gameId = null;
    
    @Column(name = ACTIVE_IN_GAME)
    public boolean activeInGame = false;

    @Column(name = IS_PERSONAL_CONV)
    public boolean isPersonalConversation = true;

    @Column(name = UNREAD_MESSAGES_LOCAL_DB)
    public int unreadMessagesInLocalDB = 0;

    @Column(name = UNREAD_MESSAGES_SERVER)
    public int unreadMessagesOnServer = 0;


    public Conversation() {
        super();
    }

    /**
     * Counts local and server unread messages together; for example, 0 local and 2 on the server
     * means the conversation is not read.
     */
    public boolean isRead() {
        return unreadMessagesInLocalDB + unreadMessagesOnServer == 0;
    }

    // select conversation by id
    public static Conversation selectByConversationId(String conversationId) {
        // A null id returns null without running a query.
        if (conversationId == null) {
            return null;
        }
        return new Select().from(Conversation.class).where(CONVERSATION_ID + " = ?", conversationId).executeSingle();
    }

    /**
     * Returns an existing row unchanged and ignores isPersonalConv in that case. Only a new row
     * gets the current user, whose id is read from the profile controller, linked through
     * UserConversationTable.
     */
    public static Conversation create(String conversationId, boolean isPersonalConv) {
        Conversation conv = selectByConversationId(conversationId);
        if (conv == null) {
            Conversation thisConversation = new Conversation();
            thisConversation.conversationId = conversationId;
            thisConversation.isPersonalConversation = isPersonalConv;
            thisConversation.lastMessage = null;
            thisConversation.saveSafe();
            conv = thisConversation;
            UserConversationTable.create(CtrlReg.get().profileController.getThisUser().userId, conversationId);
        }
        return conv;
    }

    public static Conversation createConversationFromConversationDto(AllProtosRefList.ConversationDto dto) {
        Conversation conv = selectByConversationId(dto.getConversationId());
        if (conv == null) {
            conv = new Conversation();
            conv.conversationId = dto.getConversationId();                  //Set ConversationId
        }
        // The personal flag always comes from the DTO, even for existing rows.
        conv.isPersonalConversation = dto.getIsPersonal();

        // ---- create users and the add connection --------------
        Log.d("SS", "SIXE OF LIST PARTISIPANTS :: "+dto.getParticipantsList().size());
        // Each participant is upserted as a User and linked to this conversation.
        for (AllProtosRefList.GameUserDto chatUsetDto : dto.getParticipantsList()) {
            User user = User.createUserFromGameUserDto(chatUsetDto);
            UserConversationTable.create(user.userId, conv.conversationId);
        }


        // ----- the last message --------------------------------
        AllProtosRefList.MessageDto lastMessage = dto.getLastMessage();
        // An empty sender id marks a DTO that has no last message, and the stored one is then
        // cleared.
        if (!dto.getLastMessage().getSenderId().equalsIgnoreCase("")) { //Here we check that the last message is not empty.
            Message messageRef = Message.createMessageFromMessageDto(lastMessage); //OBS We already create the entity here too!!!
            // Keeps the newer message: with a stored timestamp of 100, an incoming 100 or 120
            // replaces it, while an incoming 90 keeps the stored one. The incoming Message is
            // created either way.
            if (conv.lastMessage == null || conv.lastMessage.timeStamp <= messageRef.timeStamp) {
                conv.lastMessage = messageRef;
            }
        } else {
            conv.lastMessage = null;
        }

        // ------ save | create ------------
        conv.saveSafe();          //here we save new conversation oder create a new conversation in DB (working also with OnConflict).
        return conv;
    }



    /**
     * Does nothing when no row exists. Local links and messages are removed first, then the row,
     * then the notification; the tab controller marks the conversation read and the chat
     * controller is asked to leave it, with both callbacks ignoring the result.
     */
    public static void delete(String conversationId){
        Conversation toBeDeleted    = Conversation.selectByConversationId(conversationId);
        if(toBeDeleted!=null){
            UserConversationTable.removeByConvId(conversationId);
            Message.deleteMessagesWithConversationId(conversationId);
            toBeDeleted.delete();
            NotificationFactory.cancelNotification(conversationId);
            CtrlReg.get().tabController.readConversation(conversationId);
            CtrlReg.get().chatController.leaveConversation(conversationId, new BaseController.OnCompletionListener() {
                @Override
                public void onComplete(String jsonContent) {
                }

                @Override
                public void onError(String jsonContent) {
                }
            });
        }

    }

    /**
     * Conversations without a last message sort first; otherwise newer timestamps come first, e.g.
     * 200 before 100, and equal timestamps compare as 0.
     */
    public static Comparator<Conversation> conversationComparator = new Comparator<Conversation>() {
        public int compare(Conversation c1, Conversation c2) {
            if (c1.lastMessage == null && c2.lastMessage == null)
                return 0;
            if (c1.lastMessage == null)
                return -1;
            if (c2.lastMessage == null)
                return 1;

            return (c1.lastMessage.timeStamp > c2.lastMessage.timeStamp) ? -1 : ((c1.lastMessage.timeStamp < c2.lastMessage.timeStamp) ? 1 : 0); // sorted by latest date first
        }
    };


    /**
     * When ModelValidator rejects the id, it is only reported with a stack trace; the save still
     * runs, and any Throwable from it is passed to App.printException.
     */
    public void saveSafe() {
        if(!ModelValidator.validate(conversationId)){
            App.printStackTrace("Conversation ID == null || empty");
        }
        try {
            this.save();
        } catch (Throwable exc) {
            App.printException(exc);
        }
    }


}
