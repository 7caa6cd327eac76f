/*
 * Carries a code string alongside the exception message, and both must be non-null. A
 * default-argument constructor lets callers leave out the message, in which case the code is used
 * as the message too.
 */
package com.jalvirix.applemusic.rest;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AppleMusicConnectError extends Exception {
    private final String code;

    public AppleMusicConnectError(String code, String message) {
        super(message);
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }

    // Defaults the message to the code when bit 2 of the mask is set.
    public AppleMusicConnectError(String str, String str2, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // For example, mask 2 with code "x" gives the message "x" whatever the second argument is,
        // while mask 0 keeps the message that was passed.
        this(str, (i & 2) != 0 ? str : str2);
    }
}
