/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import social.game.socialnetwork.proto_model.AllProtosRefList;

/**
 * The conversations the Chat hub keeps: personal ones (two members) and game ones (the id is the
 * game id, the members are the players still in it), their messages, and per user the messages
 * delivered but not yet acknowledged with RemoveMessages (the unread ones).
 */
final class Conversations {
    static final String HUB = "Chat";

    static final class Conversation {
        final String id;
        volatile boolean personal;
        /** Users who receive its messages. */
        final Set<String> members = new LinkedHashSet<>();
        /** Members who deleted a personal conversation; it shows again with the next message. */
        final Set<String> hiddenFor = new HashSet<>();
        final List<AllProtosRefList.MessageDto> messages = new ArrayList<>();

        Conversation(String id, boolean personal) {
            this.id = id;
            this.personal = personal;
        }
    }

    private final State state;
    private final Map<String, Conversation> byId = new HashMap<>();
    /** User id -> ids of the messages sent to the user and not yet acknowledged. */
    private final Map<String, Set<String>> unread = new HashMap<>();
    /** User id -> how many messages the user sent (GetTopChatUsers ranks by it). */
    private final Map<String, Integer> sentCounts = new HashMap<>();

    Conversations(State state) {
        this.state = state;
    }

    synchronized Conversation create(boolean personal, Iterable<String> memberIds) {
        Conversation conversation = new Conversation(state.newId("cv"), personal);
        for (String id : memberIds) {
            conversation.members.add(id);
        }
        byId.put(conversation.id, conversation);
        return conversation;
    }

    synchronized Conversation get(String id) {
        return byId.get(id);
    }

    /** The personal conversation of the two users, made on first use; it shows again for userId. */
    synchronized Conversation personalBetween(String userId, String otherId) {
        for (Conversation conversation : byId.values()) {
            if (conversation.personal && conversation.members.size() == 2
                    && conversation.members.contains(userId) && conversation.members.contains(otherId)) {
                conversation.hiddenFor.remove(userId);
                return conversation;
            }
        }
        List<String> members = new ArrayList<>();
        members.add(userId);
        members.add(otherId);
        return create(true, members);
    }

    /** The conversations the user is in and has not deleted. */
    synchronized List<Conversation> of(String userId) {
        List<Conversation> result = new ArrayList<>();
        for (Conversation conversation : byId.values()) {
            if (conversation.members.contains(userId) && !conversation.hiddenFor.contains(userId)) {
                result.add(conversation);
            }
        }
        return result;
    }

    /** The other members of every conversation the user is in. */
    synchronized Map<String, List<String>> peersOf(String userId) {
        Map<String, List<String>> result = new HashMap<>();
        for (Conversation conversation : byId.values()) {
            if (conversation.members.contains(userId)) {
                List<String> peers = new ArrayList<>(conversation.members);
                peers.remove(userId);
                result.put(conversation.id, peers);
            }
        }
        return result;
    }

    /** The members of the conversation but the user (who must be one). */
    synchronized List<String> othersIn(String conversationId, String userId) throws Hub.HubError {
        List<String> others = new ArrayList<>(memberConversation(conversationId, userId).members);
        others.remove(userId);
        return others;
    }

    /** A message with no receiver goes to every member; one with a receiver only to its sender and receiver. */
    static boolean visibleTo(AllProtosRefList.MessageDto message, String userId) {
        return message.getReceiverId().isEmpty()
                || message.getReceiverId().equals(userId) || message.getSenderId().equals(userId);
    }

    /**
     * Stores a message from senderId under a new server id and the server time, and sends it as
     * ReceiveMessage to the members it is for (not the sender); it stays unread for them until
     * acknowledged. Returns the stored message.
     */
    synchronized AllProtosRefList.MessageDto send(String senderId, AllProtosRefList.MessageDto sent) throws Hub.HubError {
        Conversation conversation = memberConversation(sent.getConversationId(), senderId);
        AllProtosRefList.MessageDto message = sent.toBuilder()
                .setMessageId(state.newId("m"))
                .setSenderId(senderId)
                .setCreated(System.currentTimeMillis() / 1000)
                .build();
        conversation.messages.add(message);
        conversation.hiddenFor.clear();
        Integer count = sentCounts.get(senderId);
        sentCounts.put(senderId, count == null ? 1 : count + 1);
        relay(conversation, message, senderId);
        return message;
    }

    /**
     * Replaces the content of a stored message (its sender or receiver may, e.g. the idol marking an
     * answer liked) and sends the new form to the others it is for. An id the server never gave
     * (a message that failed to send) is sent as a new message. Returns the message id.
     */
    synchronized String update(String userId, AllProtosRefList.MessageDto updated) throws Hub.HubError {
        Conversation conversation = memberConversation(updated.getConversationId(), userId);
        for (int i = 0; i < conversation.messages.size(); i++) {
            AllProtosRefList.MessageDto stored = conversation.messages.get(i);
            if (stored.getMessageId().equals(updated.getMessageId())) {
                if (!userId.equals(stored.getSenderId()) && !userId.equals(stored.getReceiverId())) {
                    throw new Hub.HubError("Message " + stored.getMessageId() + " is not yours to change");
                }
                AllProtosRefList.MessageDto message = updated.toBuilder()
                        .setSenderId(stored.getSenderId())
                        .setReceiverId(stored.getReceiverId())
                        .setCreated(stored.getCreated())
                        .build();
                conversation.messages.set(i, message);
                relay(conversation, message, userId);
                return message.getMessageId();
            }
        }
        return send(userId, updated).getMessageId();
    }

    private void relay(Conversation conversation, AllProtosRefList.MessageDto message, String exceptUserId) {
        String encoded = Call.base64(message.toByteArray());
        for (String memberId : conversation.members) {
            if (!memberId.equals(exceptUserId) && visibleTo(message, memberId)) {
                unreadOf(memberId).add(message.getMessageId());
                state.pushToUser(memberId, HUB, "ReceiveMessage", encoded);
            }
        }
    }

    private Conversation memberConversation(String conversationId, String userId) throws Hub.HubError {
        Conversation conversation = byId.get(conversationId);
        if (conversation == null || !conversation.members.contains(userId)) {
            throw new Hub.HubError("Conversation " + conversationId + " not found for user " + userId);
        }
        return conversation;
    }

    private Set<String> unreadOf(String userId) {
        Set<String> ids = unread.get(userId);
        if (ids == null) {
            ids = new HashSet<>();
            unread.put(userId, ids);
        }
        return ids;
    }

    synchronized void acknowledge(String userId, List<String> messageIds) {
        unreadOf(userId).removeAll(messageIds);
    }

    synchronized int unreadCount(String userId, Conversation conversation) {
        int count = 0;
        for (AllProtosRefList.MessageDto message : conversation.messages) {
            count += unreadOf(userId).contains(message.getMessageId()) ? 1 : 0;
        }
        return count;
    }

    /**
     * The user's messages of the conversation created from (included) to "to" (left out, so a page
     * asked before the oldest message shown holds only older ones; 0 = no end), the newest count of
     * them, oldest first.
     */
    synchronized List<AllProtosRefList.MessageDto> messages(String userId, String conversationId, long from, long to, int count)
            throws Hub.HubError {
        Conversation conversation = memberConversation(conversationId, userId);
        List<AllProtosRefList.MessageDto> result = new ArrayList<>();
        for (AllProtosRefList.MessageDto message : conversation.messages) {
            if (visibleTo(message, userId) && message.getCreated() >= from && (to <= 0 || message.getCreated() < to)) {
                result.add(message);
            }
        }
        return new ArrayList<>(result.subList(Math.max(0, result.size() - count), result.size()));
    }

    /** The conversation as the user sees it: its members and its last message the user may see. */
    synchronized AllProtosRefList.ConversationDto toDto(Conversation conversation, String userId) {
        AllProtosRefList.ConversationDto.Builder dto = AllProtosRefList.ConversationDto.newBuilder()
                .setConversationId(conversation.id)
                .setIsPersonal(conversation.personal);
        for (String memberId : conversation.members) {
            UserRecord member = state.usersById.get(memberId);
            if (member != null) {
                dto.addParticipants(member.toGameUserDto());
            }
        }
        for (AllProtosRefList.MessageDto message : conversation.messages) {
            if (visibleTo(message, userId)) {
                dto.setLastMessage(message);
            }
        }
        return dto.build();
    }

    /** A personal conversation is hidden for the user until its next message; the user leaves any other. */
    synchronized void leave(String userId, String conversationId) throws Hub.HubError {
        Conversation conversation = memberConversation(conversationId, userId);
        if (conversation.personal) {
            conversation.hiddenFor.add(userId);
        } else {
            conversation.members.remove(userId);
        }
    }

    synchronized void removeMember(String conversationId, String userId) {
        Conversation conversation = byId.get(conversationId);
        if (conversation != null) {
            conversation.members.remove(userId);
        }
    }

    /** After a game: its conversation goes on as the personal chat of the idol and the favourite. */
    synchronized void makePersonal(String conversationId, String userId, String otherId) {
        Conversation conversation = byId.get(conversationId);
        conversation.members.retainAll(Arrays.asList(userId, otherId));
        conversation.personal = true;
    }

    synchronized int sentCount(String userId) {
        Integer count = sentCounts.get(userId);
        return count == null ? 0 : count;
    }
}
