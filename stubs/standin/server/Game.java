/*
 * Part of the stand-in server written for this project (the app's game server cannot be had): a plain
 * JVM program that keeps its state in memory and serves the hubs, the file API, the usage report and
 * the Facebook graph calls over HTTPS on loopback. Start: standin.server.StandInServer.
 */
package standin.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import social.game.socialnetwork.proto_model.AllProtosRefList;

/**
 * One game: the idol asks the questions, the fans answer in the game conversation (whose id is the
 * game id), the idol likes answers and at the end chooses a favourite fan. Games keeps it and runs
 * its clock; every change happens under the Games lock.
 */
final class Game {
    final String id;
    final String idolId;
    /** The fans still in the game. */
    final Set<String> fans = new LinkedHashSet<>();
    /** The questions in the order they are asked; each one's order is its index. */
    final List<AllProtosRefList.GameQuestionDto> questions;
    /** Seconds from the start to the end of the last question. */
    final int gameTime;
    /** "fanId order" of each answer the idol likes. */
    final Set<String> likedAnswers = new HashSet<>();
    AllProtosRefList.GameStatus status = AllProtosRefList.GameStatus.Active;
    long statusSince = System.currentTimeMillis();
    String favoriteId;

    Game(String id, String idolId, List<String> fanIds, List<AllProtosRefList.GameQuestionDto> questions, int gameTime) {
        this.id = id;
        this.idolId = idolId;
        this.fans.addAll(fanIds);
        this.questions = questions;
        this.gameTime = gameTime;
    }

    /** The idol and the fans still in the game. */
    List<String> players() {
        List<String> players = new ArrayList<>();
        players.add(idolId);
        players.addAll(fans);
        return players;
    }

    boolean isRunning() {
        return status != AllProtosRefList.GameStatus.GameOver;
    }

    void setStatus(AllProtosRefList.GameStatus status) {
        this.status = status;
        statusSince = System.currentTimeMillis();
    }

    int statusElapsedSeconds() {
        return (int) ((System.currentTimeMillis() - statusSince) / 1000);
    }

    void likeAnswer(String fanId, int order, boolean like) {
        if (like) {
            likedAnswers.add(fanId + " " + order);
        } else {
            likedAnswers.remove(fanId + " " + order);
        }
    }

    int likeCount(String fanId) {
        int count = 0;
        for (int order = 0; order < questions.size(); order++) {
            count += likedAnswers.contains(fanId + " " + order) ? 1 : 0;
        }
        return count;
    }
}
