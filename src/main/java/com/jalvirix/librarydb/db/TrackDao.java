/*
 * Declares the track-library queries as abstract members that an implementation supplies, and adds
 * final members built on them. The list lookups by match key, id and title key, and the count by
 * ids, split their input into chunks so each protected query sees a bounded list. The other final
 * members are aliases, calls with Integer.MAX_VALUE and offset 0 that fetch every row, and static
 * $default helpers for the four queries that take only a limit.
 */
package com.jalvirix.librarydb.db;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Abstract DAO. Each final batched method passes its list through CollectionsKt.S with 900, calls the
 * matching protected method for every batch returned, and concatenates the results in batch order.
 */
public abstract class TrackDao {
    /**
     * The single shared Companion instance; its class has no fields.
     */
    public static final Companion Companion= new Companion(null);
    public abstract List getTracksPage(int limit, int offset);
    public abstract List<LetterCount> getTitleLettersByTrackArtist(String trackArtistKey);
    public abstract List getFolderTrackCounts(String libraryId);
    public abstract List<ArtistRow> getTrackArtistSpellings(List<String> keys);
    public abstract List getFolderTrackCountsBelow(String libraryId, String fromKey, String toKey) ;
    public abstract void deleteTracks(List trackIds);
    public abstract String findFolderPathBelow(String libraryId, String fromKey, String toKey);

    /**
     * Splits matchKeys into consecutive lists of at most 900: 2,000 keys give lists of 900, 900
     * and 200, and so three queryByMatchKeys calls. An empty list gives no chunks, so no query
     * runs and the result is empty. Keys are not de-duplicated, and rows arrive in chunk order,
     * each chunk as its query returns it.
     */
    public final List<TrackEntity> findByMatchKeys(List<String> matchKeys) {
        List<TrackEntity> result = new ArrayList();
        for (java.util.List batch : CollectionsKt.chunked(matchKeys, 900))
            result.addAll(queryByMatchKeys(batch));
        return result;
    }

    public abstract String findFolderPathIn(String libraryId, String folderKey);

    /**
     * Receives one chunk of at most 900 keys from findByMatchKeys, and is not called when the
     * input list is empty.
     */
    protected abstract List queryByMatchKeys(List matchKeys);

    public abstract List getFolderOrderRows(String libraryId, String folderKey);
    public abstract List getTracksInFolder(String libraryId, String folderKey, int limit);
    public abstract List getTrackRowsByFilter(String libraryId, String fromKey, String toKey, int limit);
    public abstract List<LetterCount> getTitleLettersByGenre(String genreKey);
    public abstract List getGenreSpellings(List genreKeys);
    public abstract List<TrackEntity> getTracksByGenrePage(String genreKey, int limit, int offset);
    public abstract List<TrackEntity> getTracksByGenrePageDesc(String genreKey, int limit, int offset);
    public abstract TrackEntity getTrackById(String id);

    /** Batched lookup by id. */
    public final List<TrackEntity> getTracksByIds(List<String> ids) {
        List<TrackEntity> result = new ArrayList();
        // Each list of at most 900 ids goes to queryTracksByIds and its rows are appended, so rows
        // for the first 900 ids come before the rest, whatever order each query uses.
        for (java.util.List batch : CollectionsKt.chunked(ids, 900))
            result.addAll(queryTracksByIds(batch));
        return result;
    }

    protected abstract List queryTracksByIds(List ids);
    /** Batched lookup by id. */
    public final List getAlbumsByIds(List ids) {
        List result = new ArrayList();
        // Each chunk of up to 900 ids goes to queryAlbumsByIds, so with 901 ids the second call
        // gets a single id. The Iterable cast only gives the loop a typed element and leaves the
        // chunks unchanged.
        for (java.util.List batch : (Iterable<java.util.List>) CollectionsKt.chunked(ids, 900))
            result.addAll(queryAlbumsByIds(batch));
        return result;
    }

    protected abstract List queryAlbumsByIds(List ids);
    public abstract List getAlbumsPage(int limit, int offset);

    /** Batched lookup by id. */
    public final List getArtistsByIds(List ids) {
        List result = new ArrayList();
        // Artist lookups use the same 900-id chunks through queryArtistsByIds. An id that sits in
        // two chunks is looked up in both, so its row can appear twice.
        for (java.util.List batch : (Iterable<java.util.List>) CollectionsKt.chunked(ids, 900))
            result.addAll(queryArtistsByIds(batch));
        return result;
    }

    public abstract List getArtistByKey(String key);

    protected abstract List queryArtistsByIds(List ids);
    public abstract List getAllArtists();
    public abstract List getArtistsPage(int limit, int offset);
    public abstract List mostPlayed(int limit);
    public abstract List getAllGenres();
    public abstract List getGenreByName(String genreKey);
    public abstract List neverPlayed(int limit);
    public abstract List getTrackIdsByArtistAndAlbum(String artistKey, String albumKey);
    public abstract List getAlbumCanonsByArtists(List artistKeys);
    public abstract List getRecentByArtist(String artistKey, int limit);
    public abstract List<LetterCount> getTitleLettersByArtist(String artistKey);
    public abstract List recentlyAdded(int limit);
    public abstract List getAlbumArtistSpellings(List artistKeys);
    public abstract List getAlbumsByYearPage(String year, int limit, int offset);
    public abstract List recentlyPlayed(int limit);
    public abstract List<TrackEntity> getTracksByUserKey(String userKey);
    public abstract List getTracksByAlbumCanon(String albumCanon);

    /** Batched lookup by title key. */

    public final List findByTitleKeys(List titleKeys) {
        List result = new ArrayList();
        // Title keys get the same split: each chunk of at most 900 goes to queryByTitleKeys, and
        // the rows are joined in chunk order.
        for (java.util.List batch : (Iterable<java.util.List>) CollectionsKt.chunked(titleKeys, 900))
            result.addAll(queryByTitleKeys(batch));
        return result;
    }
    public abstract List getFolderTracks(String folderPath, String userKey);

    protected abstract List queryByTitleKeys(List titleKeys);
    public abstract int countByAlbum(String albumKey);

    public abstract List getRemoteAlbumTitleKeys();
    public abstract int countFavoriteTracks();

    public abstract List getTracksByFolder(String folderPath, int limit);
    public abstract int countFiveStars();
    /** Tracks of a server whose provider_extra matches the LIKE pattern, in id order after the cursor id. */
    public abstract List<TrackEntity> pageByServer(String serverId, String extraPattern, String afterId, int limit);
    public abstract int countByArtist(String artistKey, String titleKey);
    public abstract void updateTrackAlbumKey(String id, String albumKey);
    public abstract int countByGenre(String genreKey);
    public abstract int countByAlbumArtist(String artistKey, String canonKey, String titleKey);
    public abstract int countArtists();
    public abstract List<LetterCount> getSongTitleLetters();
    public abstract int countNonRemoteTracks();
    public abstract List getPlaylistsPage(int limit, int offset);
    public abstract int countVisibleSongs();
    public abstract List getRecentPlaylists(int limit, int offset);

    public abstract int countPlayableSongs();
    public abstract List getPlayEventsPage(int limit, int offset);
    public abstract int countTopRated();
    public abstract List getLyricsPage(int limit, int offset);

    public abstract int countByAlbumKey(String albumKey);

    public abstract List getMostPlayedPage(int limit, int offset);

    /** Batched count by id, 900 ids per query. */
    public final int countByIds(List ids) {
        int count = 0;
        // Adds up countChunk over the chunks: 1,000 ids give countChunk on 900 ids, then on 100,
        // and the two counts are summed. An empty list returns 0 without a query. A repeated id
        // that lands in two chunks is passed to countChunk in each of them.
        for (java.util.List batch : (Iterable<java.util.List>) CollectionsKt.chunked(ids, 900))
            count += countChunk(batch);
        return count;
    }

    public abstract List getNeverPlayedPage(int limit, int offset);

    protected abstract int countChunk(List ids);

    public abstract List getRecentlyAddedPage(int limit, int offset);

    public abstract List<String> getDuplicateUserKeys();
    public abstract List getAlbumsPageOrdered(int limit, int offset);

    public abstract List<LetterCount> getFavoriteTitleLetters();
    public abstract List getDuplicateSlotAlbumTitleKeys();
    public abstract List<TrackEntity> getFavoritesPage(int limit, int offset);

    /** All rows: [getTopRatedPage] without a limit. */
    public final List getAllTopRated() {
        // Integer.MAX_VALUE with offset 0 stands for "no limit". getTopRatedPage must accept that
        // value as a limit.
        return getTopRatedPage(Integer.MAX_VALUE, 0);
    }

    /** All tracks: [getTracksPage] without a limit. */
    public final List getAllTracks() {
        // Same convention as getAllTopRated: Integer.MAX_VALUE with offset 0 means every track.
        return getTracksPage(Integer.MAX_VALUE, 0);
    }

    public abstract List<TrackEntity> getTopRatedPage(int limit, int offset);

    // Members the callers use that the contract lacked.
    public abstract List<TrackEntity> songsByTitle(int limit, int offset);
    public abstract List<TrackEntity> songsByTitleRev(int limit, int offset);
    public abstract List<TrackEntity> songsByArtist(int limit, int offset);
    public abstract List<TrackEntity> songsByArtistRev(int limit, int offset);
    public abstract List<TrackEntity> songsByAlbum(int limit, int offset);
    public abstract List<TrackEntity> songsByAlbumRev(int limit, int offset);
    public abstract List<TrackEntity> songsByAdded(int limit, int offset);
    public abstract List<TrackEntity> songsByAddedRev(int limit, int offset);
    /** Five-star tracks, one page; countFiveStars is their total. */
    public abstract List<TrackEntity> getFiveStarsPage(int limit, int offset);
    public abstract List<TrackEntity> getHiResPage(int limit, int offset);
    public abstract int countHiRes();
    public abstract List<TrackEntity> searchTracks(String query, int limit);
    public abstract TrackEntity findById(String id);
    /**
     * Unlike getTracksByIds, these members that take a list receive the caller's whole list in one
     * call, and no 900-key split is applied.
     */
    public abstract List<TrackKeyRow> findExistingIds(List<String> ids);
    public abstract int deleteByIds(List<String> ids);
    public abstract int deleteByLibrary(String libraryId);
    public abstract List<TrackRef> keysForIds(List<String> ids);
    public abstract List<TrackRef> keysForLibrary(String libraryId);
    public abstract List<TrackEntity> pageAfter(String afterId, int limit);
    public abstract void upsertAll(List<TrackEntity> tracks);
    public abstract List albumTracks(String albumKey);
    public abstract List albumTracksByFilter(String albumKey, String artistKey);
    public abstract List tracksByFilter(String albumCanon);
    public abstract List tracksByFilters(String albumCanon, String artistKey);
    public abstract List pagedTracks(int limit, int offset);
    public abstract int trackCount();
    public abstract List tracksInLibrary(String libraryId, int limit, int offset);
    public abstract int libraryTrackCount(String libraryId);
    public abstract List byAlbumAndArtist(String albumKey, String artistKey);
    public abstract List musicTrackCountsByLibrary();
    public abstract List<TrackEntity> allMediaStoreRows();

    // Callers' other names for lookups above.
    public final List<TrackEntity> findByIds(List<String> ids) {
        return getTracksByIds(ids);
    }

    public final List getByIds(List ids) {
        return getTracksByIds(ids);
    }

    public final List<TrackEntity> byIds(List<String> ids) {
        return getTracksByIds(ids);
    }

    public final List tracksByIds(List ids) {
        return getTracksByIds(ids);
    }

    public final List<TrackEntity> findByUserKey(String userKey) {
        return getTracksByUserKey(userKey);
    }

    /**
     * Passes the whole list to keysForIds in one call, without the 900-id split that the id
     * lookups use.
     */
    public final List<TrackRef> refsForIds(List<String> ids) {
        return keysForIds(ids);
    }

    public final List byAlbum(String albumKey) {
        return albumTracks(albumKey);
    }

    public final List favorites(int limit, int offset) {
        return getFavoritesPage(limit, offset);
    }

    /**
     * Passes Integer.MAX_VALUE with offset 0, the same all-rows convention as getAllTopRated, so
     * getFiveStarsPage must accept that limit.
     */
    public final List fiveStars() {
        return getFiveStarsPage(Integer.MAX_VALUE, 0);
    }

    /**
     * Goes through getAllTopRated, so it ends at getTopRatedPage(Integer.MAX_VALUE, 0).
     */
    public final List topRated() {
        return getAllTopRated();
    }

    public final List hiRes(int limit, int offset) {
        return getHiResPage(limit, offset);
    }

    // Default-argument bridges: the limit falls back to 25 when bit 0 of mask is set.
    public static List mostPlayed$default(TrackDao dao, int limit, int mask, Object handler) {
        // A non-null handler marks a super call with default arguments, which these helpers reject
        // by throwing UnsupportedOperationException before any query runs.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: mostPlayed");
        }
        // Only bit 0 is checked, so mask 1 with limit 0 calls mostPlayed(25), while mask 0 passes
        // the given limit through unchanged, even 0 or a negative value.
        if ((mask & 1) != 0) {
            limit = 25;
        }
        return dao.mostPlayed(limit);
    }

    /**
     * Same rule as mostPlayed$default: handler must be null, and bit 0 of mask replaces limit with
     * 25 before neverPlayed runs.
     */
    public static List neverPlayed$default(TrackDao dao, int limit, int mask, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: neverPlayed");
        }
        if ((mask & 1) != 0) {
            limit = 25;
        }
        return dao.neverPlayed(limit);
    }

    /**
     * Same rule again: a null handler is required, and bit 0 of mask sets the limit passed to
     * recentlyAdded to 25.
     */
    public static List recentlyAdded$default(TrackDao dao, int limit, int mask, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recentlyAdded");
        }
        if ((mask & 1) != 0) {
            limit = 25;
        }
        return dao.recentlyAdded(limit);
    }

    /**
     * Same rule again: a null handler is required, and bit 0 of mask sets the limit passed to
     * recentlyPlayed to 25.
     */
    public static List recentlyPlayed$default(TrackDao dao, int limit, int mask, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: recentlyPlayed");
        }
        if ((mask & 1) != 0) {
            limit = 25;
        }
        return dao.recentlyPlayed(limit);
    }
    /**
     * Holds no fields; the public constructor lets the static Companion field be created by
     * passing null as the marker.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {

        }

    }

}
