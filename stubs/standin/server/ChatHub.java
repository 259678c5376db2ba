/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/**
 * Hub "Chat" (main connection): personal and game conversations and their messages, kept in
 * State.conversations. Pushes: ReceiveMessage (a message for the user, sent or changed by another),
 * OnUserTyping, and UserOnline/UserOffline (see Presence).
 */
final class ChatHub extends Hub {
    private static final String OK = "I.OK";

    @Override
    Object call(Call call) throws HubError {
        Conversations conversations = call.state.conversations;
        UserRecord user = call.requireUser();
        switch (call.method) {
            case "SendMessage":
                return conversations.send(user.id, call.proto(0, AllProtosRefList.MessageDto.parser())).getMessageId();
            case "UpdateMessage":
                return conversations.update(user.id, call.proto(0, AllProtosRefList.MessageDto.parser()));
            case "RemoveMessages":
                conversations.acknowledge(user.id, ids(call.proto(0, AllProtosList.List_IdDto.parser())));
                return OK;
            case "GetConversationMessages":
                return call.chunked(AllProtosRefList.List_MessageDto.newBuilder()
                        .addAllItems(conversations.messages(user.id, call.str(0), call.integer(1), call.integer(2), call.integer(3)))
                        .build().toByteArray());
            case "UserTyping":
                for (String otherId : conversations.othersIn(call.str(0), user.id)) {
                    call.state.pushToUser(otherId, Conversations.HUB, "OnUserTyping", call.str(0), user.id);
                }
                return null;
            case "GetUsersNetworkStatus":
                return getUsersNetworkStatus(call);
            case "LeaveConversation":
                conversations.leave(user.id, call.str(0));
                return OK;
            case "GetCountUnreadMessages":
                return getCountUnreadMessages(call, user);
            case "GetTopChatUsers":
                return getTopChatUsers(call, user);
            case "GetNearbyUsers":
                return getNearbyUsers(call, user);
            case "GetConversations":
                return getConversations(call, user);
            case "CreatePersonalConversation":
                return createPersonalConversation(call, user);
            default:
                throw unknownMethod(call);
        }
    }

    private static List<String> ids(AllProtosList.List_IdDto list) {
        List<String> ids = new ArrayList<>();
        for (AllProtosList.IdDto id : list.getItemsList()) {
            ids.add(id.getStringId());
        }
        return ids;
    }

    /** Arg: Base64 List_IdDto of user ids. Reply: operation id; the chunks carry List_UserNetworkStatusDto. */
    private Object getUsersNetworkStatus(Call call) throws HubError {
        AllProtosList.List_UserNetworkStatusDto.Builder list = AllProtosList.List_UserNetworkStatusDto.newBuilder();
        for (String userId : ids(call.proto(0, AllProtosList.List_IdDto.parser()))) {
            list.addItems(AllProtosList.UserNetworkStatusDto.newBuilder()
                    .setUserId(userId)
                    .setIsOnline(call.state.presence.isOnline(userId)));
        }
        return call.chunked(list.build().toByteArray());
    }

    /**
     * Arg: Base64 List_IdDto of conversation ids, or "" for those of the user's conversations that
     * have any. Reply: operation id; the chunks carry List_CountMessagesDto, the count of messages
     * not yet acknowledged.
     */
    private Object getCountUnreadMessages(Call call, UserRecord user) throws HubError {
        List<String> wanted = ids(call.proto(0, AllProtosList.List_IdDto.parser()));
        AllProtosList.List_CountMessagesDto.Builder list = AllProtosList.List_CountMessagesDto.newBuilder();
        for (Conversations.Conversation conversation : call.state.conversations.of(user.id)) {
            int count = call.state.conversations.unreadCount(user.id, conversation);
            if (wanted.isEmpty() ? count > 0 : wanted.contains(conversation.id)) {
                list.addItems(AllProtosList.CountMessagesDto.newBuilder()
                        .setConversationId(conversation.id)
                        .setCountUnreadMessages(count));
            }
        }
        return call.chunked(list.build().toByteArray());
    }

    /** Args: offset, count, language code. The other users in the Game filter, those who sent the most messages first. */
    private Object getTopChatUsers(final Call call, UserRecord user) {
        List<UserRecord> users = othersThan(call, user);
        Collections.sort(users, new Comparator<UserRecord>() {
            @Override
            public int compare(UserRecord a, UserRecord b) {
                return Integer.compare(call.state.conversations.sentCount(b.id), call.state.conversations.sentCount(a.id));
            }
        });
        return page(call, users);
    }

    /** Args: offset, count, language code. The other users in the Game filter who gave a location, nearest first. */
    private Object getNearbyUsers(Call call, final UserRecord user) {
        List<UserRecord> users = new ArrayList<>();
        for (UserRecord other : othersThan(call, user)) {
            if (other.latitude != 0 || other.longitude != 0) {
                users.add(other);
            }
        }
        Collections.sort(users, new Comparator<UserRecord>() {
            @Override
            public int compare(UserRecord a, UserRecord b) {
                return Double.compare(Games.distanceKm(user, a), Games.distanceKm(user, b));
            }
        });
        return page(call, users);
    }

    /** The other users who pass the caller's Game filter (the search screen's filter), by id. */
    private static List<UserRecord> othersThan(Call call, UserRecord user) {
        AllProtosRefList.UserFilterDto filter = user.profile.filter(AllProtosRefList.UserFilterType.Game, user);
        List<UserRecord> users = new ArrayList<>();
        for (UserRecord other : call.state.usersById.values()) {
            if (other != user && Profile.matches(filter, user, other)) {
                users.add(other);
            }
        }
        Collections.sort(users, new Comparator<UserRecord>() {
            @Override
            public int compare(UserRecord a, UserRecord b) {
                return a.id.compareTo(b.id);
            }
        });
        return users;
    }

    /** Reply: operation id; the chunks carry List_GameUserDto, users offset..offset+count-1. */
    private static Object page(Call call, List<UserRecord> users) {
        int from = Math.min(call.integer(0), users.size());
        int to = Math.min(from + call.integer(1), users.size());
        AllProtosRefList.List_GameUserDto.Builder list = AllProtosRefList.List_GameUserDto.newBuilder();
        for (UserRecord user : users.subList(from, to)) {
            list.addItems(user.toGameUserDto());
        }
        return call.chunked(list.build().toByteArray());
    }

    /** No args. Reply: operation id; the chunks carry List_ConversationDto, every conversation of the user. */
    private Object getConversations(Call call, UserRecord user) {
        AllProtosRefList.List_ConversationDto.Builder list = AllProtosRefList.List_ConversationDto.newBuilder();
        for (Conversations.Conversation conversation : call.state.conversations.of(user.id)) {
            list.addItems(call.state.conversations.toDto(conversation, user.id));
        }
        return call.chunked(list.build().toByteArray());
    }

    /** Arg: the other user's id. Reply: the id of their personal conversation, made on first use. */
    private Object createPersonalConversation(Call call, UserRecord user) throws HubError {
        String otherId = call.str(0);
        if (otherId == null || otherId.equals(user.id) || !call.state.usersById.containsKey(otherId)) {
            throw new HubError("User with id " + otherId + " not found");
        }
        return call.state.conversations.personalBetween(user.id, otherId).id;
    }
}
