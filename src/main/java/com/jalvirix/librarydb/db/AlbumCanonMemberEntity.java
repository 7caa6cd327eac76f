/*
 * Holds one album_canon_member row, pairing an album key with its canonical album key. Equality
 * and hashing cover both fields, so two rows with the same pair count as one in sets and maps.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the album_canon_member table, with one field per column in column order.
 */
public final class AlbumCanonMemberEntity {
    private final String albumKey;
    private final String albumCanon;

    public AlbumCanonMemberEntity(String albumKey, String albumCanon) {
        this.albumKey = albumKey;
        this.albumCanon = albumCanon;
    }

    public final String getAlbumKey() {
        return this.albumKey;
    }

    public final String getAlbumCanon() {
        return this.albumCanon;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AlbumCanonMemberEntity)) {
            return false;
        }
        AlbumCanonMemberEntity other = (AlbumCanonMemberEntity) object;
        // Objects.equals lets null fields match: two entities whose albumCanon values are both
        // null but whose keys agree are equal.
        return java.util.Objects.equals(this.albumKey, other.albumKey)
            && java.util.Objects.equals(this.albumCanon, other.albumCanon);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(albumKey, albumCanon);
    }

    @Override
    public String toString() {
        return "AlbumCanonMemberEntity(" + "albumKey=" + this.albumKey + ", " + "albumCanon=" + this.albumCanon + ")";
    }
}
