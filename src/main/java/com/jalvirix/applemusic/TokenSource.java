package com.jalvirix.applemusic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Source of the Apple Music developer and user tokens.
 */
public interface TokenSource {

    @Nullable
    String getDeveloperToken();

    @Nullable
    String getUserToken();

    /**
     * Read the current tokens. The default implementation returns a
     * non-persistent {@link TokenState.PresentState} when both tokens are
     * set, else {@link TokenState.UnavailableState}.
     */
    @NotNull
    default TokenState read() {
        String developerToken = getDeveloperToken();
        String userToken = getUserToken();
        if (developerToken != null && userToken != null) {
            // Mask 4 takes the default persistent value, false. An empty string still counts as
            // set.
            return new TokenState.PresentState(developerToken, userToken, false, 4, null);
        }
        return TokenState.UnavailableState.INSTANCE;
    }
}
