/*
 * Immutable holder for one offline_track row that carries only an id. Equality, hash and text form
 * all come from that single id, so two instances with the same id are equal and hash alike, and so
 * are two with a null id.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the offline_track table, with one field per column in column order.
 */
public final class OfflineTrackEntity {
    private final String id;

    public OfflineTrackEntity(String id) {
        this.id = id;
    }

    public final String getId() {
        return this.id;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof OfflineTrackEntity)) {
            return false;
        }
        OfflineTrackEntity other = (OfflineTrackEntity) object;
        return java.util.Objects.equals(this.id, other.id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id);
    }

    @Override
    public String toString() {
        return "OfflineTrackEntity(" + "id=" + this.id + ")";
    }
}
