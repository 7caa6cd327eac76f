/*
 * Turns a context kind plus string arguments into an ordered list of track ids and a
 * ContextResult. query parses the offline flag and then dispatches. Artist, genre, songs and
 * albumSequence page through TrackPager in collectTracks. Folder, search, album, smart lists and
 * playlists run one load through loadConsistent. An explicit id list is only filtered and capped.
 * Both loading paths try three times while the store keeps changing, then run under the store's
 * mutation hub. Invalid arguments are rejected through PageArgs.fail.
 */
package app.library.bridge;

import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.PlaylistEntity;
import com.jalvirix.librarydb.db.PlaylistItemRef;
import com.jalvirix.librarydb.db.TrackDao;
import com.jalvirix.librarydb.db.TrackEntity;
import com.jalvirix.librarydb.db.Transaction;

import app.library.sync.DetachedKeys;

import kotlin.KotlinNothingValueException;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Resolves a playback context (artist, album, genre, songs, folder, playlist, smart list,
 * search or an explicit id list) to its ordered track-id list, stamped with the store's
 * content revision the ids were read under.
 */
public final class ContextQuery {
    public static final Companion Companion = new Companion(null);
    // Alternative smart-list ids mapped to the canonical ones.
    private static final Map<String, String> SMART_ALIASES = MapsKt.mapOf(TuplesKt.to("on-the-go", "otg"),
            TuplesKt.to("recently-added", "recentlyAdded"), TuplesKt.to("most-played", "mostPlayed"),
            TuplesKt.to("recently-played", "recentlyPlayed"), TuplesKt.to("never-played", "neverPlayed"),
            TuplesKt.to("top-rated", "topRated"), TuplesKt.to("five-stars", "fiveStars"),
            TuplesKt.to("hi-res", "hiRes"));
    /**
     * Every loader here reads from this store, and the consistency checks compare its revision and
     * content revision.
     */
    private final LibraryStore store;
    /**
     * Built on first use, so calls that never page through songs never create a TrackPager.
     */
    private final Lazy<TrackPager> libraryQuery;
    /**
     * Built on first use; only the folder kind reaches it.
     */
    private final Lazy<LibraryBrowser> pathQuery;

    public ContextQuery(LibraryStore store) {
        this.store = store;
        this.libraryQuery = LazyKt.lazy(() -> new TrackPager(this.store));
        this.pathQuery = LazyKt.lazy(() -> new LibraryBrowser(this.store));
    }

    private final LibraryBrowser getPathQuery() {
        return pathQuery.getValue();
    }

    private final TrackPager getLibraryQuery() {
        return libraryQuery.getValue();
    }

    /**
     * Sections is null except for album-ordered listings. contentRevision holds the content revision the ids
     * were read under, not a count of tracks.
     */
    public static final class ContextResult {
        private final List<String> ids;
        /**
         * When set, holds one start index into ids per album run. For example, album keys a, a, b,
         * a give [0, 2, 3].
         */
        private final int[] sections;
        private final long contentRevision;

        public ContextResult(List<String> ids, int[] sections, long contentRevision) {
            this.ids = ids;
            this.sections = sections;
            this.contentRevision = contentRevision;
        }

        public final int[] getSections() {
            return sections;
        }

        public final long getContentRevision() {
            return contentRevision;
        }

        public final List<String> getIds() {
            return ids;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Start indices of each run of equal keys in a per-track album-key list.
        public final int[] sectionStarts(List<String> albumKeys) {
            Collection starts = new ArrayList<>();
            int size = albumKeys.size();
            for (int i = 0; i < size; i++) {
                // Index 0 always opens a run. After that, a run starts wherever the key differs
                // from the previous one. Objects.equals is used, so null keys group like any other
                // value. An empty list yields an empty array.
                if (i == 0 || !Objects.equals(albumKeys.get(i), albumKeys.get(i - 1))) {
                    starts.add(i);
                }
            }
            return CollectionsKt.toIntArray(starts);
        }
    }

    /**
     * Runs the load until the store revision is unchanged across it (three tries) and pairs the
     * ids with the content revision read before the load. If it never settles, the load runs
     * under the store's mutation hub instead.
     */
    private final Pair loadConsistent(Function0<? extends List> load) {
        // Each attempt records both revisions, runs the load, and keeps the result only if the
        // store revision did not move. For example, revision 7 before and 8 after throws the
        // attempt away and loads again.
        for (int attempt = 0; attempt < 3; attempt++) {
            long revision = store.getRevision();
            long contentRevision = store.getContentRevision();
            Object loaded = load.invoke();
            if (store.getRevision() == revision) {
                return TuplesKt.to(loaded, contentRevision);
            }
        }
        // After three unsettled tries the load runs inside the hub's write, and there the content
        // revision is read after the load instead of before it.
        return (Pair) store.getMutationHub().write(tx -> stampedValue(load, this, (Transaction) tx));
    }

    /**
     * Hub write body: ignores the transaction and pairs the load result with the content revision
     * read after the load.
     */
    private static final Pair stampedValue(Function0 load, ContextQuery query, Transaction tx) {
        return TuplesKt.to(load.invoke(), query.store.getContentRevision());
    }

    private final ContextResult playlistPage(String playlistId, boolean offline) {
        // Playlists never carry sections; the revision is the one loadConsistent paired with the
        // read that produced the ids.
        Pair pair = loadConsistent(() -> playlistIds(offline, this, playlistId));
        List ids = (List) pair.getFirst();
        long revision = ((Number) pair.getSecond()).longValue();
        return new ContextResult(ids, null, revision);
    }

    /**
     * Offline lookups go through the store's query helper. Otherwise items are taken in DAO order,
     * and an item with neither a track id nor an origin id is dropped, so the result can be
     * shorter than the playlist.
     */
    private static final List playlistIds(boolean offline, ContextQuery query, String playlistId) {
        if (offline) {
            return query.store.getQueries().playlistEntries(playlistId);
        }
        Iterable items = query.store.getDatabase().playlistDao().itemsOf(playlistId);
        ArrayList result = new ArrayList<>();
        for (PlaylistItemRef item : (Iterable<PlaylistItemRef>) items) {
            // Items without a stored track id fall back to an id derived from their origin.
            String trackId = item.getTrackId();
            if (trackId == null) {
                trackId = DetachedKeys.INSTANCE.originIdOf(item.getUserKey(), item.getOriginKind());
            }
            if (trackId != null) {
                result.add(trackId);
            }
        }
        return result;
    }

    /**
     * A missing, null or blank value all come back as null, so whitespace-only arguments count as
     * absent. For example, a sort of "  " makes songs fall back to title.
     */
    private static final String stringArg(Map map, String key) {
        String value = (String) map.get(key);
        if (value != null && !StringsKt.isBlank(value)) {
            return value;
        }
        return null;
    }

    /**
     * An artist key narrows the album to that artist's tracks. Offline then passes the tracks
     * through filterRemoteTracks before ids are taken in DAO order.
     */
    private static final List albumTrackIds(ContextQuery query, String artistKey, String albumKey, boolean offline) {
        TrackDao dao = query.store.getDatabase().trackDao();
        List tracks;
        if (artistKey != null) {
            tracks = dao.byAlbumAndArtist(albumKey, artistKey);
        } else {
            tracks = dao.byAlbum(albumKey);
        }
        if (offline) {
            tracks = query.store.getQueries().filterRemoteTracks(tracks);
        }
        ArrayList ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tracks, 10));
        Iterator iterator = tracks.iterator();
        while (iterator.hasNext()) {
            ids.add(((TrackEntity) iterator.next()).getId());
        }
        return ids;
    }

    private static final List searchTrackIds(ContextQuery query, Map args) {
        String text = stringArg(args, "q");
        // A missing or blank q searches for the empty string instead of failing.
        Iterable tracks = query.store.search(text == null ? "" : text, 500)
                .getItems();
        ArrayList ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tracks, 10));
        for (TrackEntity entity : (Iterable<TrackEntity>) tracks) {
            ids.add(entity.getId());
        }
        return ids;
    }

    private static final List folderTrackIds(ContextQuery query, String libraryId, Map args, boolean recursive) {
        // The path is read straight from args, not through stringArg, so a blank path reaches the
        // browser unchanged and an absent one arrives as null.
        return query.getPathQuery().listFolderTrackIds(libraryId, (String) args.get("path"), recursive, 20000);
    }

    private final ContextResult smartPage(String id, boolean offline) {
        // Aliases map to the canonical id; the key keeps only its lowercase letters and digits.
        String alias = SMART_ALIASES.get(id);
        // The alias lookup runs before lowering, so only the exact dashed spelling matches. For
        // example, "recently-added" becomes "recentlyAdded" and then "recentlyadded", while an
        // unaliased "Top Rated" lowers and strips to "toprated".
        CharSequence lowered = (alias == null ? id : alias).toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder();
        int length = lowered.length();
        for (int i = 0; i < length; i++) {
            char c = lowered.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                builder.append(c);
            }
        }
        String key = builder.toString();
        // The on-the-go list is a stored playlist, not a DAO query. The first playlist with key
        // otg is loaded like any playlist. Without one the result is empty and stamped with the
        // current content revision.
        if ("otg".equals(key)) {
            PlaylistEntity otg = (PlaylistEntity) CollectionsKt.firstOrNull(
                    store.getDatabase().playlistDao().findByKey("otg"));
            if (otg == null) {
                return new ContextResult(CollectionsKt.emptyList(), null, store.getContentRevision());
            }
            return playlistPage(otg.getId(), offline);
        }
        TrackDao dao = store.getDatabase().trackDao();
        // The DAO is fetched once, outside the lambda, and reused on every consistency retry.
        Pair pair = loadConsistent(() -> smartListIds(key, dao, id, offline, this));
        List ids = (List) pair.getFirst();
        long revision = ((Number) pair.getSecond()).longValue();
        return new ContextResult(ids, null, revision);
    }

    private static final List smartListIds(String key, TrackDao dao, String id, boolean offline, ContextQuery query) {
        List tracks;
        // Keys are the normalized forms built in smartPage: lowercase, with no separators.
        switch (key) {
            case "favorites":
                tracks = dao.favorites(Integer.MAX_VALUE, 0);
                break;
            case "mostplayed":
                tracks = TrackDao.mostPlayed$default(dao, 0, 1, null);
                break;
            case "fivestars":
                tracks = dao.fiveStars();
                break;
            case "toprated":
                tracks = dao.topRated();
                break;
            case "neverplayed":
                tracks = TrackDao.neverPlayed$default(dao, 0, 1, null);
                break;
            case "hires":
                tracks = dao.hiRes(Integer.MAX_VALUE, 0);
                break;
            case "recentlyadded":
                tracks = TrackDao.recentlyAdded$default(dao, 0, 1, null);
                break;
            case "recentlyplayed":
                tracks = TrackDao.recentlyPlayed$default(dao, 0, 1, null);
                break;
            default:
                // fail always throws a BridgeException, so the throw after it never runs; it only
                // ends the branch for Java's flow rules.
                PageArgs.Companion.fail("unknown smart list '" + id + "'");
                throw new KotlinNothingValueException();
        }
        // Offline filtering runs after the DAO query, so a smart list can come back shorter than
        // the DAO result.
        if (offline) {
            tracks = query.store.getQueries().filterRemoteTracks(tracks);
        }
        ArrayList ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tracks, 10));
        Iterator iterator = tracks.iterator();
        while (iterator.hasNext()) {
            ids.add(((TrackEntity) iterator.next()).getId());
        }
        return ids;
    }

    private final ContextResult collectTracks(String sort, String genreKey, String artistKey, boolean group, boolean offline) {
        Integer pageSize = 20000;
        // Album-ordered lists also report where each album's run of tracks starts.
        boolean wantsSections = "album".equals(sort) || "coverflow".equals(sort);
        int retry = 0;
        while (retry < 3) {
            TrackPager.SongIdsPage first = getLibraryQuery().querySongIds(sort, genreKey, artistKey, 0, pageSize,
                    group, offline);
            // Capacity is the larger of the reported total and the first page's size, so the list
            // fits the first page even when the total is smaller.
            ArrayList ids = new ArrayList<>(RangesKt.coerceAtLeast(first.getTotal(), first.getIds().size()));
            ArrayList albumKeys;
            if (wantsSections) {
                albumKeys = new ArrayList<>(ids.size());
            } else {
                albumKeys = null;
            }
            TrackPager.SongIdsPage page = first;
            while (true) {
                CollectionsKt.addAll(ids, page.getIds());
                List pageAlbumKeys = page.getAlbumKeys();
                if (pageAlbumKeys != null && albumKeys != null) {
                    albumKeys.addAll(pageAlbumKeys);
                }
                // A short page, or as many ids as the reported total, ends the listing.
                if (page.getIds().size() < 20000 || ids.size() >= page.getTotal()) {
                    int[] sections = albumKeys != null ? Companion.sectionStarts(albumKeys) : null;
                    // The whole listing carries the first page's content revision, and every later
                    // page was checked against it.
                    return new ContextResult(ids, sections, first.getContentRevision());
                }
                // The next request starts at the count gathered so far. For example, a total of
                // 45000 gives requests at offsets 0, 20000 and 40000, and the last page of 5000 is
                // short, which ends the loop.
                page = getLibraryQuery().querySongIds(sort, genreKey, artistKey, ids.size(), pageSize, group, offline);
                // The content changed between pages: start the listing over.
                if (page.getContentRevision() != first.getContentRevision()) {
                    // Retries count whole listings, not pages: the outer loop starts again from
                    // offset 0 with fresh lists.
                    retry++;
                    break;
                }
            }
        }
        // No stable listing in three tries: collect again under the store's mutation hub.
        return (ContextResult) store.getMutationHub()
                .write(tx -> queryWith(this, sort, genreKey, artistKey, group, offline, (Transaction) tx));
    }

    private static final ContextResult queryWith(ContextQuery query, String sort, String genreKey, String artistKey,
            boolean group, boolean offline, Transaction tx) {
        // Hub write body: repeats the same paged collection with the same arguments and ignores
        // the transaction handle.
        return query.collectTracks(sort, genreKey, artistKey, group, offline);
    }

    public final ContextResult query(String kind, Map args, List ids) {
        // Offline is parsed before the kind is checked, so a bad value is rejected even for kinds
        // that ignore it, such as search, folder and ids. Matching ignores case: "TRUE" and "1"
        // enable it, and an absent or blank value means false.
        String offlineArg = stringArg(args, "offline");
        String offlineValue;
        if (offlineArg != null) {
            offlineValue = offlineArg.toLowerCase(Locale.ROOT);
        } else {
            offlineValue = null;
        }
        boolean offline;
        if (offlineValue == null) {
            offline = false;
        } else {
            switch (offlineValue) {
                case "true":
                case "1":
                    offline = true;
                    break;
                case "false":
                case "0":
                    offline = false;
                    break;
                default:
                    PageArgs.Companion.fail("offline: \"1\" or \"0\"");
                    throw new KotlinNothingValueException();
            }
        }
        switch (kind) {
            case "artist":
                // Artist listings sort by title with no genre filter. When group is absent,
                // groupOf treats it as albumArtist, which gives false.
                return collectTracks("title", null,
                        PageArgs.Companion.requireString("artistKey", stringArg(args, "artistKey")),
                        PageArgs.Companion.groupOf(stringArg(args, "group")), offline);
            case "folder": {
                String libraryId = PageArgs.Companion.requireString("libraryId", stringArg(args, "libraryId"));
                String recursiveArg = stringArg(args, "recursive");
                String recursiveValue;
                if (recursiveArg != null) {
                    recursiveValue = recursiveArg.toLowerCase(Locale.ROOT);
                } else {
                    recursiveValue = null;
                }
                boolean recursive;
                if (recursiveValue == null) {
                    // Folders include subfolders unless recursive is "0" or "false", in any letter
                    // case.
                    recursive = true;
                } else {
                    switch (recursiveValue) {
                        case "1":
                        case "true":
                            recursive = true;
                            break;
                        case "0":
                        case "false":
                            recursive = false;
                            break;
                        default:
                            PageArgs.Companion.fail("recursive: \"1\" or \"0\"");
                            throw new KotlinNothingValueException();
                    }
                }
                Pair pair = loadConsistent(() -> folderTrackIds(this, libraryId, args, recursive));
                List folderIds = (List) pair.getFirst();
                long revision = ((Number) pair.getSecond()).longValue();
                return new ContextResult(folderIds, null, revision);
            }
            case "albumSequence":
                // Any order other than coverflow, including none, sorts by album; both of these
                // sorts report sections.
                return collectTracks("coverflow".equals(stringArg(args, "order")) ? "coverflow" : "album",
                        stringArg(args, "genreKey"), stringArg(args, "artistKey"),
                        PageArgs.Companion.groupOf(stringArg(args, "group")), offline);
            case "search": {
                Pair pair = loadConsistent(() -> searchTrackIds(this, args));
                List searchIds = (List) pair.getFirst();
                long revision = ((Number) pair.getSecond()).longValue();
                return new ContextResult(searchIds, null, revision);
            }
            case "ids": {
                // Explicit ids never touch the store. Empty strings are dropped, more than 2000
                // remaining ids fail, and the rest keep their order and duplicates. A null list
                // yields an empty result stamped with the current content revision.
                Iterable source = ids == null ? CollectionsKt.emptyList() : ids;
                ArrayList filtered = new ArrayList<>();
                for (Object item : source) {
                    if (((String) item).length() > 0) {
                        filtered.add(item);
                    }
                }
                if (filtered.size() > 2000) {
                    PageArgs.Companion.fail("ids: at most 2000");
                    throw new KotlinNothingValueException();
                }
                return new ContextResult(filtered, null, store.getContentRevision());
            }
            case "album": {
                String albumKey = PageArgs.Companion.requireString("albumKey", stringArg(args, "albumKey"));
                String artistKey = stringArg(args, "artistKey");
                Pair pair = loadConsistent(() -> albumTrackIds(this, artistKey, albumKey, offline));
                List albumIds = (List) pair.getFirst();
                long revision = ((Number) pair.getSecond()).longValue();
                return new ContextResult(albumIds, null, revision);
            }
            case "genre":
                // Genre listings always pass group as false; any group argument is ignored here.
                return collectTracks("title", PageArgs.Companion.requireString("genreKey", stringArg(args, "genreKey")),
                        null, false, offline);
            case "smart":
                return smartPage(PageArgs.Companion.requireString("id", stringArg(args, "id")), offline);
            case "songs": {
                String sort = stringArg(args, "sort");
                // The sort value goes to the pager unchecked here; title is used only when it is
                // absent or blank.
                return collectTracks(sort == null ? "title" : sort, stringArg(args, "genreKey"),
                        stringArg(args, "artistKey"), PageArgs.Companion.groupOf(stringArg(args, "group")),
                        offline);
            }
            case "playlist":
                return playlistPage(PageArgs.Companion.requireString("id", stringArg(args, "id")), offline);
            default:
                // Kinds are matched case-sensitively, so "Album" ends up here.
                PageArgs.Companion.fail("unknown context kind '" + kind + "'");
                throw new KotlinNothingValueException();
        }
    }
}
