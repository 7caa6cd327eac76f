/*
 * Abstract contract for the library's list, count and letter-index queries, plus two writes on
 * offline_track, clearAll and upsert. OfflineDaoImpl supplies every body. A caller pages a list
 * with limit and offset and sizes it with the matching count method, and the implementation builds
 * those results over the same rows.
 */
package com.jalvirix.librarydb.db;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Read-side contract, with every query supplied by implementations. Page methods take limit before
 * offset, so swapping the two int arguments compiles but reads the wrong page.
 */
public abstract class OfflineDao {
    /**
     * Static Companion instance built through the marker constructor. The Companion class holds no
     * state.
     */
    public static final Companion Companion = new Companion(null);

    // Member names follow the generated implementation, OfflineDaoImpl.
    public abstract List<TrackEntity> fetchTracksByAddedPage(int limit, int offset);

    public abstract List<TrackEntity> fetchTracksByAlbumPage(int limit, int offset);

    public abstract List<TrackEntity> fetchTracksByArtistPage(int limit, int offset);

    public abstract List<TrackEntity> fetchTracksByTitlePage(int limit, int offset);

    public abstract List<AlbumSummary> fetchTrackArtistAlbums(String artistKey);

    public abstract List<LetterCount> fetchTrackArtistLetters();

    public abstract List<TrackArtistRow> fetchTrackArtistsPage(int limit, int offset);

    public abstract List<LetterCount> fetchGenreLetters();

    public abstract List<LetterCount> fetchAlbumLetters();

    /**
     * One AlbumKeyRow per key that has visible tracks. Keys without any are left out rather than
     * reported as zero.
     */
    public abstract List<AlbumKeyRow> countTracksByAlbumKeys(List<String> albumKeys);

    public abstract List<AlbumEntity> fetchAlbumsByAddedPage(int limit, int offset);

    public abstract List<AlbumEntity> fetchAlbumsByGenrePage(int limit, int offset);

    public abstract List<AlbumEntity> fetchAlbumsByTitlePage(int limit, int offset);

    public abstract List<AlbumEntity> fetchAlbumsByArtistPage(int limit, int offset);

    public abstract List<AlbumSummary> fetchArtistAlbums(String artistKey);

    public abstract List<ArtistCountRow> countByArtistKeys(List<String> artistKeys);

    public abstract List<LetterCount> fetchArtistLetters();

    public abstract List<ArtistEntity> fetchArtistsPage(int limit, int offset);

    public abstract void clearAll();

    public abstract int countAlbums();

    public abstract int countGenreAlbums();

    public abstract int countArtists();

    public abstract int countFavorites();

    public abstract int countTracks();

    public abstract int countTrackArtists();

    public abstract List<LetterCount> fetchFavoriteLetters();

    public abstract List<TrackEntity> fetchFavoritesPage(int limit, int offset);

    public abstract List<String> fetchOfflineTrackIds();

    /**
     * Raw List parameter, so the element type is not checked at compile time. The implementation
     * hands the list to its insert adapter unchanged.
     */
    public abstract void upsert(List rows);

    /**
     * Reuses AlbumKeyRow for playlist counts, with the playlist id in its first field.
     */
    public abstract List<AlbumKeyRow> countPlaylistTracks();

    public abstract List<String> fetchPlaylistTrackIds(String playlistId);

    public abstract List<TrackEntity> fetchPlaylistTracksPage(String playlistId, int limit, int offset);

    public abstract List<LetterCount> fetchTrackLetters();

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored, and the call goes straight to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
