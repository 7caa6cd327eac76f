/*
 * Hands every caller the same developer and user token pair, set once at construction.
 */
package com.jalvirix.applemusic;

import kotlin.jvm.internal.Intrinsics;

/**
 * TokenSource that returns the same two tokens on every call.
 */
public final class FixedTokenSource implements TokenSource
{
    private final String devToken;
    private final String userToken;

    public FixedTokenSource(final String devToken, final String userToken) {
        // A null token fails here, with "dev" or "user" as the parameter name in the message, so
        // the getters never return null.
        Intrinsics.checkNotNullParameter(devToken, "dev");
        Intrinsics.checkNotNullParameter(userToken, "user");
        this.devToken = devToken;
        this.userToken = userToken;
    }

    @Override
    public String getDeveloperToken() {
        return this.devToken;
    }

    @Override
    public String getUserToken() {
        return this.userToken;
    }

    @Override
    public String toString() {
        return "FixedTokenSource(<redacted>)";
    }
}
