package com.jalvirix.librarydb.audiobooks;

import v8.Intrinsics;

public final class LibrivoxException extends Exception {
    /**
     * Carries only a message, which must be non-null; there is no code or cause.
     */
    public LibrivoxException(String message) {
        Intrinsics.g(message, "message");
        super(message);
    }
}
