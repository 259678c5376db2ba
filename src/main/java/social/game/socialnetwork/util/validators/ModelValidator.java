/*
 * Cleans up the local ActiveAndroid database for the signed-in user. Messages stuck mid-send are
 * reset to unsent in one transaction. Then conversation rows and user-conversation links that are
 * orphaned, empty or stale are deleted. Cleanup runs only when the account's own User row exists;
 * the file also has a null-or-empty check for message text.
 */
package social.game.socialnetwork.util.validators;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.model.user.UserConversationTable;

public class ModelValidator {

    /**
     * 2*24*60*60 = 172800, which is two days if both timestamps and TimeUtils.getCurrentTime() are
     * in seconds.
     */
    static private final int TIME_LEAVE_CONV = 2 * 24 * 60 * 60;

    /**
     * True for any non-null, non-empty string; whitespace-only text passes.
     */
    public static boolean validate(String message){
        if (message != null && !message.equalsIgnoreCase("")){
            return true;
        } else {
            return false;
        }
    }

    public static void validateDB() {

        AccountUser thisAccountUser = AccountUser.getCreateAccountUser();
        User thisUser = User.selectById(thisAccountUser.thisUserId);
        if (thisUser != null) {
            messageToDefSTate();
            conversationValidate(thisUser);
        }
    }

    private static void messageToDefSTate() {
        List<Message> listMsgs = new Select().from(Message.class)
                .where("messageInternalFlag = ?", Message.MessageState.IN_PROGRESS).execute();
        // One transaction wraps all saves; if saveSafe throws, endTransaction in finally runs
        // without setTransactionSuccessful and the whole batch rolls back.
        ActiveAndroid.beginTransaction();
        try {
            for (Message msg : listMsgs) {
                msg.messageInternalFlag = Message.MessageState.NOT_SENT;
                msg.saveSafe();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    private static void conversationValidate(User thisUser) {
        //delete
        new Delete().from(Conversation.class).where("conversationId is null").execute();
        // Only conversations linked to this user are checked. A missing conversation has its link
        // dropped. An activeInGame conversation is deleted when it has no last message, or when
        // its last message is older than TIME_LEAVE_CONV. Others are kept.
        List<String> myConversations = UserConversationTable.getAllConversationForUser(thisUser.userId);
        for (String convId : myConversations) {
            Conversation cnv = Conversation.selectByConversationId(convId);
            if (cnv == null) {
                UserConversationTable.removeByConvId(convId);
                continue;
            }
            if ((cnv.activeInGame) && (cnv.lastMessage == null)) {
                Conversation.delete(convId);
                continue;
            }

            if ((cnv.activeInGame) && (cnv.lastMessage != null)
                    && (cnv.lastMessage.timeStamp < TimeUtils.getCurrentTime() - TIME_LEAVE_CONV)) {
                Conversation.delete(convId);
                continue;
            }

        }
    }

}
