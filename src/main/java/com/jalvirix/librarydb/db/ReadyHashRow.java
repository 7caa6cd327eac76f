/*
 * Immutable holder for four strings of one track row, compared with Kotlin's null-tolerant
 * Intrinsics.areEqual and hashed field by field.
 */
package com.jalvirix.librarydb.db;

import kotlin.jvm.internal.Intrinsics;

/**
 * The hashes stored on one library track, read before a staged track is prepared: contentHash
 * decides whether a ready row is needed, overridesKey and overridesHash whether the stored
 * overrides hash is kept.
 */
public final class ReadyHashRow {
    /**
     * id must be non-null, because hashCode calls id.hashCode() directly; the other three fields
     * may be null.
     */
    private final String id;
    private final String contentHash;
    private final String overridesKey;
    private final String overridesHash;

    public ReadyHashRow(String id, String contentHash, String overridesKey, String overridesHash) {
        this.id = id;
        this.contentHash = contentHash;
        this.overridesKey = overridesKey;
        this.overridesHash = overridesHash;
    }

    public final String getId() {
        return this.id;
    }

    public final String getContentHash() {
        return this.contentHash;
    }

    public final String getOverridesKey() {
        return this.overridesKey;
    }

    public final String getOverridesHash() {
        return this.overridesHash;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ReadyHashRow)) {
            return false;
        }
        ReadyHashRow other = (ReadyHashRow) object;
        // All four fields must match; Intrinsics.areEqual treats two nulls as equal, so rows with
        // no stored hashes still compare equal when their ids match.
        return Intrinsics.areEqual(this.id, other.id) && Intrinsics.areEqual(this.contentHash, other.contentHash)
            && Intrinsics.areEqual(this.overridesKey, other.overridesKey)
            && Intrinsics.areEqual(this.overridesHash, other.overridesHash);
    }

    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31, a null counting as 0; with all
        // three hashes null and id hash h, the result is h * 31 * 31 * 31.
        int result = this.id.hashCode();
        result = result * 31 + (this.contentHash == null ? 0 : this.contentHash.hashCode());
        result = result * 31 + (this.overridesKey == null ? 0 : this.overridesKey.hashCode());
        return result * 31 + (this.overridesHash == null ? 0 : this.overridesHash.hashCode());
    }

    public String toString() {
        return "ReadyHashRow(id=" + this.id + ", contentHash=" + this.contentHash + ", overridesKey=" + this.overridesKey
            + ", overridesHash=" + this.overridesHash + ")";
    }
}
