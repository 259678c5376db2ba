/*
 * Records which users take part in which conversation, one userId/conversationId row per
 * membership, forming a many-to-many link between users and conversations. create adds a row only
 * when the user has no row for that conversation yet, comparing conversation ids without regard to
 * case. The lookups build on each other: getAllConversationForUser keeps only conversations with
 * at least two members, and the common-conversation methods intersect two users' lists. The
 * single-result form also requires a personal Conversation. getOppositeUser returns the first
 * member who is not the current profile user.
 */
package social.game.socialnetwork.model.user;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.util.validators.ModelValidator;

@Table(name = "UserConversationTable")
public class UserConversationTable extends Model {

    @Column(name = USER_ID) public String userId;
    @Column(name = CONVERSATION_ID) public String conversationId;

    public static final String USER_ID = "userId";
    public static final String CONVERSATION_ID = "conversationId";

    /**
     * Returns null only for a null id; getAllConversationForUser and getCommonUserConversation
     * check for that null.
     */
    public static List<UserConversationTable>  selectByUserId(String userId) {
        if (userId == null){
            return null;
        }
        return new Select().from(UserConversationTable.class).where(USER_ID + " = ?", userId).execute();
    }

    public static List<String>  getAllConversationForUser(String userId) {
        List<UserConversationTable> listUserConversation = selectByUserId(userId);
        if (listUserConversation == null){
            return null;
        }
        List<String> listOfConversation = new ArrayList<>();
        for(UserConversationTable userConvTable : listUserConversation) {
            List<UserConversationTable> userConversationTables = selectByConversationId(userConvTable.conversationId);
            // A conversation with only one stored member is skipped. Because create refuses a
            // second row for the same user and conversation, two rows written through it mean two
            // distinct users.
            if (userConversationTables.size() >= 2 ) {
                listOfConversation.add(userConvTable.conversationId);
            }
        }
        return listOfConversation;
    }

    public static List<UserConversationTable>  selectByConversationId(String conversationId) {
        return new Select().from(UserConversationTable.class).where(CONVERSATION_ID + " = ?", conversationId).execute();
    }

    public static List<String> getAllUserForConversation(String conversationId) {
        List<UserConversationTable> listUserConversation = selectByConversationId(conversationId);
        List<String> listOfUsers = new ArrayList<>();

        for(UserConversationTable userConvTable : listUserConversation) {
            listOfUsers.add(userConvTable.userId);
        }
        return listOfUsers;
    }

    public static User getOppositeUser(String conversationId) {
        User resultUser = null;
        List<String> listOfUsers = getAllUserForConversation(conversationId);
        // More than two members is only logged. The loop still returns the first id, in query
        // order, that differs from the current user's.
        if (listOfUsers.size() > 2){
            Log.e("App_ERROR", "getOppositeUser :: listOfUsers.size() > 2");
        }
        for(String userId : listOfUsers) {
            // Ids are compared without regard to case. The result stays null when every member is
            // the current user, and selectById can also return null if that user is not cached.
            if (!userId.equalsIgnoreCase(CtrlReg.get().profileController.getThisUser().userId)){
                resultUser = User.selectById(userId);
                break;
            }
        }
        return resultUser;
    }

    public static void removeByConvId(String convId) {
        new Delete().from(UserConversationTable.class).where(CONVERSATION_ID + " = ?", convId).execute();
    }

    public static void removeByUserId(String userId) {
        new Delete().from(UserConversationTable.class).where(USER_ID + " = ?", userId).execute();
    }

    /**
     * Example: if the first user is in c1 and c2 and the second is in c2 and c3, only c2 matches.
     * c2 is returned only when its Conversation row exists and is marked personal; otherwise the
     * search continues and null is returned.
     */
    public static String getCommonUserConversation(String userId1, String userId2) {
        String convId = null;
        List<String> userConvIdList1 = getAllConversationForUser(userId1);
        List<String> userConvIdList2 = getAllConversationForUser(userId2);
        if (userConvIdList1 == null || userConvIdList2 == null){
            return convId;
        }
        for (String userConvId1 : userConvIdList1) {
            for (String userConvId2 : userConvIdList2) {
                if (userConvId1.equalsIgnoreCase(userConvId2)){
                    Conversation conversation = Conversation.selectByConversationId(userConvId1);
                    if (conversation != null && conversation.isPersonalConversation){
                        convId = userConvId1;
                        return convId;
                    }
                }
            }
        }
        return convId;
    }

    /**
     * Both ids must be non-null, since a null id yields a null list that these loops iterate
     * directly. Any shared id is added whether or not the conversation is personal.
     */
    public static List<String> getCommonUserConversations(String userId1, String userId2) {
        List<String> commonConv = new ArrayList<>();
        List<String> userConvIdList1 = getAllConversationForUser(userId1);
        List<String> userConvIdList2 = getAllConversationForUser(userId2);
        for (String userConvId1 : userConvIdList1) {
            for (String userConvId2 : userConvIdList2) {
                if (userConvId1.equalsIgnoreCase(userConvId2)){
                    commonConv.add(userConvId1);
                }
            }
        }
        return commonConv;
    }

    /**
     * Null or empty user ids are ignored. The check against the user's existing rows keeps
     * membership unique per user and conversation.
     */
    public static void create(String userId, String conversationId) {
        if (userId == null || userId.equalsIgnoreCase("")){
            return;
        }
        List<UserConversationTable> list = selectByUserId(userId);
        for (UserConversationTable uct : list){
            // record for this user and conversation already exists
            if (uct.conversationId.equalsIgnoreCase(conversationId)){
                return;
            }
        }
        UserConversationTable uct = new UserConversationTable();
        uct.userId = userId;
        uct.conversationId = conversationId;
        uct.saveSafe();
    }

    /**
     * Each participant is added separately, so calling this again for an existing pair adds
     * nothing.
     */
    public static void create(String userId1, String userId2, String conversationId) {
        create(userId1, conversationId);
        create(userId2, conversationId);
    }

    public void saveSafe() {
        // Failed validation only prints a stack trace; the row is still saved.
        if (!ModelValidator.validate(conversationId)){
            App.printStackTrace("UserConversation convId == null || empty");
        }
        if (!ModelValidator.validate(userId)){
            App.printStackTrace("UserConversation userId == null || empty");
        }
        try{
            save();
        }catch (Throwable th){
            App.printException(th);
        }
    }
}
