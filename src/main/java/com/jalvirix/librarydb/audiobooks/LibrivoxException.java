/*
 * Checked exception that carries only a message, which must be non-null.
 */
package com.jalvirix.librarydb.audiobooks;

import kotlin.jvm.internal.Intrinsics;

public final class LibrivoxException extends Exception {
    public LibrivoxException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
