/*
 * Turns JSON arguments from `library` bridge calls into calls on LibraryTrackSync,
 * PlaylistService, ArtworkFileStore and the database DAOs, and packs their results into JSObject
 * replies. Argument checks go through private readers that report problems with
 * PageArgs.Companion.fail and stop the call; these readers also enforce the per-call size caps.
 * The constructor builds the track service first and hands it to the playlist service, and those
 * two services share the store and clock. The only mutable state is the map of partly received
 * playlists used by savePlaylist, and access to it is guarded by locking the map itself.
 */
package app.library.bridge;

import kotlin.ranges.RangesKt;

import com.jalvirix.librarydb.db.ArtworkFileStore;
import com.jalvirix.librarydb.db.ExternalLibraryEntity;
import com.jalvirix.librarydb.db.ImportedPlaylistFileEntity;
import com.jalvirix.librarydb.db.BrowseDao;
import com.jalvirix.librarydb.db.TrackDao;
import com.jalvirix.librarydb.db.LibraryDatabase;
import com.jalvirix.librarydb.db.OfflineDao;
import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.LocalMigrations;
import com.jalvirix.librarydb.db.LyricsEntity;
import com.jalvirix.librarydb.db.MetaDao;
import com.jalvirix.librarydb.db.OfflineTrackEntity;
import com.jalvirix.librarydb.db.PlaylistEntity;
import com.jalvirix.librarydb.db.TrackEntity;
import com.jalvirix.librarydb.db.Transaction;
import com.getcapacitor.JSObject;

import app.model.TrackRecord;
import model.TrackOverrides;
import app.library.sync.FillResult;
import app.library.sync.LibraryTrackSync;
import app.library.sync.LyricsWrite;
import app.library.sync.PlaylistService;
import app.library.sync.TrackRowMapper;
import app.library.sync.UpsertResult;
import app.library.sync.UserDataImport;
import app.library.sync.UserImportResult;

import kotlin.text.StringsKt;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import kotlin.KotlinNothingValueException;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Native implementations of the `library` bridge methods.
 *
 * Every list this bridge accepts has a hard cap; a larger list is rejected. A single malformed
 * track in a batch is skipped and counted as ignored instead of failing the call.
 */
public final class LibraryBridge2 {
    public static final Companion Companion = new Companion(null);

    private final ArtworkFileStore artworkStore;
    private final Function0 clock;
    private final LibraryTrackSync trackService;
    private final PlaylistService playlistService;
    private final LibraryStore store;
    /**
     * Partly received playlists, keyed by playlist id, or by otg for the on-the-go list; every
     * access happens while holding this map's monitor. An entry is removed on its final part or on
     * an error. A sequence abandoned midway stays until a new part 0 arrives for the same key.
     */
    private final HashMap<String, StagedPlaylist> stagedPlaylists;

    /**
     * @param store The repository backing the exported methods.
     * @param artworkDir Folder that artwork files are written into.
     * @param clock Wall clock used for timestamps.
     */
    public LibraryBridge2(LibraryStore store, File artworkDir, Function0 clock) {
        this.store = store;
        this.clock = clock;
        // The track service must exist before the playlist service, because the playlist service
        // takes it as a dependency.
        this.trackService = new LibraryTrackSync(store, clock);
        this.playlistService = new PlaylistService(store, this.trackService, clock);
        this.artworkStore = new ArtworkFileStore(store, artworkDir);
        this.stagedPlaylists = new HashMap<>();
    }

    /**
     * When bit 4 of mask is set, the given clock is replaced by DefaultClock.INSTANCE, so that
     * argument may be null. The other bits and the marker are not read.
     */
    public LibraryBridge2(LibraryStore store, File artworkDir, Function0 clock, int mask, DefaultConstructorMarker marker) {
        this(store, artworkDir, (mask & 4) != 0 ? DefaultClock.INSTANCE : clock);
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private final JSObject changedResult(boolean changed) {
        return new JSObject().put("changed", changed);
    }

    private final JSObject okResult(boolean ok) {
        return new JSObject().put("ok", ok);
    }

    private final String readId(JSONObject args) {
        return PageArgs.Companion.requireString("id", TrackJsonMapper.INSTANCE.stringField(args, "id"));
    }

    private final String trackIdOf(JSONObject args) {
        return PageArgs.Companion.requireString("trackId", TrackJsonMapper.INSTANCE.stringField(args, "trackId"));
    }

    /**
     * Returns null only when the array itself is absent, so callers can tell a missing list from
     * an empty one. Entries that are not strings, including JSON nulls and numbers, are dropped
     * without error, and so are empty strings; for example ["a", 7, "", null, "b"] gives [a, b].
     * Order and duplicates are kept.
     */
    private final List<String> parseIdList(JSONArray raw) {
        if (raw == null) {
            return null;
        }
        int length = raw.length();
        ArrayList values = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            Object value = raw.opt(i);
            values.add(value instanceof String ? (String) value : null);
        }
        Iterable nonNull = CollectionsKt.filterNotNull(values);
        ArrayList ids = new ArrayList<>();
        for (Object value : nonNull) {
            if (((String) value).length() > 0) {
                ids.add(value);
            }
        }
        return ids;
    }

    /**
     * The 20000 cap is checked after parseIdList has filtered the array, so an array of 20005
     * entries with 10 blanks passes with 19995 ids.
     */
    private final List<String> readTrackIds(JSONObject args) {
        List<String> ids = parseIdList(args.optJSONArray("trackIds"));
        if (ids == null) {
            // fail reports the message; the throw that follows ensures execution never continues
            // past a rejected argument.
            PageArgs.Companion.fail("trackIds is required");
            throw new KotlinNothingValueException();
        }
        if (ids.size() > 20000) {
            PageArgs.Companion.fail("trackIds must have at most 20000 entries");
            throw new KotlinNothingValueException();
        }
        return ids;
    }

    /**
     * Unlike readTrackIds, the cap is checked on the raw array length, before anything is dropped,
     * so with a cap of 500 an array of 501 entries is rejected even if some are not objects.
     * Entries that are not JSON objects become null at their position instead of being removed, so
     * callers can count them as ignored.
     */
    private final List<JSONObject> readObjects(JSONArray raw, String name, int cap) {
        if (raw == null) {
            PageArgs.Companion.fail(name + " is required");
            throw new KotlinNothingValueException();
        }
        if (raw.length() > cap) {
            PageArgs.Companion.fail(name + " must have at most " + cap + " entries");
            throw new KotlinNothingValueException();
        }
        int length = raw.length();
        ArrayList list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            list.add(raw.optJSONObject(i));
        }
        return list;
    }

    /**
     * Replaces the whole offline set with ids inside the caller's transaction. When the stored set
     * already equals ids, nothing is written and the revision stays as it is. Otherwise all rows
     * are cleared, the new ids are inserted, offline_revision is raised and the offline table is
     * marked changed. count is the number of distinct ids, and an empty ids leaves no offline
     * rows.
     */
    private static final JSObject markOfflineInTransaction(SortedSet ids, LibraryBridge2 bridge, Transaction tx) {
        OfflineDao offline = tx.getDatabase().offlineDao();
        // Set equality ignores order, so the sorted target compares equal to the stored ids
        // however they were fetched.
        if (Intrinsics.areEqual(CollectionsKt.toSet(offline.fetchOfflineTrackIds()), ids)) {
            return bridge.changedResult(false).put("count", ids.size());
        }
        offline.clearAll();
        // Rows are written in chunks of 900.
        Iterator it = CollectionsKt.chunked(ids, 900).iterator();
        while (it.hasNext()) {
            Iterable chunk = (List) it.next();
            ArrayList rows = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(chunk, 10));
            for (String id : (Iterable<String>) chunk) {
                rows.add(new OfflineTrackEntity(id));
            }
            offline.upsert(rows);
        }
        MetaDao metaDao = tx.getDatabase().metaDao();
        Long revision = metaDao.getLong("offline_revision");
        // A missing revision counts as 0, so the first change stores 1 and each later change adds
        // 1.
        metaDao.putLong("offline_revision", (revision != null ? revision.longValue() : 0L) + 1L);
        tx.markChanged("offline");
        return bridge.changedResult(true).put("count", ids.size());
    }

    /**
     * Handles three cases: an absent key keeps fallback, an explicit JSON null returns null so the
     * field is cleared, and any other value is turned into text, so the number 1999 becomes
     * "1999".
     */
    private final String optionalString(JSONObject row, String key, String fallback) {
        if (!row.has(key)) return fallback;
        if (row.isNull(key)) return null;
        Object optValue = row.opt(key);
        return optValue != null ? optValue.toString() : null;
    }

    /** Missing key keeps the fallback; a present value that is not a positive number clears it. */
    private final Integer optionalInt(JSONObject row, String key, Integer fallback) {
        // For example, year 2004.7 gives 2004, while year 0 or -3 clears the value.
        if (!row.has(key)) return fallback;
        Number numberField = TrackJsonMapper.INSTANCE.numberField(row, key);
        if (numberField != null) {
            Integer value = numberField.intValue();
            if (value.intValue() > 0) {
                return value;
            }
        }
        return null;
    }

    public final JSObject getLibrarySnapshot() {
        // This runs before any count is read, so the counts below are taken after the aggregate
        // recompute.
        this.trackService.recomputeStaleAggregates();
        LibraryDatabase database = this.store.getDatabase();
        BrowseDao browse = database.browseDao();
        // songs counts playable tracks, localSongs counts visible ones and localTracks counts
        // non-remote ones, each from its own TrackDao query. revision comes from the store, not
        // the database.
        JSObject result = new JSObject()
                .put("songs", database.trackDao().countPlayableSongs())
                .put("albums", browse.countAllAlbums())
                .put("artists", browse.countArtists())
                .put("genres", browse.countGenres())
                .put("localSongs", database.trackDao().countVisibleSongs())
                .put("localTracks", database.trackDao().countNonRemoteTracks())
                .put("revision", this.store.getRevision());
        return result;
    }

    /**
     * With onlyIfAbsent, an existing library with the same id returns changed false and addLibrary
     * is not called. Otherwise changed is whatever addLibrary reports.
     */
    public final JSObject addExternalLibrary(JSONObject args) {
        JSONObject row = args.optJSONObject("row");
        if (row == null) {
            PageArgs.Companion.fail("row is required");
            throw new KotlinNothingValueException();
        }
        ExternalLibraryEntity library = LibraryJsonMapper.instance.libraryFromJson(row);
        if (args.optBoolean("onlyIfAbsent", false)) {
            if (this.store.getDatabase().sourceDao().externalLibrary(library.getId()) != null) {
                return changedResult(false);
            }
        }
        return changedResult(this.playlistService.addLibrary(library));
    }

    /**
     * Saves a manual playlist or the on-the-go list, and can assemble its track ids over several
     * calls. The otg kind always uses the fixed key otg and never reads id. The ids in each call
     * are still capped at 20000 by readTrackIds, and the assembled total is capped at 1000000.
     */
    public final JSObject savePlaylist(JSONObject args) {
        TrackJsonMapper mapper = TrackJsonMapper.INSTANCE;
        String kindField = mapper.stringField(args, "kind");
        String kind = kindField != null ? kindField : "manual";
        if (!Intrinsics.areEqual(kind, "manual") && !Intrinsics.areEqual(kind, "otg")) {
            PageArgs.Companion.fail("kind must be manual or otg");
            throw new KotlinNothingValueException();
        }
        String key = Intrinsics.areEqual(kind, "otg") ? "otg" : readId(args);
        List ids = readTrackIds(args);
        Number numberField = mapper.numberField(args, "parts");
        // A missing parts counts as 1. Any value of 1 or less skips staging and saves this call's
        // ids directly.
        int parts = numberField != null ? numberField.intValue() : 1;
        // A large list arrives in numbered parts; parts are staged until the last one is received.
        if (parts > 1) {
            Number numberField2 = mapper.numberField(args, "part");
            if (numberField2 == null) {
                PageArgs.Companion.fail("part is required with parts");
                throw new KotlinNothingValueException();
            }
            int part = numberField2.intValue();
            if (part < 0 || part >= parts) {
                PageArgs.Companion.fail("part must be in 0.." + (parts - 1));
                throw new KotlinNothingValueException();
            }
            // Trace with parts 3: part 0 always starts a fresh entry, dropping any earlier one for
            // the key, stores its ids and answers with the staged count. Part 1 is accepted only
            // while received is 1 and parts is still 3. Part 2 appends its ids, removes the entry
            // and falls through to save all of them. A repeated or skipped part, or a different
            // parts value, drops the entry and asks for a restart from part 0.
            synchronized (this.stagedPlaylists) {
                if (part == 0) {
                    this.stagedPlaylists.put(key, new StagedPlaylist(parts));
                }
                StagedPlaylist staged = this.stagedPlaylists.get(key);
                // received equals the number of parts already appended, so it is also the index of
                // the next part expected.
                if (staged != null && (staged.getParts() != parts || staged.getReceived() != part)) {
                    staged = null;
                }
                if (staged == null) {
                    this.stagedPlaylists.remove(key);
                    PageArgs.Companion.fail("playlist " + key + ": part " + part + " out of order; send it again from part 0");
                    throw new KotlinNothingValueException();
                }
                // Going over the total also discards everything staged so far, so the sender has
                // to start again from part 0.
                if (staged.getTrackIds().size() + ids.size() > 1000000) {
                    this.stagedPlaylists.remove(key);
                    PageArgs.Companion.fail("trackIds must have at most 1000000 entries in total");
                    throw new KotlinNothingValueException();
                }
                CollectionsKt.addAll(staged.getTrackIds(), ids);
                staged.setReceived(staged.getReceived() + 1);
                if (part < parts - 1) {
                    return new JSObject().put("changed", false).put("staged", staged.getTrackIds().size());
                }
                // The save itself runs after the lock is released, using the assembled list.
                this.stagedPlaylists.remove(key);
                ids = (List) staged.getTrackIds();
            }
        }
        PlaylistService playlistService = this.playlistService;
        String name = mapper.stringField(args, "name");
        if (name == null) {
            // A missing name is saved as an empty string.
            name = "";
        }
        Number numberField3 = mapper.numberField(args, "createdAt");
        Long createdAt = numberField3 != null ? Long.valueOf(numberField3.longValue()) : null;
        Number numberField4 = mapper.numberField(args, "updatedAt");
        boolean changed = playlistService.save(key, kind, name, ids, createdAt, numberField4 != null ? Long.valueOf(numberField4.longValue()) : null);
        // items is read back from the database after the save, so it counts stored rows, not the
        // ids that were sent.
        JSObject result = new JSObject().put("changed", changed).put("items", this.store.getDatabase().playlistDao().listByPlaylistKey(key).size());
        return result;
    }

    public final JSObject renamePlaylist(JSONObject args) {
        // name is passed as given, possibly null. A null result from rename becomes ok false with
        // no id or name.
        PlaylistEntity playlist = this.playlistService.rename(readId(args), TrackJsonMapper.INSTANCE.stringField(args, "name"));
        if (playlist == null) {
            JSObject result = new JSObject().put("ok", false);
            return result;
        }
        JSObject result2 = new JSObject().put("ok", true).put("id", playlist.getId()).put("name", playlist.getName());
        return result2;
    }

    public final JSObject touchTrack(JSONObject args) {
        PlaylistService playlistService = this.playlistService;
        String readId = readId(args);
        Number numberField = TrackJsonMapper.INSTANCE.numberField(args, "at");
        // Without at, the touch is stamped with the bridge clock's current time.
        JSObject result = changedResult(playlistService.touch(readId, numberField != null ? numberField.longValue() : ((Number) this.clock.invoke()).longValue()));
        return result;
    }

    public final JSObject setFavorite(JSONObject args) {
        // favorite is checked before id, so a call missing both reports favorite first.
        Boolean booleanField = TrackJsonMapper.INSTANCE.booleanField(args, "favorite");
        if (booleanField == null) {
            PageArgs.Companion.fail("favorite is required");
            throw new KotlinNothingValueException();
        }
        boolean favorite = booleanField.booleanValue();
        JSObject result = changedResult(this.playlistService.setFavorite(readId(args), favorite));
        return result;
    }

    public final JSObject markOffline(JSONObject args) {
        List ids = parseIdList(args.optJSONArray("ids"));
        if (ids == null) {
            PageArgs.Companion.fail("ids is required");
            throw new KotlinNothingValueException();
        }
        // The 200000 cap applies to the filtered list before duplicates are removed, so 200001
        // copies of one id are rejected even though they name a single track.
        if (ids.size() > 200000) {
            PageArgs.Companion.fail("ids must have at most 200000 entries");
            throw new KotlinNothingValueException();
        }
        SortedSet targets = CollectionsKt.toSortedSet(ids);
        // The whole replacement runs inside one mutation hub write, and the JSObject built there
        // is returned as the call's result.
        Object mutationHub = this.store.getMutationHub().write(tx -> markOfflineInTransaction(targets, this, (Transaction) tx));
        return (JSObject) mutationHub;
    }

    public final JSObject setRating(JSONObject args) {
        Number numberField = TrackJsonMapper.INSTANCE.numberField(args, "stars");
        if (numberField == null) {
            PageArgs.Companion.fail("stars is required");
            throw new KotlinNothingValueException();
        }
        // stars is truncated to an int, so 3.9 becomes 3, and is passed on without further checks
        // here.
        int stars = numberField.intValue();
        JSObject result = changedResult(this.playlistService.setRating(readId(args), stars));
        return result;
    }

    public final JSObject addTracksToPlaylist(JSONObject args) {
        List ids = readTrackIds(args);
        int added = this.playlistService.addTracks(readId(args), ids);
        // A negative result from addTracks means failure: ok becomes false and added is clamped to
        // 0. total is the number of ids sent, counted after blanks and non-strings were dropped.
        JSObject result = new JSObject().put("ok", added >= 0).put("added", RangesKt.coerceAtLeast(added, 0)).put("total", ids.size());
        return result;
    }

    public final JSObject setPlaylistTracks(JSONObject args) {
        // Arguments are evaluated left to right, so a missing id is reported before a missing
        // trackIds.
        JSObject result = okResult(this.playlistService.replaceTracks(readId(args), readTrackIds(args)));
        return result;
    }

    public final JSObject setPosition(JSONObject args) {
        Number numberField = TrackJsonMapper.INSTANCE.numberField(args, "position");
        if (numberField == null) {
            PageArgs.Companion.fail("position is required");
            throw new KotlinNothingValueException();
        }
        // position is passed as a double, so fractional values are kept.
        double position = numberField.doubleValue();
        JSObject result = changedResult(this.playlistService.setPosition(readId(args), position));
        return result;
    }

    public final JSObject setLyrics(JSONObject args) {
        String id = readId(args);
        // The key must be present even to delete. An explicit JSON null deletes, an object
        // replaces, and anything else, such as a string, is rejected below.
        if (!args.has("lyrics")) {
            PageArgs.Companion.fail("lyrics is required (null deletes)");
            throw new KotlinNothingValueException();
        }
        JSONObject lyricsJson = args.isNull("lyrics") ? null : args.optJSONObject("lyrics");
        if (lyricsJson == null && !args.isNull("lyrics")) {
            PageArgs.Companion.fail("lyrics must be an object");
            throw new KotlinNothingValueException();
        }
        // The lyrics object is stored as its JSON text, and userEdited defaults to false.
        JSObject result = changedResult(this.playlistService.setLyrics(id, lyricsJson != null ? lyricsJson.toString() : null, args.optBoolean("userEdited", false)));
        return result;
    }

    public final JSObject artworkPath() {
        JSObject result = new JSObject().put("path", this.artworkStore.getDirectory().getAbsolutePath());
        return result;
    }

    public final JSObject clearAllLyrics() {
        JSObject result = new JSObject().put("deleted", this.playlistService.clearAllLyrics());
        return result;
    }

    public final JSObject removeLibrary(JSONObject args) {
        JSObject result = new JSObject().put("deleted", this.trackService.removeLibraryTracks(PageArgs.Companion.requireString("libraryId", TrackJsonMapper.INSTANCE.stringField(args, "libraryId"))));
        return result;
    }

    public final JSObject saveArtworkBase64(JSONObject args) {
        TrackJsonMapper mapper = TrackJsonMapper.INSTANCE;
        String base64 = mapper.stringField(args, "base64");
        if (base64 == null) {
            PageArgs.Companion.fail("base64 is required");
            throw new KotlinNothingValueException();
        }
        // A data URL carries its payload after the first comma.
        String payload = StringsKt.startsWith(base64, "data:", false) ? StringsKt.substringAfter(base64, ',', "") : base64;
        byte[] decode;
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped input still decodes. Bad padding throws and is reported as invalid.
            decode = Base64.getMimeDecoder().decode(payload);
        } catch (IllegalArgumentException e) {
            PageArgs.Companion.fail("base64 is not valid");
            throw new KotlinNothingValueException();
        }
        String mime = mapper.stringField(args, "mime");
        if (mime == null) {
            // Without an explicit mime type, take it from the data URL header.
            String dataUrl = StringsKt.startsWith(base64, "data:", false) ? base64 : null;
            if (dataUrl != null) {
                String header = StringsKt.substringAfter(dataUrl, "data:", dataUrl);
                if (header != null) {
                    // For data:image/png;base64,AAAA the header is image/png;base64,AAAA and the
                    // mime becomes image/png. An explicit mime argument is used as sent and skips
                    // this step.
                    mime = StringsKt.substringBefore(header, ';', header);
                }
            }
        }
        // Plain Base64 sent without a mime passes a null mime to storeArtwork.
        return storeArtwork(decode, mime);
    }

    /**
     * Merges the sent fields over the track's current overrides and saves the merged set. For
     * example {"title": "X", "year": null} sets the title, clears the year, and leaves artist and
     * the other fields as stored.
     */
    public final JSObject updateTrackMetadata(JSONObject args) {
        String trackId = readId(args);
        JSONObject row = args.optJSONObject("overrides");
        if (row == null) {
            PageArgs.Companion.fail("overrides is required");
            throw new KotlinNothingValueException();
        }
        TrackEntity track = this.store.getDatabase().trackDao().getTrackById(trackId);
        if (track == null) {
            // An unknown track id is not an error; it reports changed false.
            return changedResult(false);
        }
        // Current overrides are looked up through the track's user key. A track with none starts
        // from an empty TrackOverrides.
        TrackOverrides current = TrackRowMapper.toOverrides(this.store.getDatabase().userDao().findByKey(track.getUserKey()));
        if (current == null) {
            current = new TrackOverrides();
        }
        TrackOverrides overrides = new TrackOverrides(optionalString(row, "title", current.getTitle()), optionalString(row, "artist", current.getArtist()), optionalString(row, "albumArtist", current.getAlbumArtist()), optionalString(row, "album", current.getAlbum()), optionalString(row, "genre", current.getGenre()), optionalInt(row, "year", current.getYear()), optionalInt(row, "trackNo", current.getTrackNo()), optionalInt(row, "discNo", current.getDiscNo()), optionalString(row, "composer", current.getComposer()));
        JSObject result = changedResult(this.trackService.setOverrides(trackId, overrides));
        return result;
    }

    public final JSObject addToOnTheGo(JSONObject args) {
        JSObject result = new JSObject().put("result", this.playlistService.addToOnTheGo(trackIdOf(args)));
        return result;
    }

    public final JSObject removeExternalLibrary(JSONObject args) {
        JSObject result = okResult(this.playlistService.removeExternalLibrary(readId(args)));
        return result;
    }

    public final JSObject removeFromOnTheGo(JSONObject args) {
        JSObject result = okResult(this.playlistService.removeFromOnTheGo(trackIdOf(args)));
        return result;
    }

    public final JSObject deleteTracks(JSONObject args) {
        // parseIdList drops blanks and non-strings before requireIds sees the list.
        JSObject result = new JSObject().put("deleted", this.trackService.removeTracksByIds(PageArgs.Companion.requireIds(parseIdList(args.optJSONArray("ids")))));
        return result;
    }

    public final JSObject removeTrackFromPlaylist(JSONObject args) {
        JSObject result = okResult(this.playlistService.removeTrack(readId(args), trackIdOf(args)));
        return result;
    }

    public final JSObject moveTrackInPlaylist(JSONObject args) {
        Number numberField = TrackJsonMapper.INSTANCE.numberField(args, "delta");
        if (numberField == null) {
            PageArgs.Companion.fail("delta is required");
            throw new KotlinNothingValueException();
        }
        // delta is truncated to an int before it is passed on with the playlist id and track id.
        int delta = numberField.intValue();
        JSObject result = okResult(this.playlistService.moveTrack(readId(args), trackIdOf(args), delta));
        return result;
    }

    public final JSObject deletePlaylist(JSONObject args) {
        JSObject result = okResult(this.playlistService.delete(readId(args)));
        return result;
    }

    public final JSObject createPlaylist(JSONObject args) {
        // name may be null. The reply carries the id and name of the playlist that create
        // returned.
        PlaylistEntity playlist = this.playlistService.create(TrackJsonMapper.INSTANCE.stringField(args, "name"));
        JSObject result = new JSObject().put("id", playlist.getId()).put("name", playlist.getName());
        return result;
    }

    public final JSObject clearOnTheGo() {
        JSObject result = okResult(this.playlistService.clearOnTheGo());
        return result;
    }

    /**
     * Converts up to 500 track rows and upserts them as one batch, then writes the lyrics found on
     * the accepted rows. A row that is not an object, or that toTrack rejects, adds to ignored and
     * contributes no lyrics. Lyrics are written only after the upsert.
     */
    public final JSObject importTracks(JSONObject args, boolean defaultDefer) {
        List rows = readObjects(args.optJSONArray("tracks"), "tracks", 500);
        ArrayList tracks = new ArrayList(rows.size());
        ArrayList lyrics = new ArrayList();
        int ignored = 0;
        Iterator it = rows.iterator();
        while (it.hasNext()) {
            JSONObject row = (JSONObject) it.next();
            TrackRecord track = row != null ? TrackJsonMapper.INSTANCE.toTrack(row) : null;
            if (track == null) {
                ignored++;
            } else {
                tracks.add(track);
                LyricsWrite toLyrics = TrackJsonMapper.INSTANCE.toLyrics(row);
                if (toLyrics != null) {
                    lyrics.add(toLyrics);
                }
            }
        }
        // An explicit deferRecompute overrides defaultDefer; a value that is present but not a
        // boolean reads as false.
        boolean defer = args.has("deferRecompute") ? args.optBoolean("deferRecompute") : defaultDefer;
        UpsertResult result = this.trackService.upsertSources(tracks, null, defer);
        int lyricsCount = this.playlistService.writeLyrics(lyrics);
        JSObject object = new JSObject().put("written", result.getWritten()).put("skipped", result.getSkipped()).put("recovered", result.getRecovered()).put("ignored", ignored).put("lyrics", lyricsCount);
        return object;
    }

    public static JSObject importTracksWithDefaults(LibraryBridge2 bridge, JSONObject args, boolean defaultDefer, int mask, Object marker) {
        // When bit 2 of mask is set, defaultDefer is forced to false. The marker is not read.
        return bridge.importTracks(args, (mask & 2) != 0 ? false : defaultDefer);
    }

    public final JSObject importPlaylistFile(JSONObject args) {
        JSONObject row = args.optJSONObject("row");
        if (row == null) {
            PageArgs.Companion.fail("row is required");
            throw new KotlinNothingValueException();
        }
        LibraryJsonMapper mapper = LibraryJsonMapper.instance;
        // The current clock time is handed to the mapper. When the mapper returns null, the reply
        // has row null and nothing is saved.
        ImportedPlaylistFileEntity playlist = mapper.playlistFromJson(row, ((Number) this.clock.invoke()).longValue());
        if (playlist == null) {
            JSObject result = new JSObject().put("row", (Object) JSONObject.NULL);
            return result;
        }
        // With onlyIfAbsent, an existing playlist with the same source key is returned unchanged
        // and the new row is dropped.
        if (args.optBoolean("onlyIfAbsent", false)) {
            ImportedPlaylistFileEntity existing = this.store.getDatabase().playlistDao().findBySourceKey(playlist.getSourceKey());
            if (existing != null) {
                JSObject result2 = new JSObject().put("row", (Object) mapper.playlistToJson(existing));
                return result2;
            }
        }
        this.playlistService.saveImportedPlaylistFile(playlist);
        JSObject result3 = new JSObject().put("row", (Object) mapper.playlistToJson(playlist));
        return result3;
    }

    /**
     * Imports only new sources and sends lyrics to the ids the tracks were actually stored under.
     * importNewSources returns an alias map from a submitted id to its stored id, and an id
     * without an alias keeps its submitted value. Lyrics are then written only for user rows that
     * had none, at most one per row. recovered is always reported as 0.
     */
    public final JSObject importTracksWithAliases(JSONObject args) {
        List rows = readObjects(args.optJSONArray("tracks"), "tracks", 500);
        ArrayList records = new ArrayList(rows.size());
        ArrayList lyrics = new ArrayList();
        int ignored = 0;
        Iterator it = rows.iterator();
        while (it.hasNext()) {
            JSONObject row = (JSONObject) it.next();
            TrackRecord track = row != null ? TrackJsonMapper.INSTANCE.toTrack(row) : null;
            if (track == null) {
                ignored++;
            } else {
                records.add(track);
                LyricsWrite toLyrics = TrackJsonMapper.INSTANCE.toLyrics(row);
                // Unlike importTracks, writes whose json is null are dropped here.
                if (toLyrics != null && toLyrics.getJson() != null) {
                    lyrics.add(toLyrics);
                }
            }
        }
        FillResult result = this.trackService.importNewSources(records);
        // Lyrics follow the id each track was stored under.
        ArrayList aliased = new ArrayList(CollectionsKt.collectionSizeOrDefault(lyrics, 10));
        for (Object item : lyrics) {
            LyricsWrite write = (LyricsWrite) item;
            String key = (String) result.getAliases().get(write.getTrackId());
            if (key == null) {
                key = write.getTrackId();
            }
            // Only the track id is replaced; mask 6 keeps the other two fields as they are in
            // write.
            aliased.add(LyricsWrite.copy$default(write, key, null, false, 6, null));
        }
        TrackDao trackDao = this.store.getDatabase().trackDao();
        Collection trackIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(aliased, 10));
        for (Object item : aliased) {
            trackIds.add(((LyricsWrite) item).getTrackId());
        }
        // A track id that resolves to no track gets no user key, so its lyrics are dropped by the
        // filter below.
        Iterable tracks = trackDao.getTracksByIds(CollectionsKt.distinct(trackIds));
        Map userKeys = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(tracks, 10)), 16));
        for (TrackEntity entity : (Iterable<TrackEntity>) tracks) {
            Pair pair = TuplesKt.to(entity.getId(), entity.getUserKey());
            userKeys.put(pair.getFirst(), pair.getSecond());
        }
        Iterable existing = this.store.getDatabase().userDao().getLyricsByKeys(CollectionsKt.distinct(userKeys.values()));
        HashSet userKeysWithLyrics = new HashSet();
        for (LyricsEntity entity : (Iterable<LyricsEntity>) existing) {
            userKeysWithLyrics.add(entity.getUserKey());
        }
        PlaylistService playlistService = this.playlistService;
        // Only lyrics for user rows that have none yet, one per user row.
        ArrayList absent = new ArrayList();
        for (Object item : aliased) {
            String userKey = (String) userKeys.get(((LyricsWrite) item).getTrackId());
            if (userKey != null && !userKeysWithLyrics.contains(userKey)) {
                absent.add(item);
            }
        }
        HashSet seenUserKeys = new HashSet();
        ArrayList toWrite = new ArrayList();
        for (Object item : absent) {
            // HashSet.add returns false for a user key already taken, so when two tracks share a
            // user key the first write in submission order wins. For example, if A and B both map
            // to user row U with no lyrics, only A's lyrics are written.
            if (seenUserKeys.add((String) userKeys.get(((LyricsWrite) item).getTrackId()))) {
                toWrite.add(item);
            }
        }
        int lyricsCount = playlistService.writeLyrics(toWrite);
        JSObject aliasMap = new JSObject();
        // The alias map is returned as a flat object from submitted id to stored id.
        for (Map.Entry entry : (Set<Map.Entry>) result.getAliases().entrySet()) {
            aliasMap.put((String) entry.getKey(), (String) entry.getValue());
        }
        JSObject object = new JSObject()
                .put("written", result.getWritten())
                .put("skipped", result.getSkipped())
                .put("recovered", 0)
                .put("ignored", ignored)
                .put("lyrics", lyricsCount)
                .put("aliases", aliasMap);
        return object;
    }

    public final JSObject importUserData(JSONObject args) {
        JSONArray itemsJson = args.optJSONArray("items");
        List<JSONObject> rows = readObjects(itemsJson, "items", 500);
        ArrayList imports = new ArrayList();
        for (JSONObject row : rows) {
            UserDataImport state = row != null ? TrackJsonMapper.INSTANCE.toUserState(row) : null;
            if (state != null) {
                imports.add(state);
            }
        }
        // Only the converted rows reach the service.
        UserImportResult result = this.trackService.importUserData(imports);
        JSObject object = new JSObject()
                .put("written", result.getWritten())
                .put("unchanged", result.getUnchanged())
                .put("skipped", result.getSkipped() + (itemsJson.length() - imports.size()));
        return object;
    }

    public final JSObject setStatus(JSONObject args) {
        String status = TrackJsonMapper.INSTANCE.stringField(args, "status");
        // status is checked against PlaylistService's list of allowed values before ids is read.
        if (!CollectionsKt.contains(PlaylistService.Companion.statuses(), status)) {
            PageArgs.Companion.fail("status must be one of " + PlaylistService.Companion.statuses());
            throw new KotlinNothingValueException();
        }
        JSObject result = new JSObject();
        List ids = PageArgs.Companion.requireIds(parseIdList(args.optJSONArray("ids")));
        return result.put("changed", this.playlistService.setStatus(ids, status));
    }

    public final JSObject getMigrationVerification() {
        return MigrationVerifier.INSTANCE.verificationStatus(this.store);
    }

    public final JSObject markMigrationVerified(JSONObject args) {
        return MigrationVerifier.INSTANCE.markVerified(this.store, args, ((Number) this.clock.invoke()).longValue());
    }

    public final JSObject markLocalMigrationDone() {
        LocalMigrations migrations = LocalMigrations.INSTANCE;
        // ran tells whether this call ran the migration, and it is reported as opened. at uses the
        // time recorded by LocalMigrations, or now when none is recorded. done is always true.
        boolean ran = migrations.tryLocalMigration(this.store, ((Number) this.clock.invoke()).longValue());
        Long localMigrationTime = migrations.getLocalMigrationTime(this.store);
        long at = localMigrationTime != null ? localMigrationTime.longValue() : ((Number) this.clock.invoke()).longValue();
        JSObject result = new JSObject().put("done", true).put("at", at).put("opened", ran);
        return result;
    }

    /**
     * Stores decoded artwork bytes and reports their hash and path.
     */
    public final JSObject storeArtwork(byte[] bytes, String mime) {
        // Both size checks run before anything is written. Zero bytes are rejected, and so is
        // anything over 20971520 bytes, which is 20 MiB.
        if (bytes.length == 0) {
            PageArgs.Companion.fail("artwork is empty");
            throw new KotlinNothingValueException();
        }
        if (bytes.length > 20971520) {
            PageArgs.Companion.fail("artwork is larger than 20971520 bytes");
            throw new KotlinNothingValueException();
        }
        // hash, path and created are taken as reported by ArtworkFileStore.save.
        ArtworkFileStore.StoredArtwork stored = this.artworkStore.save(bytes, mime);
        JSObject result = new JSObject()
                .put("hash", stored.getHash())
                .put("path", stored.getPath())
                .put("created", stored.getCreated());
        return result;
    }

    /**
     * Parts already received for one playlist id while a big list is being sent piece by piece.
     */
    private static final class StagedPlaylist {
        /**
         * parts is fixed when part 0 arrives; a later call with a different parts value cancels
         * the staging.
         */
        private final int parts;
        /**
         * received starts at 0 and counts accepted parts. savePlaylist requires it to equal the
         * index of each arriving part.
         */
        private int received;
        /**
         * Track ids from every accepted part, appended in part order.
         */
        private final ArrayList trackIds;

        public StagedPlaylist(int parts) {
            this.parts = parts;
            this.trackIds = new ArrayList();
        }

        public final ArrayList getTrackIds() {
            return this.trackIds;
        }

        public final int getReceived() {
            return this.received;
        }

        public final void setReceived(int i) {
            this.received = i;
        }

        public final int getParts() {
            return this.parts;
        }
    }
}
