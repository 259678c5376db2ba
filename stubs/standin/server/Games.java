/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import social.game.socialnetwork.proto_model.AllProtosList;
import social.game.socialnetwork.proto_model.AllProtosRefList;

/**
 * The game search and the running games of the GameSearch hub. A searching user sees the other
 * searching users nearest first; liking one makes the liker that user's fan; a user starts a game
 * with fans and becomes its idol. The game clock (seconds, system properties): the first question
 * comes standin.gameStartSeconds (8) after the start, each question lasts standin.questionSeconds
 * (20), and the idol has standin.selectionSeconds (20) to choose the favourite.
 */
final class Games {
    static final String HUB = "GameSearch";
    /** The like counter on a candidate's card reads "N of MAX_LIKES". */
    static final int MAX_LIKES = 5;
    /** A skipped user is not suggested again for this long. */
    static final long SKIP_MS = 60000;

    final int gameStartSeconds = Integer.getInteger("standin.gameStartSeconds", 8);
    final int questionSeconds = Integer.getInteger("standin.questionSeconds", 20);
    final int selectionSeconds = Integer.getInteger("standin.selectionSeconds", 20);

    private final State state;
    private final Set<String> searching = new LinkedHashSet<>();
    /** User id -> the users who liked that user in the search (the fans). */
    private final Map<String, Set<String>> fans = new HashMap<>();
    /** User id -> the users whose screen shows that user's like counter. */
    private final Map<String, Set<String>> reviewers = new HashMap<>();
    /** User id -> (skipped user id -> until when, ms). */
    private final Map<String, Map<String, Long>> skipped = new HashMap<>();
    /** User id -> the users suggested to that user. */
    private final Map<String, Set<String>> seen = new HashMap<>();
    private final Map<String, Game> games = new HashMap<>();
    /** User id -> the game the user plays or last played. */
    private final Map<String, Game> gameOf = new HashMap<>();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "stand-in game clock");
            thread.setDaemon(true);
            return thread;
        }
    });
    private List<AllProtosRefList.GameQuestionDto> defaultQuestions;

    Games(State state) {
        this.state = state;
    }

    private static <K, V> Set<V> setOf(Map<K, Set<V>> map, K key) {
        Set<V> set = map.get(key);
        if (set == null) {
            set = new LinkedHashSet<>();
            map.put(key, set);
        }
        return set;
    }

    // ---- the search ----

    /** "E.LNV" when the user has no location yet, else the user is searching: "I.OK". */
    synchronized String startSearch(UserRecord user) {
        if (user.latitude == 0 && user.longitude == 0) {
            return "E.LNV";
        }
        searching.add(user.id);
        return "I.OK";
    }

    /**
     * The user stops searching (StopGameSearch, going offline, joining a game): the user's fans are
     * dropped, and every searcher who was shown the user or has the user as a fan is told.
     */
    synchronized void leaveSearch(String userId) {
        boolean wasSearching = searching.remove(userId);
        fans.remove(userId);
        seen.remove(userId);
        skipped.remove(userId);
        for (Set<String> watchers : reviewers.values()) {
            watchers.remove(userId);
        }
        Set<String> told = new HashSet<>();
        for (Map.Entry<String, Set<String>> entry : fans.entrySet()) {
            if (entry.getValue().remove(userId)) {
                told.add(entry.getKey());
                likeChanged(entry.getKey());
            }
        }
        for (Map.Entry<String, Set<String>> entry : seen.entrySet()) {
            if (entry.getValue().remove(userId)) {
                told.add(entry.getKey());
            }
        }
        String leave = Call.base64(AllProtosRefList.GameSearchLeaveDto.newBuilder().setUserId(userId).build().toByteArray());
        for (String otherId : told) {
            state.pushToUser(otherId, HUB, "OnUserLeaveGameSearch", leave);
        }
        if (wasSearching) {
            StandInServer.log(userId + " left the game search");
        }
    }

    /** Up to count searching users in the user's Game filter the user has neither skipped lately nor liked, nearest first. */
    synchronized List<UserRecord> suggest(final UserRecord user, int count) throws Hub.HubError {
        if (!searching.contains(user.id)) {
            throw new Hub.HubError("User is not in the game search!");
        }
        Map<String, Long> skips = skipped.containsKey(user.id) ? skipped.get(user.id) : new HashMap<String, Long>();
        AllProtosRefList.UserFilterDto filter = user.profile.filter(AllProtosRefList.UserFilterType.Game, user);
        List<UserRecord> candidates = new ArrayList<>();
        for (String id : searching) {
            Long skippedUntil = skips.get(id);
            UserRecord candidate = state.usersById.get(id);
            if (!id.equals(user.id) && candidate != null && !setOf(fans, id).contains(user.id)
                    && Profile.matches(filter, user, candidate)
                    && (skippedUntil == null || skippedUntil < System.currentTimeMillis())) {
                candidates.add(candidate);
            }
        }
        Collections.sort(candidates, new Comparator<UserRecord>() {
            @Override
            public int compare(UserRecord a, UserRecord b) {
                return Double.compare(distanceKm(user, a), distanceKm(user, b));
            }
        });
        List<UserRecord> result = new ArrayList<>(candidates.subList(0, Math.min(count, candidates.size())));
        for (UserRecord candidate : result) {
            setOf(seen, user.id).add(candidate.id);
        }
        return result;
    }

    static double distanceKm(UserRecord a, UserRecord b) {
        return Cities.distanceKm(a.latitude, a.longitude, b.latitude, b.longitude);
    }

    /** The liker becomes a fan of the liked user, who gets OnUserLikeYou with the liker's profile. */
    synchronized void like(UserRecord liker, String likedId) throws Hub.HubError {
        if (!searching.contains(likedId)) {
            throw new Hub.HubError("User " + likedId + " is not in the game search");
        }
        if (setOf(fans, likedId).add(liker.id)) {
            state.pushToUser(likedId, HUB, "OnUserLikeYou", Call.base64(liker.toGameUserDto().toByteArray()));
            likeChanged(likedId);
        }
    }

    synchronized void skip(String userId, List<AllProtosList.IdDto> ids) {
        Map<String, Long> skips = skipped.get(userId);
        if (skips == null) {
            skips = new HashMap<>();
            skipped.put(userId, skips);
        }
        for (AllProtosList.IdDto id : ids) {
            skips.put(id.getStringId(), System.currentTimeMillis() + SKIP_MS);
        }
    }

    synchronized void clearFans(String userId) {
        fans.remove(userId);
        likeChanged(userId);
    }

    synchronized AllProtosList.UserLikeChangedDto subscribe(String reviewerId, String userId) throws Hub.HubError {
        if (!state.usersById.containsKey(userId)) {
            throw new Hub.HubError("User with id " + userId + " not found");
        }
        setOf(reviewers, userId).add(reviewerId);
        return likes(userId);
    }

    synchronized void unsubscribe(String reviewerId, String userId) {
        setOf(reviewers, userId).remove(reviewerId);
    }

    private AllProtosList.UserLikeChangedDto likes(String userId) {
        return AllProtosList.UserLikeChangedDto.newBuilder()
                .setEncryptedUserId(userId)
                .setCurrentLikes(setOf(fans, userId).size())
                .setMaxLikes(MAX_LIKES)
                .build();
    }

    /** OnUserLikeChanged to the users who look at this user's card. */
    private void likeChanged(String userId) {
        String dto = Call.base64(likes(userId).toByteArray());
        for (String reviewerId : setOf(reviewers, userId)) {
            state.pushToUser(reviewerId, HUB, "OnUserLikeChanged", dto);
        }
    }

    // ---- the games ----

    /**
     * The idol starts a game with those of the given users who are the idol's fans: they all leave
     * the search, the game conversation is made, each player gets OnGameStarted with the GameDto in
     * chunks, and the clock starts.
     */
    synchronized void startGame(UserRecord idol, List<AllProtosList.IdDto> ids) throws Hub.HubError {
        List<String> fanIds = new ArrayList<>();
        for (AllProtosList.IdDto id : ids) {
            if (setOf(fans, idol.id).contains(id.getStringId()) && !fanIds.contains(id.getStringId())) {
                fanIds.add(id.getStringId());
            }
        }
        if (fanIds.isEmpty()) {
            state.pushToUser(idol.id, HUB, "OnCannotStartGame");
            throw new Hub.HubError("No fans of " + idol.id + " to start a game with");
        }
        List<AllProtosRefList.GameQuestionDto> questions = questionsOf(idol);
        List<String> players = new ArrayList<>();
        players.add(idol.id);
        players.addAll(fanIds);
        Conversations.Conversation conversation = state.conversations.create(false, players);
        final Game game = new Game(conversation.id, idol.id, fanIds, questions, gameStartSeconds + questions.size() * questionSeconds);
        games.put(game.id, game);
        for (String playerId : players) {
            gameOf.put(playerId, game);
            fans.remove(playerId);
            seen.remove(playerId);
        }
        for (String playerId : players) {
            leaveSearch(playerId);
        }
        byte[] gameDto = gameDto(game).toByteArray();
        for (String playerId : players) {
            for (Connection connection : state.connectionsOf(playerId)) {
                String operationId = state.newId("op");
                Call.pushChunks(connection, HUB, operationId, gameDto);
                connection.push(HUB, "OnGameStarted", game.id, operationId);
            }
        }
        for (int i = 0; i < questions.size(); i++) {
            final int order = i;
            later(gameStartSeconds + i * questionSeconds, new Runnable() {
                @Override
                public void run() {
                    askQuestion(game, order);
                }
            });
        }
        later(game.gameTime, new Runnable() {
            @Override
            public void run() {
                startSelection(game);
            }
        });
        StandInServer.log("game " + game.id + " started: idol " + idol.id + ", fans " + fanIds + ", " + questions.size() + " questions");
    }

    private void later(int seconds, Runnable step) {
        clock.schedule(step, seconds, TimeUnit.SECONDS);
    }

    private AllProtosRefList.GameDto gameDto(Game game) {
        return AllProtosRefList.GameDto.newBuilder()
                .setConversation(state.conversations.toDto(state.conversations.get(game.id), game.idolId))
                .setIdolUser(state.usersById.get(game.idolId).toGameUserDto())
                .addAllGameQuestions(game.questions)
                .setGameTime(game.gameTime)
                .build();
    }

    /** The idol's stored questions (the defaults if none), ordered 0, 1, 2... */
    List<AllProtosRefList.GameQuestionDto> questionsOf(UserRecord user) {
        List<AllProtosRefList.GameQuestionDto> own = new ArrayList<>(user.profile.gameQuestions);
        if (own.isEmpty()) {
            own = defaultQuestions();
        }
        Collections.sort(own, new Comparator<AllProtosRefList.GameQuestionDto>() {
            @Override
            public int compare(AllProtosRefList.GameQuestionDto a, AllProtosRefList.GameQuestionDto b) {
                return Integer.compare(a.getOrder(), b.getOrder());
            }
        });
        List<AllProtosRefList.GameQuestionDto> result = new ArrayList<>();
        for (AllProtosRefList.GameQuestionDto question : own) {
            result.add(question.toBuilder().setOrder(result.size()).build());
        }
        return result;
    }

    /** The questions in stubs/standin/questions.txt (the directory is the standin.dir property), one a line. */
    synchronized List<AllProtosRefList.GameQuestionDto> defaultQuestions() {
        if (defaultQuestions == null) {
            defaultQuestions = new ArrayList<>();
            File file = new File(System.getProperty("standin.dir", "stubs/standin"), "questions.txt");
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        defaultQuestions.add(AllProtosRefList.GameQuestionDto.newBuilder()
                                .setOrder(defaultQuestions.size())
                                .setQuestion(line.trim())
                                .setLanguageCode("en")
                                .build());
                    }
                }
            } catch (IOException e) {
                StandInServer.log("no default game questions: " + e);
            }
        }
        return new ArrayList<>(defaultQuestions);
    }

    private void pushTo(Collection<String> userIds, String event, Object... args) {
        for (String userId : userIds) {
            state.pushToUser(userId, HUB, event, args);
        }
    }

    private synchronized void askQuestion(Game game, int order) {
        if (game.status != AllProtosRefList.GameStatus.Active) {
            return;
        }
        String ask = Call.base64(AllProtosRefList.GameQuestionAskDto.newBuilder()
                .setQuestion(game.questions.get(order))
                .setQuestionTime(questionSeconds)
                .build().toByteArray());
        pushTo(game.players(), "OnQuestionAsked", ask, game.id);
    }

    /** The questions are over: the fans wait (OnGameFinished), the idol chooses (OnSelectFavorite with the likes). */
    private synchronized void startSelection(final Game game) {
        if (game.status != AllProtosRefList.GameStatus.Active) {
            return;
        }
        game.setStatus(AllProtosRefList.GameStatus.FavoriteSelection);
        AllProtosRefList.GameSelectionDto.Builder selection = AllProtosRefList.GameSelectionDto.newBuilder()
                .setSelectionTime(selectionSeconds);
        for (String fanId : game.fans) {
            selection.addFans(AllProtosRefList.GameUserFansDto.newBuilder().setUserId(fanId).setLikeCount(game.likeCount(fanId)));
        }
        pushTo(game.fans, "OnGameFinished", selectionSeconds, game.id);
        state.pushToUser(game.idolId, HUB, "OnSelectFavorite", Call.base64(selection.build().toByteArray()), game.id);
        later(selectionSeconds, new Runnable() {
            @Override
            public void run() {
                selectionTimedOut(game);
            }
        });
    }

    private synchronized void selectionTimedOut(Game game) {
        if (game.status == AllProtosRefList.GameStatus.FavoriteSelection) {
            gameOver(game, false);
        }
    }

    /**
     * The end: the fans hear the favourite (if any) and then OnGameOver; the idol hears it only when
     * no fans are left.
     */
    private void gameOver(Game game, boolean idolLeft) {
        game.setStatus(AllProtosRefList.GameStatus.GameOver);
        if (game.favoriteId != null) {
            pushTo(game.fans, "OnNotifySelectionFavorite", game.favoriteId, game.id);
        }
        pushTo(game.fans, "OnGameOver", idolLeft, game.id, game.fans.size());
        if (game.fans.isEmpty() && !idolLeft) {
            state.pushToUser(game.idolId, HUB, "OnGameOver", false, game.id, 0);
        }
        StandInServer.log("game " + game.id + " over: favourite " + game.favoriteId + (idolLeft ? ", the idol left" : ""));
    }

    private Game runningGame(String userId, String gameId) throws Hub.HubError {
        Game game = games.get(gameId);
        if (game == null || !game.players().contains(userId)) {
            throw new Hub.HubError("Game " + gameId + " not found for user " + userId);
        }
        return game;
    }

    /** The idol likes (or takes back the like of) a fan's answer to one question. */
    synchronized void likeAnswer(String userId, AllProtosList.LikeGameQuestionAnswerDto dto) throws Hub.HubError {
        Game game = runningGame(userId, dto.getGameId());
        if (!userId.equals(game.idolId)) {
            throw new Hub.HubError("Only the idol likes answers");
        }
        game.likeAnswer(dto.getAnswerUserId(), dto.getQuestionOrder(), !dto.getIsDislike());
    }

    /**
     * A player leaves: the others get OnUserLeftGame; an idol leaving ends the game for the fans,
     * and so does the last fan leaving for the idol.
     */
    synchronized void leaveGame(String userId, String gameId) throws Hub.HubError {
        Game game = runningGame(userId, gameId);
        gameOf.remove(userId);
        if (!game.isRunning()) {
            return;
        }
        state.conversations.removeMember(game.id, userId);
        if (userId.equals(game.idolId)) {
            pushTo(game.fans, "OnUserLeftGame", userId, game.id);
            gameOver(game, true);
        } else {
            game.fans.remove(userId);
            pushTo(game.players(), "OnUserLeftGame", userId, game.id);
            if (game.fans.isEmpty()) {
                gameOver(game, false);
            }
        }
    }

    /** The idol's choice: the game conversation goes on as their personal chat, and the game is over. */
    synchronized void selectFavorite(String userId, AllProtosList.GameUserFavoriteDto dto) throws Hub.HubError {
        Game game = runningGame(userId, dto.getGameId());
        if (!userId.equals(game.idolId) || game.status != AllProtosRefList.GameStatus.FavoriteSelection
                || !game.fans.contains(dto.getFavoriteId())) {
            throw new Hub.HubError("Cannot choose " + dto.getFavoriteId() + " in game " + game.id + " (" + game.status + ")");
        }
        game.favoriteId = dto.getFavoriteId();
        state.conversations.makePersonal(game.id, game.idolId, game.favoriteId);
        gameOver(game, false);
    }

    /** The user's game as GetGame tells it: None when there is none, else its status, time in it and the game. */
    synchronized AllProtosRefList.CurrentGameDto currentGame(String userId) {
        Game game = gameOf.get(userId);
        if (game == null) {
            return AllProtosRefList.CurrentGameDto.newBuilder().setStatus(AllProtosRefList.GameStatus.None).build();
        }
        return AllProtosRefList.CurrentGameDto.newBuilder()
                .setStatus(game.status)
                .setStatusElapsedTime(game.statusElapsedSeconds())
                .setGame(gameDto(game))
                .build();
    }
}
