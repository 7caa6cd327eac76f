/*
 * Immutable value of six fields for one staged remote track, with equals, hashCode and toString
 * all covering every field.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the remote_track_staging table, with one field per column in column order.
 */
public final class RemoteTrackStagingEntity {
    private final String serverId;
    private final String id;
    /**
     * contentHash, payload and userKey are plain strings stored as given; nothing here checks or
     * parses them.
     */
    private final String contentHash;
    private final String payload;
    /**
     * A boxed Integer, so a staged row can carry no rating at all (null), which is distinct from a
     * rating of 0.
     */
    private final Integer serverRating;
    private final String userKey;

    public RemoteTrackStagingEntity(String serverId, String id, String contentHash, String payload, Integer serverRating, String userKey) {
        this.serverId = serverId;
        this.id = id;
        this.contentHash = contentHash;
        this.payload = payload;
        this.serverRating = serverRating;
        this.userKey = userKey;
    }

    public final String getServerId() {
        return this.serverId;
    }

    public final String getId() {
        return this.id;
    }

    public final String getContentHash() {
        return this.contentHash;
    }

    public final String getPayload() {
        return this.payload;
    }

    public final Integer getServerRating() {
        return this.serverRating;
    }

    public final String getUserKey() {
        return this.userKey;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof RemoteTrackStagingEntity)) {
            return false;
        }
        RemoteTrackStagingEntity other = (RemoteTrackStagingEntity) object;
        // Objects.equals on every field, including the boxed serverRating, compares Integer values
        // rather than references and treats two nulls as equal.
        return java.util.Objects.equals(this.serverId, other.serverId)
            && java.util.Objects.equals(this.id, other.id)
            && java.util.Objects.equals(this.contentHash, other.contentHash)
            && java.util.Objects.equals(this.payload, other.payload)
            && java.util.Objects.equals(this.serverRating, other.serverRating)
            && java.util.Objects.equals(this.userKey, other.userKey);
    }

    @Override
    public int hashCode() {
        // Objects.hash puts the six fields into an array in declaration order; a null field
        // contributes 0.
        return java.util.Objects.hash(serverId, id, contentHash, payload, serverRating, userKey);
    }

    @Override
    public String toString() {
        // Prints the whole payload, so the string grows with the staged data.
        return "RemoteTrackStagingEntity(" + "serverId=" + this.serverId + ", " + "id=" + this.id + ", " + "contentHash=" + this.contentHash + ", " + "payload=" + this.payload + ", " + "serverRating=" + this.serverRating + ", " + "userKey=" + this.userKey + ")";
    }
}
