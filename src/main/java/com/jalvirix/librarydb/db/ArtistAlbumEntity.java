/*
 * Holds one artist_album row linking an artist key to a canonical album key. Equality and hash
 * cover both keys, so the same link added twice collapses to one in a set.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the artist_album table, with one field per column in column order.
 */
public final class ArtistAlbumEntity {
    private final String artistKey;
    private final String albumCanon;

    public ArtistAlbumEntity(String artistKey, String albumCanon) {
        this.artistKey = artistKey;
        this.albumCanon = albumCanon;
    }

    public final String getArtistKey() {
        return this.artistKey;
    }

    public final String getAlbumCanon() {
        return this.albumCanon;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ArtistAlbumEntity)) {
            return false;
        }
        ArtistAlbumEntity other = (ArtistAlbumEntity) object;
        // Both keys go through Objects.equals, so null keys match each other, while the link ("a",
        // "x") differs from ("a", "y").
        return java.util.Objects.equals(this.artistKey, other.artistKey)
            && java.util.Objects.equals(this.albumCanon, other.albumCanon);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(artistKey, albumCanon);
    }

    @Override
    public String toString() {
        return "ArtistAlbumEntity(" + "artistKey=" + this.artistKey + ", " + "albumCanon=" + this.albumCanon + ")";
    }
}
