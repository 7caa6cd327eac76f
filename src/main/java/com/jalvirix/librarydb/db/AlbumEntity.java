package com.jalvirix.librarydb.db;

/**
 * One row of the album table, with one field per column in column order.
 */
public final class AlbumEntity {
    private final String albumKey;
    private final String title;
    private final String titleKey;
    private final String displayArtist;
    private final boolean multipleArtists;
    private final Integer year;
    private final int trackCount;
    private final long durationMs;
    private final String coverTrackId;
    private final String artistSort;
    private final String titleSort;
    private final String titleLetter;
    private final Long firstAddedAt;
    private final String genre;
    private final String genreSort;
    private final Long lastAddedAt;

    public AlbumEntity(String albumKey, String title, String titleKey, String displayArtist, boolean multipleArtists, Integer year, int trackCount, long durationMs, String coverTrackId, String artistSort, String titleSort, String titleLetter, Long firstAddedAt, String genre, String genreSort, Long lastAddedAt) {
        this.albumKey = albumKey;
        this.title = title;
        this.titleKey = titleKey;
        this.displayArtist = displayArtist;
        this.multipleArtists = multipleArtists;
        this.year = year;
        this.trackCount = trackCount;
        this.durationMs = durationMs;
        this.coverTrackId = coverTrackId;
        this.artistSort = artistSort;
        this.titleSort = titleSort;
        this.titleLetter = titleLetter;
        this.firstAddedAt = firstAddedAt;
        this.genre = genre;
        this.genreSort = genreSort;
        this.lastAddedAt = lastAddedAt;
    }

    public final String getAlbumKey() {
        return this.albumKey;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getTitleKey() {
        return this.titleKey;
    }

    public final String getDisplayArtist() {
        return this.displayArtist;
    }

    public final boolean getMultipleArtists() {
        return this.multipleArtists;
    }

    public final Integer getYear() {
        return this.year;
    }

    public final int getTrackCount() {
        return this.trackCount;
    }

    public final long getDurationMs() {
        return this.durationMs;
    }

    public final String getCoverTrackId() {
        return this.coverTrackId;
    }

    public final String getArtistSort() {
        return this.artistSort;
    }

    public final String getTitleSort() {
        return this.titleSort;
    }

    public final String getTitleLetter() {
        return this.titleLetter;
    }

    public final Long getFirstAddedAt() {
        return this.firstAddedAt;
    }

    public final String getGenre() {
        return this.genre;
    }

    public final String getGenreSort() {
        return this.genreSort;
    }

    public final Long getLastAddedAt() {
        return this.lastAddedAt;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AlbumEntity)) {
            return false;
        }
        AlbumEntity other = (AlbumEntity) object;
        return java.util.Objects.equals(this.albumKey, other.albumKey)
            && java.util.Objects.equals(this.title, other.title)
            && java.util.Objects.equals(this.titleKey, other.titleKey)
            && java.util.Objects.equals(this.displayArtist, other.displayArtist)
            && this.multipleArtists == other.multipleArtists
            && java.util.Objects.equals(this.year, other.year)
            && this.trackCount == other.trackCount
            && this.durationMs == other.durationMs
            && java.util.Objects.equals(this.coverTrackId, other.coverTrackId)
            && java.util.Objects.equals(this.artistSort, other.artistSort)
            && java.util.Objects.equals(this.titleSort, other.titleSort)
            && java.util.Objects.equals(this.titleLetter, other.titleLetter)
            && java.util.Objects.equals(this.firstAddedAt, other.firstAddedAt)
            && java.util.Objects.equals(this.genre, other.genre)
            && java.util.Objects.equals(this.genreSort, other.genreSort)
            && java.util.Objects.equals(this.lastAddedAt, other.lastAddedAt);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(albumKey, title, titleKey, displayArtist, multipleArtists, year, trackCount, durationMs, coverTrackId, artistSort, titleSort, titleLetter, firstAddedAt, genre, genreSort, lastAddedAt);
    }

    @Override
    public String toString() {
        return "AlbumEntity(" + "albumKey=" + this.albumKey + ", " + "title=" + this.title + ", " + "titleKey=" + this.titleKey + ", " + "displayArtist=" + this.displayArtist + ", " + "multipleArtists=" + this.multipleArtists + ", " + "year=" + this.year + ", " + "trackCount=" + this.trackCount + ", " + "durationMs=" + this.durationMs + ", " + "coverTrackId=" + this.coverTrackId + ", " + "artistSort=" + this.artistSort + ", " + "titleSort=" + this.titleSort + ", " + "titleLetter=" + this.titleLetter + ", " + "firstAddedAt=" + this.firstAddedAt + ", " + "genre=" + this.genre + ", " + "genreSort=" + this.genreSort + ", " + "lastAddedAt=" + this.lastAddedAt + ")";
    }
}
