/*
 * Holds an artist key with its track and album counts, compared, hashed and printed by all three
 * fields.
 */
package com.jalvirix.librarydb.db;

/**
 * An artist key with its track and album counts.
 */
public final class ArtistCountRow {
    private final String key;
    private final int tracks;
    private final int albums;

    public ArtistCountRow(String key, int tracks, int albums) {
        this.key = key;
        this.tracks = tracks;
        this.albums = albums;
    }

    public final String getKey() {
        return this.key;
    }

    public final int getTracks() {
        return this.tracks;
    }

    public final int getAlbums() {
        return this.albums;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ArtistCountRow)) {
            return false;
        }
        ArtistCountRow other = (ArtistCountRow) object;
        // Both counts take part: ("k", 10, 2) and ("k", 10, 3) differ, so rows for the same key
        // with other counts are not equal.
        return java.util.Objects.equals(this.key, other.key)
            && this.tracks == other.tracks
            && this.albums == other.albums;
    }

    @Override
    public int hashCode() {
        // Boxes the two counts with the key into one hash, matching the fields that equals checks.
        return java.util.Objects.hash(key, tracks, albums);
    }

    @Override
    public String toString() {
        return "ArtistCountRow(" + "key=" + this.key + ", " + "tracks=" + this.tracks + ", " + "albums=" + this.albums + ")";
    }
}
