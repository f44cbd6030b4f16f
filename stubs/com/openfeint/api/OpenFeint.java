package com.openfeint.api;

import android.content.Context;
import android.util.Log;

import com.openfeint.api.resource.CurrentUser;

/**
 * Stand-in for the OpenFeint SDK and service, whose sign-in is not rebuilt: initialize signs in one
 * local player and tells the delegate. Scores and achievements are kept in memory by the resource
 * classes.
 */
public class OpenFeint {
    public static final String TAG = "OpenFeint";
    static final String LOCAL_PLAYER_ID = "local-player";

    private static CurrentUser currentUser = null;

    public static void initialize(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate) {
        Log.i(TAG, "initialize " + settings.name);
        currentUser = new CurrentUser(LOCAL_PLAYER_ID);
        delegate.userLoggedIn(currentUser);
    }

    public static boolean isNetworkConnected() {
        return currentUser != null;
    }

    public static CurrentUser getCurrentUser() {
        return currentUser;
    }

    public static void onPause() {
        Log.v(TAG, "onPause");
    }

    public static void onResume() {
        Log.v(TAG, "onResume");
    }

    /** Signs the player out; the kept scores and achievements stay. */
    public static void onExit() {
        Log.v(TAG, "onExit");
        currentUser = null;
    }
}
