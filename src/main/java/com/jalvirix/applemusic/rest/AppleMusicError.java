/*
 * Exception for a failed service call that carries a numeric status, an error code string and a
 * retry delay in milliseconds. isAccessDenied classifies the error from the code string alone.
 */
package com.jalvirix.applemusic.rest;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AppleMusicError extends Exception {
    private final int statusCode;
    private final String errorCode;
    private final long retryAfterMs;

    public AppleMusicError(String message, int statusCode, String errorCode, long retryAfterMs) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(errorCode, "code");
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.retryAfterMs = retryAfterMs;
    }

    /**
     * Exact, case-sensitive match on two code strings; statusCode is never consulted, so a status
     * of 401 with code "error" returns false.
     */
    public final boolean isAccessDenied() {
        return Intrinsics.areEqual(this.errorCode, "unauthorized") || Intrinsics.areEqual(this.errorCode, "forbidden");
    }

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final long getRetryAfterMs() {
        return this.retryAfterMs;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    public AppleMusicError(String str, int i, String str2, long j, int i2, DefaultConstructorMarker defaultConstructorMarker) {
        // Each set mask bit swaps in a default: bit 2 sets status 0, bit 4 sets code "error" and
        // bit 8 sets retry 0. For example, mask 12 keeps the given status but resets the code and
        // the delay.
        this(str, (i2 & 2) != 0 ? 0 : i, (i2 & 4) != 0 ? "error" : str2, (i2 & 8) != 0 ? 0L : j);
    }
}
