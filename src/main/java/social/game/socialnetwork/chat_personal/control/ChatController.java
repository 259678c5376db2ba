package social.game.socialnetwork.chat_personal.control;

import android.content.Context;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.helpers.ChunksHelper;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.model.user.UserConversationTable;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/**
 * Controller of the personal chats: the conversation the open personal chat shows, the list of
 * conversations and the creation of a conversation with another user. It shares the Chat hub proxy
 * of BaseChatController.
 */
public class ChatController extends BaseChatController {

    private static final String GET_CONVERSATIONS = "GetConversations";
    private static final String CREATE_PERSONAL_CONVERSATION = "CreatePersonalConversation";

    /**
     * Id of the conversation the personal chat shows. getConversation reads it back from the
     * database on every call.
     */
    private String conversationId;

    public interface OnConversationListener {
        void onConversationReceived(List<Conversation> list);

        void onError();
    }

    public ChatController(Context appContext) {
        super(appContext);
    }

    @Override
    public Conversation getConversation() {
        return Conversation.selectByConversationId(conversationId);
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * The reply is the id of the personal conversation with otherUserId (a new one, or the one the
     * two already share). The conversation and both memberships are stored before onComplete gets
     * the id, so the chat can find its opponent from the conversation alone. Returns the task id.
     */
    public int createPersonalConversation(final String otherUserId, final OnCompletionListener listener) {
        return invokeMethod(chatHub, CREATE_PERSONAL_CONVERSATION, new OnFinishedListener() {
            @Override
            public void onFinished(String convId) {
                if (convId == null || convId.length() == 0) {
                    Log.d(TAG, "createPersonalConversation listener.onError");
                    listener.onError("");
                } else {
                    Conversation.create(convId, true);
                    UserConversationTable.create(otherUserId, convId);
                    listener.onComplete(convId);
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                listener.onError("");
            }
        }, otherUserId);
    }

    /**
     * The reply is an operation id; the chunks carry every conversation of this user. Each one is
     * stored, and the personal ones go to the listener, newest first.
     */
    public void getConversations(final OnConversationListener listener) {
        invokeMethod(chatHub, GET_CONVERSATIONS, new OnFinishedListener() {
            @Override
            public void onFinished(String str) {
                if (str == null || str.length() == 0) {
                    Log.d(TAG, "getConversations listener.onError");
                    listener.onError();
                } else {
                    ChunksHelper.getInstance().addListener(str, new ChunksHelper.OnFullChunkReceived() {
                        @Override
                        public void onReceived(byte[] bytes) {
                            if (bytes == null) {
                                listener.onError();
                                return;
                            }
                            try {
                                AllProtosRefList.List_ConversationDto dto = AllProtosRefList.List_ConversationDto
                                        .parseFrom(bytes);
                                Log.d(TAG, "getConversations getItemsCount() : " + dto.getItemsCount());
                                List<Conversation> conversations = new ArrayList<Conversation>(dto.getItemsCount());
                                for (AllProtosRefList.ConversationDto cudto : dto.getItemsList()) {
                                    Conversation conv = Conversation.createConversationFromConversationDto(cudto);
                                    if (conv.isPersonalConversation) {
                                        conversations.add(conv);
                                    }
                                }
                                Collections.sort(conversations, Conversation.conversationComparator);
                                listener.onConversationReceived(conversations);
                            } catch (InvalidProtocolBufferException e) {
                                App.printException(e);
                                listener.onError();
                            }
                        }
                    });
                }
            }

            @Override
            public void onExceptionRasied(ExecutionException ex) {
                listener.onError();
            }
        });
    }
}
