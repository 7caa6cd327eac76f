package com.jalvirix.librarydb.db;

/**
 * One distinct (artist_key, album_canon) pair of the track table. Its one reader, BrowseIndexer,
 * groups by getAlbumCanon() and writes artist_album rows (group key, value), so getAlbumCanon()
 * holds the artist_key and getAlbumKey() the album_canon.
 */
public final class CanonRow {
    private final String albumCanon;
    private final String albumKey;

    public CanonRow(String albumCanon, String albumKey) {
        this.albumCanon = albumCanon;
        this.albumKey = albumKey;
    }

    public final String getAlbumCanon() {
        return this.albumCanon;
    }

    public final String getAlbumKey() {
        return this.albumKey;
    }
}
