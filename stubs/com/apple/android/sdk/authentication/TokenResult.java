/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.sdk.authentication;

import android.content.Intent;

/**
 * The sign-in answer read from a result intent: the user token extra, or an error name extra. An
 * intent with neither is answered as the service answers an account without a subscription.
 */
public final class TokenResult {
    public static final String EXTRA_USER_TOKEN = "music_user_token";
    public static final String EXTRA_ERROR = "error";

    private final String musicUserToken;
    private final TokenError error;

    private TokenResult(String musicUserToken, TokenError error) {
        this.musicUserToken = musicUserToken;
        this.error = error;
    }

    static TokenResult fromIntent(Intent data) {
        String token = data.getStringExtra(EXTRA_USER_TOKEN);
        if (token != null) {
            return new TokenResult(token, null);
        }
        String name = data.getStringExtra(EXTRA_ERROR);
        TokenError error = TokenError.NO_SUBSCRIPTION;
        if (name != null) {
            try {
                error = TokenError.valueOf(name);
            } catch (IllegalArgumentException e) {
                error = TokenError.UNKNOWN;
            }
        }
        return new TokenResult(null, error);
    }

    public boolean isError() {
        return error != null;
    }

    public TokenError getError() {
        return error;
    }

    public String getMusicUserToken() {
        return musicUserToken;
    }
}
