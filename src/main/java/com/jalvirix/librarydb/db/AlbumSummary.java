/*
 * Holds one album in an artist's album list, built from seven fields and compared, hashed and
 * printed by all seven. Two summaries that differ only in cover track or sort key are therefore
 * not equal.
 */
package com.jalvirix.librarydb.db;

/**
 * An album as listed under an artist: canonical key, album key, title, year, track count, cover track and sort key.
 */
public final class AlbumSummary {
    private final String albumCanon;
    private final String albumKey;
    private final String title;
    /**
     * Boxed so an album without a year can hold null; equals compares it with Objects.equals, so
     * two null years match.
     */
    private final Integer year;
    /**
     * A primitive, so it is compared with == and is never null.
     */
    private final int trackCount;
    private final String coverTrackId;
    private final String albumSort;

    public AlbumSummary(String albumCanon, String albumKey, String title, Integer year, int trackCount, String coverTrackId, String albumSort) {
        this.albumCanon = albumCanon;
        this.albumKey = albumKey;
        this.title = title;
        this.year = year;
        this.trackCount = trackCount;
        this.coverTrackId = coverTrackId;
        this.albumSort = albumSort;
    }

    public final String getAlbumCanon() {
        return this.albumCanon;
    }

    public final String getAlbumKey() {
        return this.albumKey;
    }

    public final String getTitle() {
        return this.title;
    }

    public final Integer getYear() {
        return this.year;
    }

    public final int getTrackCount() {
        return this.trackCount;
    }

    public final String getCoverTrackId() {
        return this.coverTrackId;
    }

    public final String getAlbumSort() {
        return this.albumSort;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AlbumSummary)) {
            return false;
        }
        AlbumSummary other = (AlbumSummary) object;
        // Each nullable field goes through Objects.equals. A summary is never equal to null,
        // because instanceof is false for it.
        return java.util.Objects.equals(this.albumCanon, other.albumCanon)
            && java.util.Objects.equals(this.albumKey, other.albumKey)
            && java.util.Objects.equals(this.title, other.title)
            && java.util.Objects.equals(this.year, other.year)
            && this.trackCount == other.trackCount
            && java.util.Objects.equals(this.coverTrackId, other.coverTrackId)
            && java.util.Objects.equals(this.albumSort, other.albumSort);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, boxing year and trackCount, so equal
        // summaries hash alike and work as map keys.
        return java.util.Objects.hash(albumCanon, albumKey, title, year, trackCount, coverTrackId, albumSort);
    }

    @Override
    public String toString() {
        // Null fields print as the word null, e.g. year=null for an album with no year.
        return "AlbumSummary(" + "albumCanon=" + this.albumCanon + ", " + "albumKey=" + this.albumKey + ", " + "title=" + this.title + ", " + "year=" + this.year + ", " + "trackCount=" + this.trackCount + ", " + "coverTrackId=" + this.coverTrackId + ", " + "albumSort=" + this.albumSort + ")";
    }
}
