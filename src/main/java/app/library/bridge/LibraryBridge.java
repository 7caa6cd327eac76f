/*
 * Turns reads of a local music library store into Capacitor JSObject payloads: track, album,
 * artist, genre and playlist pages, user data, status and letter-bucket indexes. Many public
 * methods run their work through runWithStore. When remoteOnly is set they take rows from the
 * store's LibraryQueries; otherwise they use the store's own paged helpers or DAOs. Reads that
 * combine several queries go through readConsistent, which pairs the result with one store
 * revision. Track rows become JSON through TrackDisplayCache, and the other entities through
 * EntityJsonMapper or LibraryJsonMapper. Most payloads carry items, total and revision, while
 * letter indexes carry letters, total and revision.
 */
package app.library.bridge;

import com.jalvirix.librarydb.db.AlbumSummary;
import com.jalvirix.librarydb.db.BrowseDao;
import com.jalvirix.librarydb.db.ExternalLibraryEntity;
import com.jalvirix.librarydb.db.ImportedPlaylistFileEntity;
import com.jalvirix.librarydb.db.LetterSource;
import com.jalvirix.librarydb.db.LetterStart;
import com.jalvirix.librarydb.db.TrackDao;
import com.jalvirix.librarydb.db.LibraryDatabase;
import com.jalvirix.librarydb.db.LibraryQueries;
import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.LyricsEntity;
import com.jalvirix.librarydb.db.MetaDao;
import com.jalvirix.librarydb.db.Page;
import com.jalvirix.librarydb.db.PlaylistDao;
import com.jalvirix.librarydb.db.PlaylistEntity;
import com.jalvirix.librarydb.db.PlaylistItemRef;
import com.jalvirix.librarydb.db.SortOrder;
import com.jalvirix.librarydb.db.TrackEntity;
import com.jalvirix.librarydb.db.TrackSort;
import com.jalvirix.librarydb.db.TrackUserEntity;
import com.jalvirix.librarydb.db.TrackUserRow;
import com.jalvirix.librarydb.db.Transaction;
import com.jalvirix.librarydb.db.UserDataStore;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.KotlinNothingValueException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import app.library.sync.DetachedKeys;
import app.library.sync.SortKeyMigrator;

/**
 * The store field is the only state, and no query result is cached between calls, so each call
 * reflects the store as it is when read.
 */
public final class LibraryBridge {

    public LibraryBridge(LibraryStore store) {
        this.store = store;
    }

    /**
     * Source of the database DAOs, the LibraryQueries used for remoteOnly reads, the revision
     * counters and the mutation hub used by readConsistent's fallback.
     */
    private final LibraryStore store;

    // region queries

    public final JSObject querySmartListPage(final String listId, final PageArgs args,
                                              final boolean summaryOnly, final boolean remoteOnly) {
        // The whole query, including id validation, runs inside StoreGuard.run via runWithStore.
        return runWithStore(() -> querySmartListEntry(this, listId, args, summaryOnly, remoteOnly));
    }

    private static final JSObject querySmartListEntry(LibraryBridge self, String listId, PageArgs args,
                                                      boolean summaryOnly, boolean remoteOnly) {
        return self.querySmartList(listId, args, summaryOnly, remoteOnly);
    }

    /**
     * Normalizes the id and resolves it in up to three steps. First, remoteOnly handles favorites
     * and rejects lists that have no offline form. Next, paged or playlist-backed lists are
     * answered directly. Finally, the remaining lists are loaded whole and paged in memory. For
     * example, "Recently Added" normalizes to "recentlyadded" and reaches loadSmartTracks.
     */
    private final JSObject querySmartList(String listId, PageArgs args, boolean summaryOnly, boolean remoteOnly) {
        TrackDao trackDao = getLibraryDatabase().trackDao();
        // Only lower-case letters and digits of the id are compared
        String lowered = PageArgs.Companion.requireString("id", listId).toLowerCase(Locale.ROOT);
        // Character.isLetterOrDigit accepts letters and digits of any script, so spaces, dashes
        // and underscores are dropped but accented letters are kept; "Top-Rated" and "top rated"
        // both become "toprated".
        StringBuilder builder = new StringBuilder();
        int length = lowered.length();
        for (int i = 0; i < length; i++) {
            char ch = lowered.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                builder.append(ch);
            }
        }
        // Kept final so the loadSmartTracks lambda below can capture it.
        final String key = builder.toString();
        // Only favorites has a remote page here. Keys not named in this switch, such as otg or
        // mostplayed, fall through to the shared switch and get their remoteOnly handling there.
        if (remoteOnly) {
            switch (key) {
                case "favorites":
                    // LibraryQueries methods take limit before offset, while the store's paged
                    // helpers below take offset before limit; swapping them silently returns the
                    // wrong window.
                    return toTrackPage(store.getQueries().favoritesPage(args.getLimit(), args.getOffset()), summaryOnly);
                case "fivestars":
                case "toprated":
                case "hires":
                    PageArgs.Companion.fail("smart list '" + listId + "' has no offline form");
                    // This throw ends the branch so nothing is returned even if fail were to
                    // return normally.
                    throw new KotlinNothingValueException();
                default:
                    break;
            }
        }
        switch (key) {
            case "favorites":      return toTrackPage(store.pagedFavorites(args.getOffset(), args.getLimit()), summaryOnly);
            case "fivestars":      return toTrackPage(store.pagedFiveStars(args.getOffset(), args.getLimit()), summaryOnly);
            case "toprated":       return toTrackPage(store.pagedTopRated(args.getOffset(), args.getLimit()), summaryOnly);
            // Uses the first playlist of kind "otg" and pages it like any playlist, passing
            // remoteOnly through. When no such playlist exists, the result is an empty page
            // stamped with the current revision.
            case "otg": {
                List<PlaylistEntity> playlists = getLibraryDatabase().playlistDao().playlistsOfKind("otg");
                PlaylistEntity otg = CollectionsKt.firstOrNull(playlists);
                return otg != null
                        ? queryPlaylistTracks(otg.getId(), args, summaryOnly, remoteOnly)
                        : emptyPage();
            }
            case "hires":          return toTrackPage(store.pagedHiRes(args.getOffset(), args.getLimit()), summaryOnly);
            default:
                break;
        }
        // The list is loaded whole inside readConsistent, filtered for remoteOnly afterwards, and
        // then paged, so total counts the filtered list. For example, 120 loaded tracks of which
        // 30 are remote, with offset 20 and limit 20, give 10 items and a total of 30.
        Pair pair = readConsistent(() -> loadSmartTracks(key, trackDao, listId));
        List items = (List) pair.component1();
        long revision = ((Number) pair.component2()).longValue();
        return buildTrackPage(remoteOnly ? store.getQueries().filterRemoteTracks(items) : items, revision, args, summaryOnly);
    }

    /**
     * Each DAO call keeps the method's default for its first argument. Any other key fails, and
     * the message quotes the caller's original id rather than the normalized key.
     */
    private static final List loadSmartTracks(String key, TrackDao trackDao, String listId) {
        switch (key) {
            case "mostplayed":
                return TrackDao.mostPlayed$default(trackDao, 0, 1, null);
            case "neverplayed":
                return TrackDao.neverPlayed$default(trackDao, 0, 1, null);
            case "recentlyadded":
                return TrackDao.recentlyAdded$default(trackDao, 0, 1, null);
            case "recentlyplayed":
                return TrackDao.recentlyPlayed$default(trackDao, 0, 1, null);
            default:
                break;
        }
        PageArgs.Companion.fail("unknown smart list '" + listId + "'");
        throw new KotlinNothingValueException();
    }

    public final JSObject queryAlbumTracksPage(final String albumKey, final String albumCanon,
                                                final String artistKey, final boolean summaryOnly,
                                                final boolean remoteOnly) {
        return runWithStore(() -> queryAlbumTracks(this, remoteOnly, summaryOnly,
                albumCanon, artistKey, albumKey));
    }

    /**
     * No paging arguments are taken: buildTrackPage gets null args, so every matching track is
     * returned and total equals the size of the list after remote filtering.
     */
    private static final JSObject queryAlbumTracks(LibraryBridge self, boolean remoteOnly, boolean summaryOnly,
                                                   String albumCanon, String artistKey, String albumKey) {
        TrackDao trackDao = self.getLibraryDatabase().trackDao();
        Pair pair = self.readConsistent(() -> loadAlbumTracks(albumCanon, artistKey, trackDao, albumKey));
        List tracks = (List) pair.getFirst();
        return self.buildTrackPage(remoteOnly ? self.store.getQueries().filterRemoteTracks(tracks) : tracks,
                ((Number) pair.getSecond()).longValue(), null, summaryOnly);
    }

    /**
     * Filters are tried in a fixed order: canon with artist, canon alone, key with artist, then
     * key alone. The artist key only narrows and never selects tracks by itself.
     */
    private static final List loadAlbumTracks(String albumCanon, String artistKey, TrackDao trackDao,
                                              String albumKey) {
        // When albumCanon is given, albumKey is neither required nor used. It is only
        // checked on the two album paths below.
        if (albumCanon != null && artistKey != null) {
            return trackDao.tracksByFilters(albumCanon, artistKey);
        }
        if (albumCanon != null) {
            return trackDao.tracksByFilter(albumCanon);
        }
        // Reached only when albumCanon is null, so a request with neither albumCanon nor albumKey
        // fails here.
        String key = PageArgs.Companion.requireString("albumKey", albumKey);
        if (artistKey != null) {
            return trackDao.albumTracksByFilter(key, artistKey);
        }
        return trackDao.albumTracks(key);
    }

    /**
     * Pages in memory with Kotlin drop and take, so offset and limit must be non-negative. With 50
     * tracks, offset 40 and limit 20, the page holds tracks 40 to 49 and total stays 50. An offset
     * past the end gives no items with the same total; null args return the whole list.
     */
    private final JSObject buildTrackPage(List<TrackEntity> allTracks, long revision,
                                           PageArgs args, boolean summaryOnly) {
        List<TrackEntity> page;
        if (args != null) {
            page = CollectionsKt.drop(allTracks, args.getOffset());
            page = CollectionsKt.take(page, args.getLimit());
        } else {
            page = allTracks;
        }
        return EntityJsonMapper.INSTANCE.itemsToJson(toTrackJson(page, summaryOnly), allTracks.size(), revision);
    }

    /**
     * Not wrapped in runWithStore, and args must be non-null. The page is cut by the DAO rather
     * than in memory, and track JSON is always built in full form (summaryOnly false).
     */
    public final JSObject queryAllTracksPage(PageArgs args) {
        TrackDao trackDao = getLibraryDatabase().trackDao();
        Pair pair = readConsistent(() -> loadTracksWithCount(trackDao, args));
        Pair items = (Pair) pair.component1();
        long revision = ((Number) pair.component2()).longValue();
        List a = (List) items.getFirst();
        int total = ((Number) items.getSecond()).intValue();
        return EntityJsonMapper.INSTANCE.itemsToJson(toTrackJson(a, false), total, revision);
    }

    /**
     * The page and the total count run inside the same readConsistent block, so both share one
     * revision.
     */
    private static final Pair loadTracksWithCount(TrackDao trackDao, PageArgs args) {
        return TuplesKt.to(trackDao.pagedTracks(args.getLimit(), args.getOffset()), trackDao.trackCount());
    }

    public final JSObject queryAlbumsSorted(SortOrder order, PageArgs args, boolean remoteOnly) {
        return runWithStore(() -> queryAlbums(remoteOnly, this, order, args));
    }

    /**
     * The returned page carries its own total and revision; pageToJson only maps each AlbumEntity
     * item.
     */
    private static final JSObject queryAlbums(boolean remoteOnly, LibraryBridge self, SortOrder order, PageArgs args) {
        EntityJsonMapper mapper = EntityJsonMapper.INSTANCE;
        return mapper.pageToJson(remoteOnly
                ? self.store.getQueries().albumsPage(order, args.getLimit(), args.getOffset())
                : self.store.pagedAlbumsOrdered(order, args.getOffset(), args.getLimit()), it -> mapper.albumToJson((com.jalvirix.librarydb.db.AlbumEntity) it));
    }

    public final JSObject queryTracksSorted(TrackSort sort, PageArgs args, boolean summaryOnly, boolean remoteOnly) {
        return runWithStore(() -> querySongs(this, remoteOnly, sort, args, summaryOnly));
    }

    /**
     * Sorting is done by the store or the queries object; this method only picks the source and
     * converts the tracks.
     */
    private static final JSObject querySongs(LibraryBridge self, boolean remoteOnly, TrackSort sort, PageArgs args,
                                             boolean summaryOnly) {
        return self.toTrackPage(remoteOnly
                ? self.store.getQueries().sortedSongs(sort, args.getLimit(), args.getOffset())
                : self.store.pagedSorted(sort, args.getOffset(), args.getLimit()), summaryOnly);
    }

    public final JSObject queryGenrePage(String name, PageArgs args, boolean summaryOnly) {
        return runWithStore(() -> queryGenreTracks(name, this, args, summaryOnly));
    }

    /**
     * Has no remoteOnly variant; the genre key is validated before the store is read.
     */
    private static final JSObject queryGenreTracks(String name, LibraryBridge self, PageArgs args, boolean summaryOnly) {
        String genreKey = PageArgs.Companion.requireString("genreKey", name);
        return self.toTrackPage(self.store.pagedGenre(genreKey, args.getOffset(), args.getLimit()), summaryOnly);
    }

    public final JSObject queryGenresPage(PageArgs args) {
        return runWithStore(() -> queryGenres(args, this));
    }

    /**
     * Null args mean the whole genre list: offset 0 with Integer.MAX_VALUE as the limit.
     */
    private static final JSObject queryGenres(PageArgs args, LibraryBridge self) {
        Page page = args != null
                ? self.store.pagedGenres(args.getOffset(), args.getLimit())
                : self.store.pagedGenres(0, Integer.MAX_VALUE);
        EntityJsonMapper mapper = EntityJsonMapper.INSTANCE;
        return mapper.pageToJson(page, it -> mapper.genreToJson((com.jalvirix.librarydb.db.GenreEntity) it));
    }

    public final JSObject queryArtistAlbumsPage(String artistKey, boolean byTrackArtist, boolean remoteOnly) {
        return runWithStore(() -> queryArtistAlbums(artistKey, this, remoteOnly, byTrackArtist));
    }

    /**
     * Returns every album summary for the artist without paging, so total is the number of entries
     * loaded.
     */
    private static final JSObject queryArtistAlbums(String name, LibraryBridge self, boolean remoteOnly,
                                                    boolean byTrackArtist) {
        String artistKey = PageArgs.Companion.requireString("artistKey", name);
        BrowseDao browseDao = self.getLibraryDatabase().browseDao();
        Pair pair = self.readConsistent(() -> loadArtistEntries(remoteOnly, self, artistKey, byTrackArtist, browseDao));
        List entries = (List) pair.component1();
        long revision = ((Number) pair.component2()).longValue();
        EntityJsonMapper mapper = EntityJsonMapper.INSTANCE;
        ArrayList items = new ArrayList(CollectionsKt.collectionSizeOrDefault(entries, 10));
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            items.add(mapper.albumSummaryToJson((AlbumSummary) iterator.next()));
        }
        return mapper.itemsToJson(items, entries.size(), revision);
    }

    /**
     * remoteOnly takes precedence; byTrackArtist is then passed on to the queries object instead
     * of choosing a DAO method.
     */
    private static final List loadArtistEntries(boolean remoteOnly, LibraryBridge self, String artistKey,
                                                boolean byTrackArtist, BrowseDao browseDao) {
        if (remoteOnly) {
            return self.store.getQueries().albumsByArtist(artistKey, byTrackArtist);
        }
        if (byTrackArtist) {
            return browseDao.entriesByTrackArtist(artistKey);
        }
        return browseDao.entriesByArtist(artistKey);
    }

    public final JSObject searchTracksPage(String query, boolean summaryOnly) {
        return runWithStore(() -> searchTracks(this, query, summaryOnly));
    }

    private static final JSObject searchTracks(LibraryBridge self, String query, boolean summaryOnly) {
        // A null query is searched as an empty string, with the store's default limit of 500.
        return self.toTrackPage(self.store.search(query == null ? "" : query, 500),
                summaryOnly);
    }

    // endregion

    // region playlists

    public final JSObject queryPlaylistsPage(boolean remoteOnly) {
        return runWithStore(() -> queryPlaylists(this, remoteOnly));
    }

    /**
     * Each entry from loadPlaylistCounts is a pair of playlist and track count. Total is the
     * number of playlists returned, not a sum of tracks.
     */
    private static final JSObject queryPlaylists(LibraryBridge self, boolean remoteOnly) {
        PlaylistDao playlistDao = self.getLibraryDatabase().playlistDao();
        Pair pair = self.readConsistent(() -> loadPlaylistCounts(remoteOnly, self, playlistDao));
        List playlists = (List) pair.component1();
        long revision = ((Number) pair.component2()).longValue();
        EntityJsonMapper mapper = EntityJsonMapper.INSTANCE;
        ArrayList items = new ArrayList(CollectionsKt.collectionSizeOrDefault(playlists, 10));
        for (Pair entry : (List<Pair>) playlists) {
            PlaylistEntity playlist = (PlaylistEntity) entry.component1();
            int count = ((Number) entry.component2()).intValue();
            items.add(EntityJsonMapper.INSTANCE.playlistToJson(playlist, count));
        }
        return mapper.itemsToJson(items, playlists.size(), revision);
    }

    /**
     * Keeps the order of allPlaylists. A playlist missing from the counts map gets 0, so local
     * mode lists empty playlists with a count of 0.
     */
    private static final List loadPlaylistCounts(boolean remoteOnly, LibraryBridge self, PlaylistDao playlistDao) {
        LibraryStore store = self.store;
        Map counts = remoteOnly ? store.getQueries().playlistCounts() : store.playlistCounts();
        Iterable playlists = playlistDao.allPlaylists();
        ArrayList withCounts = new ArrayList(CollectionsKt.collectionSizeOrDefault(playlists, 10));
        for (Object item : playlists) {
            PlaylistEntity playlist = (PlaylistEntity) item;
            Integer count = (Integer) counts.get(playlist.getId());
            withCounts.add(TuplesKt.to(playlist, count != null ? count : 0));
        }
        if (remoteOnly) {
            // Offline only lists playlists that have tracks
            ArrayList nonEmpty = new ArrayList();
            for (Object entry : withCounts) {
                if (((Number) ((Pair) entry).getSecond()).intValue() > 0) {
                    nonEmpty.add(entry);
                }
            }
            return nonEmpty;
        }
        return withCounts;
    }

    /**
     * Lists every imported playlist file with no paging and no revision, read outside runWithStore
     * and readConsistent.
     */
    public final JSObject getImportedPlaylists() {
        JSArray items = new JSArray();
        List<ImportedPlaylistFileEntity> playlists =
                (List<ImportedPlaylistFileEntity>) getLibraryDatabase().playlistDao().importedFiles();
        Iterator<ImportedPlaylistFileEntity> iterator = playlists.iterator();
        while (iterator.hasNext()) {
            items.put(LibraryJsonMapper.instance.playlistToJson(iterator.next()));
        }
        JSObject result = new JSObject().put("items", items);
        return result;
    }

    public final JSObject queryPlaylistTracksPage(String playlistId, PageArgs args,
                                                   boolean summaryOnly, boolean remoteOnly) {
        return runWithStore(() -> queryPlaylistTracksEntry(this, playlistId, args, summaryOnly, remoteOnly));
    }

    private static final JSObject queryPlaylistTracksEntry(LibraryBridge self, String playlistId, PageArgs args,
                                                           boolean summaryOnly, boolean remoteOnly) {
        return self.queryPlaylistTracks(playlistId, args, summaryOnly, remoteOnly);
    }

    /**
     * Also serves the otg smart list. args must be non-null, since both sources read its limit and
     * offset.
     */
    private final JSObject queryPlaylistTracks(String playlistId, PageArgs args, boolean summaryOnly,
                                               boolean remoteOnly) {
        String id = PageArgs.Companion.requireString("id", playlistId);
        return toTrackPage(remoteOnly
                ? store.getQueries().playlistPage(id, args.getLimit(), args.getOffset())
                : store.pagedPlaylist(id, args.getOffset(), args.getLimit()), summaryOnly);
    }

    public final JSObject queryPlaylistIdsPage(String playlistId) {
        return runWithStore(() -> queryPlaylistIds(playlistId, this));
    }

    /**
     * Returns only the id of each item, in playlist order, paired with one revision. An item
     * without a track id falls back to the origin id of its detached user key. Items that have
     * neither are skipped, so ids can be shorter than the playlist.
     */
    private static final JSObject queryPlaylistIds(String playlistId, LibraryBridge self) {
        String id = PageArgs.Companion.requireString("id", playlistId);
        Pair pair = self.readConsistent(() -> loadPlaylistItemRefs(self, id));
        List refs = (List) pair.component1();
        long revision = ((Number) pair.component2()).longValue();
        JSArray ids = new JSArray();
        for (PlaylistItemRef ref : (List<PlaylistItemRef>) refs) {
            String key = ref.getTrackId();
            if (key == null) {
                key = DetachedKeys.INSTANCE.originIdOf(ref.getUserKey(), ref.getOriginKind());
            }
            if (key != null) {
                ids.put(key);
            }
        }
        return new JSObject().put("ids", ids).put("revision", revision);
    }

    private static final List loadPlaylistItemRefs(LibraryBridge self, String id) {
        return self.getLibraryDatabase().playlistDao().itemRefs(id);
    }

    /**
     * The file name is trimmed before the lookup; null, empty and all-whitespace names return
     * false without touching the database. For example, "  mix.m3u " is looked up as "mix.m3u".
     */
    public final JSObject checkPlaylistImported(String fileName) {
        String name = fileName != null ? StringsKt.trim((CharSequence) fileName).toString() : null;
        if (name == null) name = "";
        boolean known = name.length() > 0 && getLibraryDatabase().playlistDao().getImportedFile(name) != null;
        JSObject result = new JSObject().put("imported", known);
        return result;
    }

    // endregion

    // region user data

    public final JSObject getLibraryStatus() {
        // Only the counts come from the consistent read; the revision in that pair is discarded.
        // The revision fields below are read afterwards, so they can be newer than the counts if a
        // write lands in between.
        MetaDao meta = getLibraryDatabase().metaDao();
        Pair pair = readConsistent(() -> buildStats(this, meta));
        JSObject stats = (JSObject) pair.component1();
        stats.put("revision", store.getRevision());
        stats.put("contentRevision", store.getContentRevision());
        stats.put("recoveredFromCorruption", store.getRecovered());
        // Reports whether SortKeyMigrator still needs to upgrade this store, under the key
        // "reorganizing".
        stats.put("reorganizing", SortKeyMigrator.INSTANCE.needsUpgrade(store));
        return stats;
    }

    /**
     * A missing user_data_revision meta value is reported as 0.
     */
    private static final JSObject buildStats(LibraryBridge self, MetaDao meta) {
        JSObject stats = new JSObject();
        stats.put("songs", self.store.countPlayable());
        stats.put("albums", self.store.countAlbums());
        stats.put("artists", self.store.countArtists());
        stats.put("genres", self.store.countGenres());
        Long userDataRevision = meta.getLong("user_data_revision");
        stats.put("userDataRevision", userDataRevision != null ? userDataRevision.longValue() : 0L);
        stats.put("pendingRecompute", meta.pendingRecompute());
        return stats;
    }

    /**
     * Both row sets come from one snapshot and share one revision. Attached rows are keyed by
     * track id and detached rows by their origin id; detached rows without an origin id are left
     * out. A detached key equal to an attached track id overwrites that track's entries in
     * ratings, stats and positions, but favorites is an array and would list it twice.
     */
    public final JSObject getUserData() {
        UserDataStore userDao = getLibraryDatabase().userDao();
        Pair pair = readConsistent(() -> loadUserDataSnapshot(userDao));
        Pair data = (Pair) pair.component1();
        long revision = ((Number) pair.component2()).longValue();
        List<TrackUserRow> trackUserRows = (List<TrackUserRow>) data.getFirst();
        List<TrackUserEntity> detachedUserRows = (List<TrackUserEntity>) data.getSecond();
        JSObject ratings = new JSObject();
        JSArray favorites = new JSArray();
        JSObject stats = new JSObject();
        JSObject positions = new JSObject();
        for (TrackUserRow track : trackUserRows) {
            addRatingEntry(ratings, favorites, stats, positions,
                    track.getTrackId(), track.getRating(), track.getFavorite(), track.getPlayCount(),
                    track.getLastPlayedAt(), track.getPosition());
        }
        for (TrackUserEntity detached : detachedUserRows) {
            String key = DetachedKeys.INSTANCE.originIdOf(detached.getUserKey(), detached.getOriginKind());
            if (key == null) continue;
            addRatingEntry(ratings, favorites, stats, positions,
                    key, detached.getRating(), detached.getFavorite(),
                    detached.getPlayCount(), detached.getLastPlayedAt(), detached.getPosition());
        }
        JSObject out = new JSObject()
                .put("ratings", ratings)
                .put("favorites", favorites)
                .put("stats", stats)
                .put("positions", positions)
                .put("revision", revision);
        return out;
    }

    /**
     * Attached rows come first in the pair and detached rows second; getUserData relies on this
     * order.
     */
    private static final Pair loadUserDataSnapshot(UserDataStore userDao) {
        return TuplesKt.to(userDao.trackUserRows(), userDao.detachedUserRows());
    }

    /**
     * Writes a track only into the maps where it has data: rating above 0, favorite set, play
     * count or last-played time above 0, position above 0. For example, a position of 90500
     * becomes 90.5, and a play count of 0 with lastPlayedAt 0 adds no stats entry.
     */
    private static final void addRatingEntry(JSObject ratings, JSArray favorites, JSObject stats, JSObject positions,
                                             String key, int rating, boolean favorite, int playCount,
                                             long lastPlayedAt, long position) {
        if (rating > 0) {
            ratings.put(key, rating);
        }
        if (favorite) {
            favorites.put(key);
        }
        if (playCount > 0 || lastPlayedAt > 0L) {
            stats.put(key, new JSObject().put("playCount", playCount).put("lastPlayedAt", lastPlayedAt));
        }
        if (position > 0L) {
            // stored in milliseconds, sent in seconds
            positions.put(key, position / 1000.0);
        }
    }

    /**
     * Lyrics are looked up by the track's user key, not its id. An unknown track, a missing lyrics
     * row or JSON that parseJsonOrNull rejects all yield an explicit JSON null under "lyrics",
     * with userEdited false whenever there is no row.
     */
    public final JSObject getTrackLyrics(String trackId) {
        String key = PageArgs.Companion.requireString("id", trackId);
        TrackEntity track = getLibraryDatabase().trackDao().getTrackById(key);
        LyricsEntity lyrics = track != null
                ? getLibraryDatabase().userDao().getLyrics(track.getUserKey())
                : null;
        JSObject result = new JSObject();
        Object payload = EntityJsonMapper.INSTANCE.parseJsonOrNull(lyrics != null ? lyrics.getJson() : null);
        if (payload == null) payload = JSONObject.NULL;
        result.put("lyrics", payload);
        result.put("userEdited", lyrics != null && lyrics.getUserEdited());
        return result;
    }

    /**
     * The migration counts as done only when the stored value is positive, and that same value is
     * returned as "at". A missing value or one of 0 or below gives done false and no "at" key.
     */
    public final JSObject getMigrationStatus() {
        Long v = getLibraryDatabase().metaDao().getLong("local_migration_done");
        JSObject result = new JSObject()
                .put("done", v != null && v > 0L);
        if (v != null && v > 0L) {
            result.put("at", v.longValue());
        }
        Intrinsics.checkNotNull(result);
        return result;
    }

    // endregion

    // region external libraries

    public final JSObject getExternalLibraries() {
        // Lists every external library source through LibraryJsonMapper, with no paging or
        // revision.
        JSArray out = new JSArray();
        Iterator<ExternalLibraryEntity> iterator = getLibraryDatabase().sourceDao().externalLibraries().iterator();
        while (iterator.hasNext()) {
            out.put(LibraryJsonMapper.instance.libraryToJson(iterator.next()));
        }
        JSObject result = new JSObject().put("items", out);
        return result;
    }

    /**
     * The library id is validated before any read. The page and the library's track count come
     * from one consistent read, and tracks are returned in full form.
     */
    public final JSObject queryLibraryPage(String libraryId, PageArgs args) {
        String key = PageArgs.Companion.requireString("libraryId", libraryId);
        TrackDao trackDao = getLibraryDatabase().trackDao();
        Pair pair = readConsistent(() -> queryLibraryTracks(trackDao, key, args));
        Pair page = (Pair) pair.component1();
        long revision = ((Number) pair.component2()).longValue();
        List a = (List) page.getFirst();
        int total = ((Number) page.getSecond()).intValue();
        return EntityJsonMapper.INSTANCE.itemsToJson(toTrackJson(a, false), total, revision);
    }

    private static final Pair queryLibraryTracks(TrackDao trackDao, String libraryId, PageArgs args) {
        return TuplesKt.to(trackDao.tracksInLibrary(libraryId, args.getLimit(), args.getOffset()),
                trackDao.libraryTrackCount(libraryId));
    }

    // endregion

    // region library queries

    public final JSObject queryTrackListByIds(List<String> ids, boolean summaryOnly) {
        return runWithStore(() -> queryTracksByIds(ids, this, summaryOnly));
    }

    /**
     * Results follow the order of the requested ids, not the order the DAO returns. Ids with no
     * track are dropped, and an id requested twice gives the same track twice; total is the number
     * of tracks actually found.
     */
    private static final JSObject queryTracksByIds(List ids, LibraryBridge self, boolean summaryOnly) {
        List cleanIds = PageArgs.Companion.requireIds(ids);
        Pair pair = self.readConsistent(() -> loadTracksById(self, cleanIds));
        Map tracksById = (Map) pair.component1();
        long revision = ((Number) pair.component2()).longValue();
        // keep the order of the requested ids
        ArrayList ordered = new ArrayList();
        Iterator iterator = cleanIds.iterator();
        while (iterator.hasNext()) {
            TrackEntity track = (TrackEntity) tracksById.get((String) iterator.next());
            if (track != null) {
                ordered.add(track);
            }
        }
        return self.buildTrackPage(ordered, revision, null, summaryOnly);
    }

    /**
     * Tracks are indexed by id in a LinkedHashMap whose capacity is never below 16; if the DAO
     * returned two rows with one id, the later row wins.
     */
    private static final Map loadTracksById(LibraryBridge self, List ids) {
        Iterable tracks = self.getLibraryDatabase().trackDao().tracksByIds(ids);
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(tracks, 10)), 16);
        Map byId = new LinkedHashMap(capacity);
        for (Object track : tracks) {
            byId.put(((TrackEntity) track).getId(), track);
        }
        return byId;
    }

    public final JSObject queryArtistsPage(PageArgs args, boolean byTrackArtist, boolean remoteOnly) {
        return runWithStore(() -> queryArtistList(remoteOnly, byTrackArtist, this, args));
    }

    /**
     * Four sources are chosen from the two flags: remote track artists, remote artists, local
     * track artists or local artists. Only the local pair takes offset before limit.
     */
    private static final JSObject queryArtistList(boolean remoteOnly, boolean byTrackArtist,
                                                  LibraryBridge self, PageArgs args) {
        final Page page = remoteOnly && byTrackArtist
                    ? self.store.getQueries().trackArtistsPage(args.getLimit(), args.getOffset())
                    : remoteOnly
                    ? self.store.getQueries().artistsPage(args.getLimit(), args.getOffset())
                    : byTrackArtist
                    ? self.store.pagedTrackArtists(args.getOffset(), args.getLimit())
                    : self.store.pagedArtistsList(args.getOffset(), args.getLimit());
        EntityJsonMapper mapper = EntityJsonMapper.INSTANCE;
        return mapper.pageToJson(page, it -> mapper.artistToJson((com.jalvirix.librarydb.db.ArtistEntity) it));
    }

    // endregion

    // region private helpers

    // Retries the read until the revision is unchanged across it, else reads inside a transaction
    private final Pair readConsistent(Function0 block) {
        // At most three optimistic attempts. If the revision is 7 both before and after the block,
        // the result is returned with 7. If a write changes it every time, the block runs a fourth
        // time inside a write transaction. Blocks may therefore run up to four times and must not
        // have side effects.
        int attempt = 0;
        while (attempt < 3) {
            long before = store.getRevision();
            Object value = block.invoke();
            long after = store.getRevision();
            if (after == before) {
                return TuplesKt.to(value, Long.valueOf(before));
            }
            attempt++;
        }
        // Inside the write transaction no other write can change the revision, so the revision
        // read in toRevisionPair matches the data the block returned.
        return (Pair) store.getMutationHub().write(tx -> toRevisionPair(block, this, (Transaction) tx));
    }

    private static final Pair toRevisionPair(Function0 block, LibraryBridge self, Transaction tx) {
        return TuplesKt.to(block.invoke(), Long.valueOf(self.store.getRevision()));
    }

    /**
     * Every block passed in returns a JSObject, which is why the result of StoreGuard.run can be
     * cast.
     */
    private final JSObject runWithStore(Function0 block) {
        return (JSObject) StoreGuard.run(store, block);
    }

    private final LibraryDatabase getLibraryDatabase() {
        return store.getDatabase();
    }

    /**
     * The display cache comes from the factory for this store; summaryOnly selects the shorter
     * track form.
     */
    private final List toTrackJson(List tracks, boolean summaryOnly) {
        TrackDisplayCache cache = TrackDisplayCache.factory.forStore(store);
        return cache.buildTracks(tracks, summaryOnly);
    }

    /**
     * Letters keep the bucket order, and count and row are passed on unchanged. Total is the sum
     * of the counts: buckets with counts 3 and 2 give a total of 5.
     */
    private final JSObject buildListPage(List<LetterStart> buckets, long revision) {
        JSArray letters = new JSArray();
        for (LetterStart bucket : buckets) {
            letters.put(EntityJsonMapper.INSTANCE.letterBucketToJson(bucket.getLetter(), bucket.getCount(), bucket.getRow()));
        }
        JSObject result = new JSObject().put("letters", letters);
        int total = 0;
        for (LetterStart bucket : buckets) {
            total += bucket.getCount();
        }
        result.put("total", total);
        result.put("revision", revision);
        return result;
    }

    /**
     * The revision is read live from the store, because no query backs this page.
     */
    private final JSObject emptyPage() {
        return EntityJsonMapper.INSTANCE.itemsToJson(CollectionsKt.emptyList(), 0, store.getRevision());
    }

    /**
     * Total and revision come from the Page itself, so total can be larger than the number of
     * items in this window.
     */
    private final JSObject toTrackPage(Page page, boolean summaryOnly) {
        List filtered = toTrackJson(page.getItems(), summaryOnly);
        return EntityJsonMapper.INSTANCE.itemsToJson(filtered, page.getTotal(), page.getRevision());
    }


    // endregion

    // region listPage (letter buckets)

    public final JSObject queryListPageEntry(String listId, String genreKey, String artistKey,
                                              String artistMode, String albumOrder, boolean remoteOnly) {
        return runWithStore(() -> queryListPage(remoteOnly, this, listId, genreKey, artistKey, artistMode, albumOrder));
    }

    /**
     * artistMode is reduced by groupOf to the byTrackArtist flag before either path runs.
     */
    private static final JSObject queryListPage(boolean remoteOnly, LibraryBridge self, String listId, String genreKey,
                                                String artistKey, String artistMode, String albumOrder) {
        if (remoteOnly) {
            return self.queryOfflineList(listId, genreKey, artistKey, PageArgs.Companion.groupOf(artistMode), albumOrder);
        }
        return self.queryListOnline(listId, genreKey, artistKey, PageArgs.Companion.groupOf(artistMode), albumOrder);
    }

    /**
     * Blank keys count as absent. A genre or artist filter is valid only for the songs list (which
     * a null listId defaults to) and only one at a time. Otherwise, listId picks the letter
     * source. For example, "Albums" with no albumOrder uses LetterSource.ALBUMS, while "albums"
     * with order "Genre" uses the album-genre letters.
     */
    private final JSObject queryListOnline(String listId, String genreKey, String artistKey,
                                             boolean byTrackArtist, String albumOrder) {
        if ((genreKey != null && !StringsKt.isBlank(genreKey)) || (artistKey != null && !StringsKt.isBlank(artistKey))) {
            String kind = listId != null
                    ? listId.toLowerCase(Locale.ROOT) : "songs";
            if (!Intrinsics.areEqual(kind, "songs")) {
                PageArgs.Companion.fail("genreKey / artistKey only filter list 'songs'");
                throw new KotlinNothingValueException();
            }
            if (genreKey != null && !StringsKt.isBlank(genreKey) && artistKey != null && !StringsKt.isBlank(artistKey)) {
                PageArgs.Companion.fail("pass genreKey or artistKey, not both");
                throw new KotlinNothingValueException();
            }
            Pair rev = readConsistent(() -> queryTracksByGenreOrArtist(genreKey, this, byTrackArtist, artistKey));
            return buildListPage((List) rev.component1(), ((Number) rev.component2()).longValue());
        }
        final String kind = listId != null
                ? listId.toLowerCase(Locale.ROOT)
                : "songs";
        // albumOrder matters only for the albums list; for any other list it is ignored and
        // albumSort stays null.
        final String albumSort = Intrinsics.areEqual(kind, "albums")
                ? (albumOrder == null
                ? "albums"
                : albumOrder.toLowerCase(Locale.ROOT))
                : null;
        // The album order is checked before any read, so a bad order fails without touching the
        // store.
        if (albumSort != null && !Intrinsics.areEqual(albumSort, "albums") && !Intrinsics.areEqual(albumSort, "genre")) {
            PageArgs.Companion.fail("letters of albums: order 'albums' or 'genre'");
            throw new KotlinNothingValueException();
        }
        // Artists by track artist and albums in genre order have their own letter queries. Plain
        // artists use LetterSource.ARTISTS below.
        if (Intrinsics.areEqual(kind, "artists") && byTrackArtist) {
            Pair rev = readConsistent(() -> loadAllArtists(this));
            return buildListPage((List) rev.component1(), ((Number) rev.component2()).longValue());
        }
        if (Intrinsics.areEqual(albumSort, "genre")) {
            Pair rev = readConsistent(() -> loadAllGenres(this));
            return buildListPage((List) rev.component1(), ((Number) rev.component2()).longValue());
        }
        if (Intrinsics.areEqual(kind, "favorites")) {
            Pair rev = readConsistent(() -> loadFavoriteList(this));
            return buildListPage((List) rev.component1(), ((Number) rev.component2()).longValue());
        }
        // Favorites and the two special orderings have already returned, so only the three plain
        // letter sources remain here.
        LetterSource trackSort;
        switch (kind) {
            case "songs":
                trackSort = LetterSource.SONGS;
                break;
            case "artists":
                trackSort = LetterSource.ARTISTS;
                break;
            case "albums":
                trackSort = LetterSource.ALBUMS;
                break;
            default:
                PageArgs.Companion.fail("unknown list '" + listId + "' (songs|albums|artists|favorites)");
                throw new KotlinNothingValueException();
        }
        final LetterSource sortKind = trackSort;
        Pair rev = readConsistent(() -> loadAlbumsByKind(this, sortKind));
        return buildListPage((List) rev.component1(), ((Number) rev.component2()).longValue());
    }

    /**
     * A non-blank genre key takes precedence. artistKey is only reached when the genre key is
     * absent or blank, and the caller enters this path only when one key is non-blank, so
     * artistKey is non-null here.
     */
    private static final List queryTracksByGenreOrArtist(String genreKey, LibraryBridge self, boolean byTrackArtist,
                                                         String artistKey) {
        if (genreKey != null && !StringsKt.isBlank(genreKey)) {
            return self.store.lettersByKey("genre", genreKey);
        }
        LibraryStore store = self.store;
        String column = byTrackArtist ? "trackArtist" : "artist";
        Intrinsics.checkNotNull(artistKey);
        return store.lettersByKey(column, artistKey);
    }

    private static final List loadAllArtists(LibraryBridge self) {
        return self.store.lettersTrackArtists();
    }

    private static final List loadAllGenres(LibraryBridge self) {
        return self.store.lettersAlbumGenre();
    }

    private static final List loadFavoriteList(LibraryBridge self) {
        return self.store.lettersFavorites();
    }

    private static final List loadAlbumsByKind(LibraryBridge self, LetterSource kind) {
        return self.store.lettersBy(kind);
    }

    /**
     * Offline letter indexes accept no genre or artist filter. A null listId defaults to songs, as
     * in the online path.
     */
    private final JSObject queryOfflineList(String listId, String genreKey, String artistKey,
                                             boolean byTrackArtist, String albumOrder) {
        if ((genreKey != null && !StringsKt.isBlank(genreKey)) || (artistKey != null && !StringsKt.isBlank(artistKey))) {
            PageArgs.Companion.fail("offline letters: no genreKey / artistKey filter");
            throw new KotlinNothingValueException();
        }
        LibraryQueries queries = store.getQueries();
        final String kind = listId != null
                ? listId.toLowerCase(Locale.ROOT) : "songs";
        Pair rev = readConsistent(() -> loadOfflineItems(kind, queries, byTrackArtist, albumOrder, listId));
        return buildListPage((List) rev.component1(), ((Number) rev.component2()).longValue());
    }

    /**
     * Unlike the online path, the album order and the list name are validated inside the read
     * block, so a bad value fails during readConsistent. Unknown lists quote the caller's original
     * listId in the message.
     */
    private static final List loadOfflineItems(String kind, LibraryQueries queries, boolean byTrackArtist,
                                               String albumOrder, String listId) {
        switch (kind) {
            case "favorites":
                return queries.favoriteLetters();
            case "albums": {
                String albumSort = albumOrder != null ? albumOrder.toLowerCase(Locale.ROOT) : "albums";
                if (Intrinsics.areEqual(albumSort, "albums")) {
                    return queries.albumLetters();
                }
                if (!Intrinsics.areEqual(albumSort, "genre")) {
                    PageArgs.Companion.fail("letters of albums: order 'albums' or 'genre'");
                    throw new KotlinNothingValueException();
                }
                return queries.albumGenreLetters();
            }
            case "artists":
                if (byTrackArtist) {
                    return queries.trackArtistLetters();
                }
                return queries.artistLetters();
            case "songs":
                return queries.songLetters();
            default:
                break;
        }
        PageArgs.Companion.fail("unknown list '" + listId + "' (songs|albums|artists|favorites)");
        throw new KotlinNothingValueException();
    }

    // endregion
}
