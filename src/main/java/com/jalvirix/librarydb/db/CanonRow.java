package com.jalvirix.librarydb.db;

/**
 * One distinct (artist_key, album_canon) pair of the track table. Its one reader, BrowseIndexer,
 * groups by getArtistKey() and writes artist_album rows (group key, value), so getArtistKey()
 * holds the artist_key and getAlbumCanon() the album_canon.
 */
public final class CanonRow {
    private final String artistKey;
    private final String albumCanon;

    public CanonRow(String artistKey, String albumCanon) {
        this.artistKey = artistKey;
        this.albumCanon = albumCanon;
    }

    public final String getArtistKey() {
        return this.artistKey;
    }

    public final String getAlbumCanon() {
        return this.albumCanon;
    }
}
