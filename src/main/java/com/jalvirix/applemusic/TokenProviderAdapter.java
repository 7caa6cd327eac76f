package com.jalvirix.applemusic;

import com.apple.android.sdk.authentication.TokenProvider;

/**
 * Bridges a {@link TokenSource} to MusicKit's {@link TokenProvider}; a missing
 * token is handed over as an empty string.
 */
public final class TokenProviderAdapter implements TokenProvider {

    final TokenSource tokens;

    /**
     * Tokens are read from the source on every call, so MusicKit sees changed tokens without a new
     * adapter.
     */
    TokenProviderAdapter(TokenSource tokens) {
        this.tokens = tokens;
    }

    @Override
    public String getDeveloperToken() {
        String t = tokens.getDeveloperToken();
        return t == null ? "" : t;
    }

    @Override
    public String getUserToken() {
        String t = tokens.getUserToken();
        return t == null ? "" : t;
    }
}
