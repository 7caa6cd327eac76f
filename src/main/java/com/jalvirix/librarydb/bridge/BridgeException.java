/*
 * Checked exception pairing a non-null code string with a non-null message; the code is fixed at
 * construction and read through getCode.
 */
package com.jalvirix.librarydb.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class BridgeException extends Exception {
    private final String code;

    public BridgeException(String code, String message) {
        super(message);
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }
}
