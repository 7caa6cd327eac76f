/*
 * Holds one genre record as an immutable value made of key, display name and track count. Equality
 * and hashing run over all three fields, so instances can serve as map keys.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the genre table, with one field per column in column order.
 */
public final class GenreEntity {
    private final String genreKey;
    private final String displayName;
    private final int trackCount;

    public GenreEntity(String genreKey, String displayName, int trackCount) {
        this.genreKey = genreKey;
        this.displayName = displayName;
        this.trackCount = trackCount;
    }

    public final String getGenreKey() {
        return this.genreKey;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final int getTrackCount() {
        return this.trackCount;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof GenreEntity)) {
            return false;
        }
        GenreEntity other = (GenreEntity) object;
        // All three fields must match: the same key and name with a trackCount of 3 against 4
        // gives two unequal values, and a null key equals only a null key.
        return java.util.Objects.equals(this.genreKey, other.genreKey)
            && java.util.Objects.equals(this.displayName, other.displayName)
            && this.trackCount == other.trackCount;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals uses.
        return java.util.Objects.hash(genreKey, displayName, trackCount);
    }

    @Override
    public String toString() {
        return "GenreEntity(" + "genreKey=" + this.genreKey + ", " + "displayName=" + this.displayName + ", " + "trackCount=" + this.trackCount + ")";
    }
}
