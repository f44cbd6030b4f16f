package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the OpenFeint SDK and service: leaderboards kept in memory by id, one best score
 * per player, where a lower race time ranks first.
 */
public class Leaderboard {
    private static final Map<String, List<Score>> boards = new HashMap<String, List<Score>>();

    public final String resourceID;
    /** The current player's score on this board once getScores has run, or null. */
    public Score userScore;

    public Leaderboard(String resourceID) {
        this.resourceID = resourceID;
    }

    public static abstract class GetScoresCB {
        public abstract void onSuccess(List<Score> scores);

        public abstract void onFailure(String exceptionMessage);
    }

    public static abstract class GetUserScoreCB {
        public abstract void onSuccess(Score score);

        public abstract void onFailure(String exceptionMessage);
    }

    /** The board best first, each score with its rank. */
    private List<Score> ranked() {
        synchronized (boards) {
            List<Score> board = boards.get(resourceID);
            if (board == null)
                boards.put(resourceID, board = new ArrayList<Score>());
            board.sort((x, y) -> Long.compare(x.score, y.score));
            for (int i = 0; i < board.size(); i++)
                board.get(i).rank = i + 1;
            return new ArrayList<Score>(board);
        }
    }

    private Score entryOf(User user, List<Score> board) {
        for (Score score : board)
            if (score.user.userID().equals(user.userID()))
                return score;
        return null;
    }

    boolean keepBest(Score score) {
        synchronized (boards) {
            List<Score> board = ranked();
            Score old = entryOf(score.user, board);
            if (old != null && old.score <= score.score)
                return false;
            board.remove(old);
            board.add(score);
            boards.put(resourceID, board);
            return true;
        }
    }

    public void getScores(GetScoresCB cb) {
        User player = OpenFeint.getCurrentUser();
        if (player == null) {
            cb.onFailure("not logged in");
            return;
        }
        List<Score> board = ranked();
        userScore = entryOf(player, board);
        cb.onSuccess(board);
    }

    public void getUserScore(User user, GetUserScoreCB cb) {
        cb.onSuccess(entryOf(user, ranked()));
    }
}
