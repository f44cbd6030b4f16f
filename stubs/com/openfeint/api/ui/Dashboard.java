package com.openfeint.api.ui;

import android.util.Log;

import com.openfeint.api.OpenFeint;

/** Stand-in for the OpenFeint SDK and service: logs which dashboard page it would open. */
public class Dashboard {
    public static void open() {
        Log.i(OpenFeint.TAG, "Dashboard.open");
    }

    public static void openLeaderboard(String leaderboardId) {
        Log.i(OpenFeint.TAG, "Dashboard.openLeaderboard " + leaderboardId);
    }
}
