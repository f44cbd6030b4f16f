package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the OpenFeint SDK and service: achievements, unlocked in memory. */
public class Achievement {
    private static final Set<String> unlocked = new HashSet<String>();

    public final String resourceID;

    public Achievement(String resourceID) {
        this.resourceID = resourceID;
    }

    public static abstract class UnlockCB {
        public abstract void onSuccess(boolean newUnlock);

        public abstract void onFailure(String exceptionMessage);
    }

    public void unlock(UnlockCB cb) {
        if (OpenFeint.getCurrentUser() == null) {
            cb.onFailure("not logged in");
            return;
        }
        boolean newUnlock;
        synchronized (unlocked) {
            newUnlock = unlocked.add(resourceID);
        }
        cb.onSuccess(newUnlock);
    }
}
