package com.openfeint.api;

import com.openfeint.api.resource.CurrentUser;

/** Stand-in for the OpenFeint SDK and service: what the game hears from the service. */
public abstract class OpenFeintDelegate {
    public void userLoggedIn(CurrentUser user) {
    }
}
