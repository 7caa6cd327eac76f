package com.jalvirix.librarydb.db;

/**
 * The keys of one track that a delete needs: the id to delete by, the aggregate keys to mark stale
 * and the match key whose user data may be relinked.
 */
public final class TrackRef {
    private final String id;
    private final String albumTitleKey;
    private final String artistKey;
    private final String genreKey;
    private final String matchKey;

    public TrackRef(String id, String albumTitleKey, String artistKey, String genreKey, String matchKey) {
        this.id = id;
        this.albumTitleKey = albumTitleKey;
        this.artistKey = artistKey;
        this.genreKey = genreKey;
        this.matchKey = matchKey;
    }

    public final String getId() {
        return this.id;
    }

    public final String getAlbumTitleKey() {
        return this.albumTitleKey;
    }

    public final String getArtistKey() {
        return this.artistKey;
    }

    public final String getGenreKey() {
        return this.genreKey;
    }

    public final String getMatchKey() {
        return this.matchKey;
    }
}
