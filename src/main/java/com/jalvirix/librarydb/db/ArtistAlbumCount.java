package com.jalvirix.librarydb.db;

/** Number of playable tracks of one track artist on one album. */
public final class ArtistAlbumCount {
    private final String artistKey;
    private final String albumKey;
    private final int count;

    public ArtistAlbumCount(String artistKey, String albumKey, int count) {
        this.artistKey = artistKey;
        this.albumKey = albumKey;
        this.count = count;
    }

    public final String getArtistKey() {
        return this.artistKey;
    }

    public final String getAlbumKey() {
        return this.albumKey;
    }

    public final int getCount() {
        return this.count;
    }
}
