package com.jalvirix.librarydb.db;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Read-side contract, with every query supplied by implementations. Page methods take limit before
 * offset, so swapping the two int arguments compiles but reads the wrong page.
 */
public abstract class OfflineDao {
    public static final Companion Companion = new Companion(null);

    // Member names follow the generated implementation, LibraryDao4.
    public abstract List fetchTracksByAddedPage(int limit, int offset);

    public abstract List fetchTracksByAlbumPage(int limit, int offset);

    public abstract List fetchTracksByArtistPage(int limit, int offset);

    public abstract List fetchTracksByTitlePage(int limit, int offset);

    public abstract List fetchTrackArtistAlbums(String artistKey);

    public abstract List fetchTrackArtistLetters();

    public abstract List fetchTrackArtistsPage(int limit, int offset);

    public abstract List fetchGenreLetters();

    public abstract List fetchAlbumLetters();

    public abstract List countTracksByAlbumKeys(List albumKeys);

    public abstract List fetchAlbumsByAddedPage(int limit, int offset);

    public abstract List fetchAlbumsByGenrePage(int limit, int offset);

    public abstract List fetchAlbumsByTitlePage(int limit, int offset);

    public abstract List fetchAlbumsByArtistPage(int limit, int offset);

    public abstract List fetchArtistAlbums(String artistKey);

    public abstract List countByArtistKeys(List artistKeys);

    public abstract List fetchArtistLetters();

    public abstract List fetchArtistsPage(int limit, int offset);

    public abstract void clearAll();

    public abstract int countAlbums();

    public abstract int countGenreAlbums();

    public abstract int countArtists();

    public abstract int countFavorites();

    public abstract int countTracks();

    public abstract int countTrackArtists();

    public abstract List fetchFavoriteLetters();

    public abstract List fetchFavoritesPage(int limit, int offset);

    public abstract List fetchOfflineTrackIds();

    public abstract void upsert(List rows);

    public abstract List countPlaylistTracks();

    public abstract List fetchPlaylistTrackIds(String playlistId);

    public abstract List fetchPlaylistTracksPage(String playlistId, int limit, int offset);

    public abstract List fetchTrackLetters();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
