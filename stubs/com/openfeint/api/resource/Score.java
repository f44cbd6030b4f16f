package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

/**
 * Stand-in for the OpenFeint SDK and service: a score on a leaderboard, with its player and rank.
 */
public class Score {
    public User user;
    public long score;
    public int rank;
    public final String displayText;

    public Score(long score, String displayText) {
        this.score = score;
        this.displayText = displayText;
    }

    public static abstract class SubmitToCB {
        public abstract void onSuccess(boolean newHighScore);

        public abstract void onFailure(String exceptionMessage);
    }

    /** Keeps the player's best score on the board; says whether this one is a new best. */
    public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
        user = OpenFeint.getCurrentUser();
        if (user == null) {
            cb.onFailure("not logged in");
            return;
        }
        cb.onSuccess(leaderboard.keepBest(this));
    }
}
