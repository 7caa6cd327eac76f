/*
 * Exception with a required error code and an optional numeric status, both read back through
 * getters.
 */
package com.jalvirix.applemusic.rest;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class WorkerError extends Exception {
    private final String code;
    /**
     * Boxed so that null can stand for no status.
     */
    private final Integer httpStatus;

    public WorkerError(String message, String code, Integer httpStatus) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(code, "code");
        this.code = code;
        this.httpStatus = httpStatus;
    }

    public final String getCode() {
        return this.code;
    }

    public final Integer getHttpStatus() {
        return this.httpStatus;
    }

    public WorkerError(String str, String str2, Integer num, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 4 of the mask drops the given status to null; other bits leave the arguments as
        // passed.
        this(str, str2, (i & 4) != 0 ? null : num);
    }
}
