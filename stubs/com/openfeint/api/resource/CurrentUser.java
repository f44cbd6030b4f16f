package com.openfeint.api.resource;

/** Stand-in for the OpenFeint SDK and service: the signed-in player. */
public class CurrentUser extends User {
    public CurrentUser(String id) {
        super(id);
    }
}
