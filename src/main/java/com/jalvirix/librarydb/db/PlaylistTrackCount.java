/*
 * Read-only pair built once from a query result; it has no equals or hashCode, so two instances
 * with the same values compare by identity.
 */
package com.jalvirix.librarydb.db;

/** (playlist_id, track count) of one playlist. */
public final class PlaylistTrackCount {
    private final String playlistId;
    private final int trackCount;

    public PlaylistTrackCount(String playlistId, int trackCount) {
        this.playlistId = playlistId;
        this.trackCount = trackCount;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public int getTrackCount() {
        return trackCount;
    }
}
