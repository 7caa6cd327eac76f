package com.jalvirix.librarydb.db;

/**
 * One spelling of an artist (or genre) key: the display name and sort name seen on its tracks and
 * how many tracks carry that spelling.
 */
public final class ArtistRow {
    private final String artistKey;
    private final String displayName;
    private final String sortName;
    private final int count;

    public ArtistRow(String artistKey, String displayName, String sortName, int count) {
        this.artistKey = artistKey;
        this.displayName = displayName;
        this.sortName = sortName;
        this.count = count;
    }

    public final String getArtistKey() {
        return this.artistKey;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getSortName() {
        return this.sortName;
    }

    public final int getCount() {
        return this.count;
    }
}
