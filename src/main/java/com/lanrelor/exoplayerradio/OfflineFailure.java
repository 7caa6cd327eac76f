/*
 * An IOException that carries its message as a reason string, plus a flag saying whether the
 * failure may be retried.
 */
package com.lanrelor.exoplayerradio;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OfflineFailure extends IOException {
    private final String reason;
    private final boolean retryable;

    public OfflineFailure(String reason, boolean retryable) {
        super(reason);
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
        this.retryable = retryable;
    }

    public OfflineFailure(String reason, boolean retryable, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 2 of mask forces retryable to false, so a mask of 2 yields false whatever value was
        // passed.
        this(reason, (mask & 2) != 0 ? false : retryable);
    }

    public final String getReason() {
        return this.reason;
    }

    public final boolean getRetryable() {
        return this.retryable;
    }
}
