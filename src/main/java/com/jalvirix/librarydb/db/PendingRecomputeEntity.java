/*
 * Immutable kind and key pair for one pending_recompute row, compared by value so it can serve as
 * a set element or map key.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the pending_recompute table, with one field per column in column order.
 */
public final class PendingRecomputeEntity {
    private final String kind;
    private final String key;

    public PendingRecomputeEntity(String kind, String key) {
        this.kind = kind;
        this.key = key;
    }

    public final String getKind() {
        return this.kind;
    }

    public final String getKey() {
        return this.key;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PendingRecomputeEntity)) {
            return false;
        }
        PendingRecomputeEntity other = (PendingRecomputeEntity) object;
        // Both fields must match. Objects.equals treats two nulls as equal, so a pair with a null
        // key equals another pair with the same kind and a null key.
        return java.util.Objects.equals(this.kind, other.kind)
            && java.util.Objects.equals(this.key, other.key);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(kind, key);
    }

    @Override
    public String toString() {
        return "PendingRecomputeEntity(" + "kind=" + this.kind + ", " + "key=" + this.key + ")";
    }
}
