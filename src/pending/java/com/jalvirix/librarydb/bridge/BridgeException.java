package com.jalvirix.librarydb.bridge;

import v8.Intrinsics;

public final class BridgeException extends Exception {
    private final String code;

    /**
     * The code is separate from the message, so callers can branch on it without parsing text.
     */
    public BridgeException(String code, String message) {
        Intrinsics.g(code, "code");
        Intrinsics.g(message, "message");
        super(message);
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }
}
