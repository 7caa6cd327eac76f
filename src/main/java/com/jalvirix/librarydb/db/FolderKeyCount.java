/*
 * Immutable value pairing a string key with an int count, with equality, hashing and toString over
 * both fields. hashCode dereferences key, so key must be non-null there; for key "a" and n 2 it
 * gives 97 * 31 + 2 = 3009.
 */
package com.jalvirix.librarydb.db;

import kotlin.jvm.internal.Intrinsics;

public final class FolderKeyCount {
    private final String key;
    private final int n;

    public FolderKeyCount(String key, int n) {
        this.key = key;
        this.n = n;
    }

    public final String getKey() {
        return this.key;
    }

    public final int getN() {
        return this.n;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof FolderKeyCount)) {
            return false;
        }
        FolderKeyCount folderKeyCount = (FolderKeyCount) object;
        if (!Intrinsics.areEqual(this.key, folderKeyCount.key)) {
            return false;
        }
        return this.n == folderKeyCount.n;
    }

    public int hashCode() {
        return (this.key.hashCode() * 31) + Integer.hashCode(this.n);
    }

    public String toString() {
        return "FolderKeyCount(key=" + this.key + ", n=" + this.n + ")";
    }
}
