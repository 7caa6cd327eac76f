/*
 * An immutable value holding two start-screen options: whether to hide the start screen, and an
 * optional message. Equality, hashing and toString all use both fields, so equal options behave
 * alike as map keys.
 */
package com.jalvirix.applemusic;

import kotlin.jvm.internal.Intrinsics;

public final class AuthOptions {
    private final boolean hideStartScreen;
    private final String startScreenMessage;

    public AuthOptions(boolean hideStartScreen, String startScreenMessage) {
        this.hideStartScreen = hideStartScreen;
        this.startScreenMessage = startScreenMessage;
    }

    public final boolean getHideStartScreen() {
        return this.hideStartScreen;
    }

    public final String getStartScreenMessage() {
        return this.startScreenMessage;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AuthOptions)) {
            return false;
        }

        AuthOptions config = (AuthOptions) other;
        if (hideStartScreen != config.hideStartScreen) {
            return false;
        }
        if (!Intrinsics.areEqual(startScreenMessage, config.startScreenMessage)) {
            return false;
        }
        return true;
    }

    /**
     * A null message adds 0. For example, hideStartScreen true with a null message gives
     * Boolean.hashCode(true) 1231 * 31 = 38161.
     */
    public int hashCode() {
        int result = Boolean.hashCode(hideStartScreen);
        String message = startScreenMessage;
        if (message == null) {
            return (result * 31);
        } else {
            return (result * 31) + message.hashCode();
        }
    }

    public String toString() {
        return "AuthOptions(hideStartScreen=" + hideStartScreen + ", " +
                "startScreenMessage=" + startScreenMessage + ")";
    }
}
