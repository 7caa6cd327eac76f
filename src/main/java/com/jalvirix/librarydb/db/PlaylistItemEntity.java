/*
 * Immutable value of three fields set once in the constructor, then compared, hashed and printed
 * by all three, so two rows with the same values act as one in sets and maps.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the playlist_item table, with one field per column in column order.
 */
public final class PlaylistItemEntity {
    private final String playlistId;
    private final int position;
    private final String userKey;

    public PlaylistItemEntity(String playlistId, int position, String userKey) {
        this.playlistId = playlistId;
        this.position = position;
        this.userKey = userKey;
    }

    public final String getPlaylistId() {
        return this.playlistId;
    }

    public final int getPosition() {
        return this.position;
    }

    public final String getUserKey() {
        return this.userKey;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PlaylistItemEntity)) {
            return false;
        }
        PlaylistItemEntity other = (PlaylistItemEntity) object;
        // Equal only when playlistId, position and userKey all match; Objects.equals lets either
        // string be null, so two null userKeys count as equal.
        return java.util.Objects.equals(this.playlistId, other.playlistId)
            && this.position == other.position
            && java.util.Objects.equals(this.userKey, other.userKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps equal rows in the same
        // hash bucket.
        return java.util.Objects.hash(playlistId, position, userKey);
    }

    @Override
    public String toString() {
        return "PlaylistItemEntity(" + "playlistId=" + this.playlistId + ", " + "position=" + this.position + ", " + "userKey=" + this.userKey + ")";
    }
}
