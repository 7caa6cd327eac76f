/*
 * Immutable row of an artist key and sort key with two int counts; equals, hashCode and toString
 * use all four fields, so rows with the same key but different counts are not equal.
 */
package com.jalvirix.librarydb.db;

/**
 * One artist row: its key and sort key with its track and album counts.
 */

public final class TrackArtistRow {
    private final String artistKey;
    private final String artistSort;
    private final int trackCount;
    private final int albumCount;
    /**
     * Counts are stored as given, and nothing here checks that they are non-negative.
     */
    public TrackArtistRow(String artistKey, String artistSort, int trackCount, int albumCount) {
        this.artistKey = artistKey;
        this.artistSort = artistSort;
        this.trackCount = trackCount;
        this.albumCount = albumCount;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public String getArtistKey() {
        return artistKey;
    }
    public String getArtistSort() {
        return artistSort;
    }

    public int getTrackCount() {
        return trackCount;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TrackArtistRow)) return false;
        TrackArtistRow other = (TrackArtistRow) o;
        if (!java.util.Objects.equals(this.artistKey, other.artistKey)) return false;
        if (!java.util.Objects.equals(this.artistSort, other.artistSort)) return false;
        // Counts are primitives, compared directly with !=.
        if (this.trackCount != other.trackCount) return false;
        if (this.albumCount != other.albumCount) return false;
        return true;
    }

    /**
     * Objects.hashCode boxes each count to an Integer whose hash is the value itself: with null
     * key and sort, trackCount 3 and albumCount 1, the steps give 0, 0, 3, then 3*31+1 = 94.
     */
    @Override public int hashCode() {
        int result = java.util.Objects.hashCode(artistKey);
        result = 31 * result + java.util.Objects.hashCode(artistSort);
        result = 31 * result + java.util.Objects.hashCode(trackCount);
        result = 31 * result + java.util.Objects.hashCode(albumCount);
        return result;
    }

    @Override public String toString() {
        return "TrackArtistRow(" + "artistKey=" + artistKey + ", " + "artistSort=" + artistSort + ", " + "trackCount=" + trackCount + ", " + "albumCount=" + albumCount + ")";
    }
}
