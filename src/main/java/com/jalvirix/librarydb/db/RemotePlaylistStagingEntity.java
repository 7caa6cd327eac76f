/*
 * Immutable value of three strings set once in the constructor, with equals, hashCode and toString
 * over all of them, so identical staged rows compare equal.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the remote_playlist_staging table, with one field per column in column order.
 */
public final class RemotePlaylistStagingEntity {
    private final String serverId;
    private final String id;
    /**
     * Kept as one string; this class neither parses nor checks it.
     */
    private final String payload;

    public RemotePlaylistStagingEntity(String serverId, String id, String payload) {
        this.serverId = serverId;
        this.id = id;
        this.payload = payload;
    }

    public final String getServerId() {
        return this.serverId;
    }

    public final String getId() {
        return this.id;
    }

    public final String getPayload() {
        return this.payload;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof RemotePlaylistStagingEntity)) {
            return false;
        }
        RemotePlaylistStagingEntity other = (RemotePlaylistStagingEntity) object;
        // Each field is compared with Objects.equals, so a null value matches only another null.
        return java.util.Objects.equals(this.serverId, other.serverId)
            && java.util.Objects.equals(this.id, other.id)
            && java.util.Objects.equals(this.payload, other.payload);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same three fields that equals compares, in declaration order.
        return java.util.Objects.hash(serverId, id, payload);
    }

    @Override
    public String toString() {
        return "RemotePlaylistStagingEntity(" + "serverId=" + this.serverId + ", " + "id=" + this.id + ", " + "payload=" + this.payload + ")";
    }
}
