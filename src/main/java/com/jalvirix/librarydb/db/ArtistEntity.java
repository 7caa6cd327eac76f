package com.jalvirix.librarydb.db;

/**
 * One row of the artist table, with one field per column in column order.
 */
public final class ArtistEntity {
    private final String artistKey;
    private final String displayName;
    private final String artistSort;
    private final String letter;
    private final int trackCount;
    private final int albumCount;

    public ArtistEntity(String artistKey, String displayName, String artistSort, String letter, int trackCount, int albumCount) {
        this.artistKey = artistKey;
        this.displayName = displayName;
        this.artistSort = artistSort;
        this.letter = letter;
        this.trackCount = trackCount;
        this.albumCount = albumCount;
    }

    public final String getArtistKey() {
        return this.artistKey;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getArtistSort() {
        return this.artistSort;
    }

    public final String getLetter() {
        return this.letter;
    }

    public final int getTrackCount() {
        return this.trackCount;
    }

    public final int getAlbumCount() {
        return this.albumCount;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ArtistEntity)) {
            return false;
        }
        ArtistEntity other = (ArtistEntity) object;
        return java.util.Objects.equals(this.artistKey, other.artistKey)
            && java.util.Objects.equals(this.displayName, other.displayName)
            && java.util.Objects.equals(this.artistSort, other.artistSort)
            && java.util.Objects.equals(this.letter, other.letter)
            && this.trackCount == other.trackCount
            && this.albumCount == other.albumCount;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(artistKey, displayName, artistSort, letter, trackCount, albumCount);
    }

    @Override
    public String toString() {
        return "ArtistEntity(" + "artistKey=" + this.artistKey + ", " + "displayName=" + this.displayName + ", " + "artistSort=" + this.artistSort + ", " + "letter=" + this.letter + ", " + "trackCount=" + this.trackCount + ", " + "albumCount=" + this.albumCount + ")";
    }
}
