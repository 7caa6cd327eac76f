/*
 * Value type whose equality and hash combine both fields, so it can key sets and maps; contentHash
 * may be null, and two nulls compare equal.
 */
package com.jalvirix.librarydb.db;

import kotlin.jvm.internal.Intrinsics;

/**
 * A track id paired with its optional content hash.
 */
public final class IdHash {
    private final String id;
    private final String contentHash;

    public IdHash(String id, String contentHash) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.contentHash = contentHash;
    }

    public final String getId() {
        return this.id;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof IdHash)) {
            return false;
        } else {
            IdHash other = (IdHash)obj;
            if (!Intrinsics.areEqual(this.id, other.id)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.contentHash, other.contentHash);
            }
        }
    }

    /**
     * For example, id "a" (hashCode 97) with no hash gives 31 * 97 + 0 = 3007; a non-null
     * contentHash adds its own hashCode instead of 0.
     */
    public int hashCode() {
        var hash = 31 * this.id.hashCode();
        return hash + (this.contentHash == null ? 0 : contentHash.hashCode());
    }

    public String toString() {
        return "IdHash(id=" + this.id + ", contentHash=" + this.contentHash + ")";
    }
}
