/*
 * Immutable holder for one result row of UserDaoImpl.trackUserRows. It pairs a track id with the
 * rating, favorite flag, play count, last-played time and resume position from the user row that
 * the track's user key points to. All six values are set once in the constructor and afterwards
 * only read.
 */
package com.jalvirix.librarydb.db;

/** (track id, rating, favorite, play_count, last_played_at, position) of a track and its user row. */
public final class TrackUserRow {
    private final String trackId;
    private final int rating;
    private final boolean favorite;
    private final int playCount;
    private final long lastPlayedAt;
    private final long position;

    public TrackUserRow(String trackId, int rating, boolean favorite, int playCount, long lastPlayedAt, long position) {
        this.trackId = trackId;
        this.rating = rating;
        this.favorite = favorite;
        this.playCount = playCount;
        this.lastPlayedAt = lastPlayedAt;
        this.position = position;
    }

    public String getTrackId() {
        return trackId;
    }

    public int getRating() {
        return rating;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public int getPlayCount() {
        return playCount;
    }

    public long getLastPlayedAt() {
        return lastPlayedAt;
    }

    public long getPosition() {
        return position;
    }
}
