package com.jalvirix.librarydb.db;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Read-side contract, with every query supplied by implementations. Page methods take limit before
 * offset, so swapping the two int arguments compiles but reads the wrong page.
 */
public abstract class LibraryReadDao {
    public static final Companion Companion = new Companion(null);

    public abstract int countArtists();

    public abstract int countAlbums();

    public abstract int countTracks();

    public abstract int countGenres();

    public abstract int countPlaylists();

    public abstract int countFolders();

    public abstract List fetchRecent();

    public abstract List fetchFavorites();

    public abstract List fetchDownloads();

    public abstract List fetchByKeys(List<String> keys);

    public abstract List findByKey(String key);

    public abstract List findByName(String name);

    public abstract List findByLetter(String letter);

    public abstract List searchPage(String query, int limit, int offset);

    public abstract List fetchArtistPage(int limit, int offset);

    public abstract List fetchAlbumPage(int limit, int offset);

    public abstract List fetchGenrePage(int limit, int offset);

    public abstract List fetchTrackPage(int limit, int offset);

    public abstract List fetchYearPage(int limit, int offset);

    public abstract List fetchFolderPage(int limit, int offset);

    public abstract List fetchPlaylistPage(int limit, int offset);

    public abstract List fetchRecentPage(int limit, int offset);

    public abstract List fetchFavoritePage(int limit, int offset);

    public abstract List fetchDownloadPage(int limit, int offset);

    public abstract List fetchMappedPage(int limit, int offset);

    public abstract List<String> fetchAllMappedHashes();

    /**
     * Only hashes for the given kinds, while fetchAllMappedHashes takes no filter.
     */
    public abstract List<String> fetchMappedHashes(List<String> kinds);

    public abstract List<LibraryCount> mappedArtistCounts();

    public abstract List fetchAllPlaylists();

    public abstract List fetchAllAlbums();

    public abstract List fetchAllGenres();

    /**
     * deleteByKeys and clearAll are the only writes in this otherwise read-only contract.
     */
    public abstract void deleteByKeys(List<String> keys);

    public abstract void clearAll();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
