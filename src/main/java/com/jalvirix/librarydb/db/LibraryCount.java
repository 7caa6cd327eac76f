/*
 * Immutable pair of a non-null id and an int count, compared and hashed over both fields.
 */
package com.jalvirix.librarydb.db;

import kotlin.jvm.internal.Intrinsics;

public final class LibraryCount {
    private final String id;
    private final int count;

    public LibraryCount(String id, int count) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.count = count;
    }

    public final String getId() {
        return id;
    }

    public final int getCount() {
        return count;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LibraryCount)) return false;
        LibraryCount that = (LibraryCount) other;
        return Intrinsics.areEqual(this.id, that.id) && this.count == that.count;
    }

    @Override
    public int hashCode() {
        // Two-field form of the 31-multiplier scheme: the id hash times 31, plus the count hash.
        return id.hashCode() * 31 + Integer.hashCode(count);
    }

    @Override
    public String toString() {
        // The text form labels the count as n, not count.
        return "LibraryCount(id=" + id + ", n=" + count + ")";
    }
}
