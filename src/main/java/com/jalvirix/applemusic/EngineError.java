/*
 * Immutable error an engine reports, made of a kind and a message. AppleMusicPlayer builds the
 * PlaybackException message and error code from the kind alone.
 */
package com.jalvirix.applemusic;

import kotlin.jvm.internal.Intrinsics;

public final class EngineError
{
    private final String kind;
    private final String message;

    public EngineError(final String kind, final String message) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(message, "message");
        this.kind = kind;
        this.message = message;
    }

    public final String getKind() {
        return this.kind;
    }

    /**
     * Two errors are equal when both kind and message are equal, which matches hashCode.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof com.jalvirix.applemusic.EngineError)) {
            return false;
        }
        final com.jalvirix.applemusic.EngineError engineError = (com.jalvirix.applemusic.EngineError)o;
        return Intrinsics.areEqual(this.kind, engineError.kind) && Intrinsics.areEqual(this.message, engineError.message);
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
