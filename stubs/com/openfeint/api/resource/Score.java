package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

/**
 * Stand-in for the OpenFeint SDK and service: a score on a leaderboard. The game reads the fields
 * by these names: a is the player, b the score, c the rank.
 */
public class Score {
    public User a;
    public long b;
    public int c;
    public final String displayText;

    public Score(long score, String displayText) {
        this.b = score;
        this.displayText = displayText;
    }

    public static abstract class SubmitToCB {
        public abstract void onSuccess(boolean newHighScore);

        public abstract void onFailure(String exceptionMessage);
    }

    /** Keeps the player's best score on the board; says whether this one is a new best. */
    public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
        a = OpenFeint.getCurrentUser();
        if (a == null) {
            cb.onFailure("not logged in");
            return;
        }
        cb.onSuccess(leaderboard.keepBest(this));
    }
}
