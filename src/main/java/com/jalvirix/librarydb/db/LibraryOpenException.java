/*
 * Checked exception that classifies a failed library open by a kind string, passing the message
 * and an optional cause on to Exception.
 */
package com.jalvirix.librarydb.db;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LibraryOpenException extends Exception {
    private final String kind;

    public LibraryOpenException(String kind, String message, Throwable cause) {
        super(message, cause);
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(message, "message");
        this.kind = kind;
    }

    /**
     * Same as passing a null cause.
     */
    public LibraryOpenException(String kind, String message) {
        this(kind, message, null);
    }

    public final String getKind() {
        return this.kind;
    }

    public LibraryOpenException(String str, String str2, Throwable th, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 4 of the mask forces the cause to null; otherwise the given cause is kept.
        this(str, str2, (i & 4) != 0 ? null : th);
    }
}
