/*
 * Models the three outcomes of reading tokens, which AppleMusicRuntime.obtainEngine branches on. A
 * present pair reuses, updates or rebuilds the engine; a busy state keeps it; an unavailable state
 * releases it. BusyState and UnavailableState are single shared instances, while PresentState
 * carries the two tokens and a persistence flag.
 */
package com.jalvirix.applemusic;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Result of reading the tokens: present, busy or unavailable.
 */
public abstract class TokenState {
    private TokenState() {
    }

    public TokenState(DefaultConstructorMarker marker) {
        this();
    }

    /** A developer/user token pair and its persistence flag. */
    public static final class PresentState extends TokenState {
        private final String developerToken;
        /**
         * When true, obtainEngine keeps its stale flag set after reusing the engine, so the tokens
         * are read again on every later call.
         */
        private final boolean persistent;
        private final String userToken;

        @NotNull
        public final String getDeveloperToken() {
            return developerToken;
        }

        @NotNull
        public final String getUserToken() {
            return userToken;
        }

        public PresentState(@NotNull String developerToken, @NotNull String userToken, boolean persistent) {
            super(null);
            Intrinsics.checkNotNullParameter(developerToken, "developerToken");
            Intrinsics.checkNotNullParameter(userToken, "userToken");
            this.developerToken = developerToken;
            this.userToken = userToken;
            this.persistent = persistent;
        }

        public final boolean isPersistent() {
            return persistent;
        }

        // Keeps the tokens out of log output.
        @Override
        @NotNull
        public String toString() {
            return "Present(<redacted>)";
        }

        public PresentState(String developerToken, String userToken, boolean persistent, int mask, DefaultConstructorMarker marker) {
            // Omitting persistent (bit 4 of the mask) makes it false, as TokenSource.read does.
            this(developerToken, userToken, (mask & 4) != 0 ? false : persistent);
        }
    }

    /** The vault is busy; callers keep the current engine. */
    public static final class BusyState extends TokenState {
        public static final TokenState.BusyState INSTANCE = new TokenState.BusyState();

        private BusyState() {
            super(null);
        }
    }

    /** No usable tokens; the current engine is released. */
    public static final class UnavailableState extends TokenState {
        public static final TokenState.UnavailableState INSTANCE = new TokenState.UnavailableState();

        private UnavailableState() {
            super(null);
        }
    }
}
