package com.jalvirix.applemusic;

import v8.l_2;

/**
 * Error from the engine, or built locally for stalls. kind becomes the PlaybackException message
 * suffix and picks its error code. Equality covers kind and message.
 */
public final class EngineError
{
    private final String kind;
    private final String message;

    public EngineError(final String kind, final String message) {
        l_2.g(kind, "kind");
        l_2.g(message, "message");
        this.kind = kind;
        this.message = message;
    }

    public final String getKind() {
        return this.kind;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof com.jalvirix.applemusic.EngineError)) {
            return false;
        }
        final com.jalvirix.applemusic.EngineError engineError = (com.jalvirix.applemusic.EngineError)o;
        return l_2.c(this.kind, engineError.kind) && l_2.c(this.message, engineError.message);
    }

    @Override
    public int hashCode() {
        return this.kind.hashCode() * 31 + this.message.hashCode();
    }

    @Override
    public String toString() {
        return "EngineError(kind=" + this.kind + ", message=" + this.message + ")";
    }
}
