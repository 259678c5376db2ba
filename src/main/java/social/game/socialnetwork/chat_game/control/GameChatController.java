package social.game.socialnetwork.chat_game.control;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.helpers.TimeUtils;
import social.game.socialnetwork.chat_personal.control.BaseChatController;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.model.message.Message;
import social.game.socialnetwork.model.settings.GameQuestion;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.model.user.UserConversationTable;

/**
 * State of the running game and its chat. GameCreationController fills it when the server starts a
 * game (createGame) and feeds it the game events; the game screens read it and end it with
 * releaseGame. The game id is the id of the game conversation.
 */
public class GameChatController extends BaseChatController {

    /**
     * Every player of the game, the idol included. Game events change it on the connection's
     * thread while screens read it.
     */
    private final List<User> users = new CopyOnWriteArrayList<User>();
    private User idol;
    private String gameConversationId;
    private int questionAmount;
    /**
     * Set for a fan when the idol has chosen the favourite; OnGameOver reads it.
     */
    private String favoriteId;
    private Map<String, Integer> mapLikes;

    /**
     * Sending results of the game's service messages are not shown anywhere.
     */
    private static final OnMessageSendListener NO_RESULT = new OnMessageSendListener() {
        @Override
        public void onMessageSent(Status status, Message message, String localId) {
            Log.d(TAG, "service message " + localId + " : " + status);
        }
    };

    public GameChatController(Context appContext) {
        super(appContext);
    }

    /**
     * Starts a new game: the previous game's favourite and likes are dropped, and the account's
     * game counter goes up.
     */
    public void createGame(List<User> allUsers, String idolUserId, String conversationId, int questionAmount, int time) {
        users.clear();
        users.addAll(allUsers);
        idol = User.selectById(idolUserId);
        gameConversationId = conversationId;
        this.questionAmount = questionAmount;
        favoriteId = null;
        mapLikes = null;
        AccountUser.getCreateAccountUser().increaseGameCounter();
        Log.d(TAG, "createGame " + conversationId + " users : " + allUsers.size() + " questions : " + questionAmount + " time : " + time);
    }

    /**
     * Null when no game is running.
     */
    @Override
    public Conversation getConversation() {
        return Conversation.selectByConversationId(gameConversationId);
    }

    public User getIdol() {
        return idol;
    }

    public boolean isIdol(User user) {
        return user != null && idol != null && idol.userId.equalsIgnoreCase(user.userId);
    }

    public boolean isIdolThisUser() {
        return isIdol(CtrlReg.get().profileController.getThisUser());
    }

    /**
     * A copy of all players, the idol included.
     */
    public List<User> getUsers() {
        return new ArrayList<User>(users);
    }

    /**
     * A copy of all players except this user: the fans for the idol, the idol and the other fans
     * for a fan.
     */
    public List<User> getOtherUsers() {
        String thisUserId = CtrlReg.get().profileController.getThisUser().userId;
        List<User> others = new ArrayList<User>();
        for (User u : users) {
            if (!u.userId.equalsIgnoreCase(thisUserId)) {
                others.add(u);
            }
        }
        return others;
    }

    public int getQuestionAmount() {
        return questionAmount;
    }

    public String getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(String favoriteId) {
        this.favoriteId = favoriteId;
    }

    /**
     * Fan id to the number of likes the idol gave that fan's answers.
     */
    public void setLikeMap(Map<String, Integer> likeMap) {
        this.mapLikes = likeMap;
    }

    public Map<String, Integer> getMapLikes() {
        return mapLikes;
    }

    public void userLeftGame(String userId) {
        for (User u : users) {
            if (u.userId.equalsIgnoreCase(userId)) {
                users.remove(u);
            }
        }
    }

    /**
     * The idol likes an answer, or takes the like back. The server counts it for the favourite
     * choice, and the updated answer goes to the players so that its author sees the like.
     */
    public void likeAnsweir(final Message msg) {
        msg.likedAnsweir = !msg.likedAnsweir;
        msg.saveSafe();
        CtrlReg.get().gameCreationController.likeGameQuestionAnsweir(msg.conversationId, msg.userId.userId,
                msg.likedAnsweir, msg.answerOrder, new OnCompletionListener() {
                    @Override
                    public void onComplete(String str) {
                        updateMessage(msg, null);
                    }

                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "likeAnsweir error " + msg.messageId);
                        msg.likedAnsweir = !msg.likedAnsweir;
                        msg.saveSafe();
                    }
                });
    }

    /**
     * Sends the "has left the game" line for user into the game chat and returns it.
     */
    public Message sendUserLeftGame(User user) {
        Message msg = Message.createMessage(Message.MessageContentType.Service,
                Message.MessageType.Service, user, TimeUtils.getCurrentTime(), false);
        sharedMessageConstrucing(msg);
        msg.isLeftFromGame = true;
        msg.saveSafe();
        sendMessage(msg, NO_RESULT);
        return msg;
    }

    /**
     * Sends the line that opens the private chat between the idol and the chosen fan.
     */
    public Message sendPrivateChatBeginMessage(User idol, User selectedFan) {
        Message msg = Message.createMessage(Message.MessageContentType.ServiceChatOnGameFinished,
                Message.MessageType.Service, idol, selectedFan, TimeUtils.getCurrentTime(), false);
        sharedMessageConstrucing(msg);
        msg.saveSafe();
        sendMessage(msg, NO_RESULT);
        return msg;
    }

    /**
     * Ends the game locally: the conversation is no longer in a game, the game's questions are
     * deleted and the state is cleared.
     */
    public void releaseGame() {
        Conversation conv = getConversation();
        if (conv != null) {
            conv.activeInGame = false;
            conv.saveSafe();
        }
        GameQuestion.clearGameQuestions();
        users.clear();
        idol = null;
        gameConversationId = null;
        questionAmount = 0;
        favoriteId = null;
        mapLikes = null;
    }

    /**
     * Ends the game and keeps its conversation as the personal chat of the idol and the chosen fan.
     */
    public void releaseGame(String idolUserId, String selectedUserId) {
        Conversation conv = getConversation();
        if (conv != null) {
            conv.isPersonalConversation = true;
            conv.saveSafe();
            UserConversationTable.removeByConvId(conv.conversationId);
            UserConversationTable.create(idolUserId, selectedUserId, conv.conversationId);
        }
        releaseGame();
    }
}
