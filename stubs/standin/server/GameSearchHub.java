/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import java.util.List;

import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/**
 * Hub "GameSearch" (main connection): the game search and the games, kept in State.games. Pushes:
 * OnUserLikeYou, OnUserLikeChanged, OnUserLeaveGameSearch, OnCannotStartGame, OnGameStarted,
 * OnQuestionAsked, OnUserLeftGame, OnGameFinished, OnSelectFavorite, OnNotifySelectionFavorite,
 * OnGameOver (see Games).
 */
final class GameSearchHub extends Hub {
    private static final String OK = "I.OK";

    @Override
    Object call(Call call) throws HubError {
        Games games = call.state.games;
        UserRecord user = call.requireUser();
        switch (call.method) {
            case "StartGameSearch":
                return games.startSearch(user);
            case "StopGameSearch":
                games.leaveSearch(user.id);
                return OK;
            case "GetGameSuggestedUsers":
                return getGameSuggestedUsers(call, user);
            case "LikeSuggestedUser":
                games.like(user, call.str(0));
                return OK;
            case "SkipSuggestedUsers":
                games.skip(user.id, call.proto(0, AllProtosList.List_IdDto.parser()).getItemsList());
                return OK;
            case "ClearFanUsers":
                games.clearFans(user.id);
                return OK;
            case "SubscribeReviewUser":
                return Call.base64(games.subscribe(user.id, call.str(0)).toByteArray());
            case "UnsubscribeReviewUser":
                games.unsubscribe(user.id, call.str(0));
                return OK;
            case "StartGame":
                games.startGame(user, call.proto(0, AllProtosList.List_IdDto.parser()).getItemsList());
                return OK;
            case "LikeGameQuestionAnswer":
                games.likeAnswer(user.id, call.proto(0, AllProtosList.LikeGameQuestionAnswerDto.parser()));
                return OK;
            case "LeaveGame":
                games.leaveGame(user.id, call.str(0));
                return OK;
            case "SelectFavorite":
                games.selectFavorite(user.id, call.proto(0, AllProtosList.GameUserFavoriteDto.parser()));
                return OK;
            case "GetGame":
                return call.chunked(games.currentGame(user.id).toByteArray());
            default:
                throw unknownMethod(call);
        }
    }

    /** Args: count, language code. Reply: operation id; the chunks carry List_GameUserDto. */
    private Object getGameSuggestedUsers(Call call, UserRecord user) throws HubError {
        List<UserRecord> users = call.state.games.suggest(user, call.integer(0));
        AllProtosRefList.List_GameUserDto.Builder list = AllProtosRefList.List_GameUserDto.newBuilder();
        for (UserRecord suggested : users) {
            list.addItems(suggested.toGameUserDto());
        }
        return call.chunked(list.build().toByteArray());
    }
}
