/*
 * Holds an album key and its track count, compared and hashed by both fields.
 */
package com.jalvirix.librarydb.db;

/**
 * An album key with its track count.
 */
public final class AlbumKeyRow {
    private final String key;
    private final int count;

    public AlbumKeyRow(String key, int count) {
        this.key = key;
        this.count = count;
    }

    public final String getKey() {
        return this.key;
    }

    public final int getCount() {
        return this.count;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AlbumKeyRow)) {
            return false;
        }
        AlbumKeyRow other = (AlbumKeyRow) object;
        // The count takes part in equality: rows ("a", 3) and ("a", 4) are different, so a set of
        // rows can hold the same key twice.
        return java.util.Objects.equals(this.key, other.key)
            && this.count == other.count;
    }

    @Override
    public int hashCode() {
        // The hash is built from the same two fields that equals checks, so equal rows always hash
        // alike.
        return java.util.Objects.hash(key, count);
    }

    @Override
    public String toString() {
        return "AlbumKeyRow(" + "key=" + this.key + ", " + "count=" + this.count + ")";
    }
}
