/*
 * Immutable value that pairs a track id with its user key, and is compared, hashed and printed by
 * both fields together.
 */
package com.jalvirix.librarydb.db;

/**
 * A track id with its user key.
 */
public final class TrackKeyRow {
    private final String id;
    private final String userKey;

    public TrackKeyRow(String id, String userKey) {
        this.id = id;
        this.userKey = userKey;
    }

    public final String getId() {
        return this.id;
    }

    public final String getUserKey() {
        return this.userKey;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof TrackKeyRow)) {
            return false;
        }
        TrackKeyRow other = (TrackKeyRow) object;
        // Objects.equals lets two rows with null ids or null keys match each other instead of
        // throwing.
        return java.util.Objects.equals(this.id, other.id)
            && java.util.Objects.equals(this.userKey, other.userKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal rows always give equal hash
        // codes.
        return java.util.Objects.hash(id, userKey);
    }

    @Override
    public String toString() {
        return "TrackKeyRow(" + "id=" + this.id + ", " + "userKey=" + this.userKey + ")";
    }
}
