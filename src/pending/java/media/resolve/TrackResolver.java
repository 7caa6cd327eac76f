/*
 * Turns track ids into either playable ResolvedTrack results or SkippedTrack records carrying a
 * reason code, and converts playable results into b0_2 media items. resolveAll tries three sources
 * per id in order: TrackCatalog, then TrackLookup through resolveById, then one batched database
 * read whose rows go through resolveEntity. It returns one result per input id, in input order.
 * resolveEntity picks a URI by track origin: Apple Music entries, remote tracks (stream URL, else
 * offline file), or external and local files. Artwork comes from NpodArtProvider URIs built with
 * artworkAuthority, or from parsed URLs.
 */
package media.resolve;

import android.net.Uri;
import android.os.Bundle;

import com.jalvirix.applemusic.IdWindowing;
import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.TrackEntity;
import com.lanrelor.exoplayerradio.NpodArtProvider;

import d9.m_2;
import d9.o_2;
import d9.p_2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import remote.RemoteSource;

import u0.b0_2;
import u0.h0_2;

import u8.l_2;

import v8.g_2;

/**
 * Resolves track ids to playable {@link ResolvedTrack}s, or to {@link SkippedTrack}s carrying the
 * reason why a track cannot be played.
 */
public final class TrackResolver {
    /**
     * Read only in resolveAll, for the batched getByIds query on ids that neither the catalog nor
     * the lookup answered.
     */
    private final LibraryStore store;
    /**
     * Supplies stream URLs for remote tracks and the artwork answer that decides whether a remote
     * track gets a provider artwork URI.
     */
    private final RemoteSource remote;
    /**
     * Authority passed to every NpodArtProvider URI builder here, so all provider artwork URIs
     * share it.
     */
    private final String artworkAuthority;
    /**
     * Called with a track id by fileUriOf; its result is cast to File and turned into a file URI
     * as a fallback for remote tracks.
     */
    private final l_2 offlineFileResolver;
    /**
     * Called by resolveById only for lookup URIs that pass audiobookPattern; a null result or an
     * exception makes the track skipped as server_not_ready.
     */
    private final l_2 uriResolver;

    public TrackResolver(LibraryStore store, RemoteSource remote, String artAuthority, l_2 offlineFile, l_2 resolveRef) {
        this.store = store;
        this.remote = remote;
        this.artworkAuthority = artAuthority;
        this.offlineFileResolver = offlineFile;
        this.uriResolver = resolveRef;
    }

    private static final m_2 httpUrlPattern = new m_2("^https?://", o_2.IGNORE_CASE);
    /**
     * Used by coverUriOf; its text also admits file and content schemes, unlike httpUrlPattern,
     * which artworkUriOf uses for lookup artwork.
     */
    private static final m_2 streamUrlPattern = new m_2("^(https?|file|content)://", o_2.IGNORE_CASE);
    /**
     * Checks the lookup artwork path in a fixed order: native-artwork marker, then
     * audiobookPattern, then httpUrlPattern. The first check that applies decides the result. A
     * native-artwork path with an invalid hash gives null rather than falling through. Any
     * exception, or a path matching none of the checks, gives null.
     */
    private final Uri artworkUriOf(TrackLookup.LookupResult result) {
        String pubPath = result.getArtworkPath();
        if (pubPath == null) return null;
        try {
            if (p_2.O(pubPath, "native-artwork:", false, 2, null)) {
                String hash = p_2.B0(pubPath, "native-artwork:");
                return NpodArtProvider.Companion.isValidHash(hash) ? NpodArtProvider.Companion.hashUri(artworkAuthority, hash) : null;
            }
            // Audiobook artwork is addressed by the lookup result's item id, not by the path text
            // itself.
            if (audiobookPattern.b(pubPath)) return NpodArtProvider.Companion.audiobookUri(artworkAuthority, result.getItemId());
            if (httpUrlPattern.b(pubPath)) return Uri.parse(pubPath);
        } catch (Exception unused) { /* ignore */ }
        return null;
    }

    /**
     * A valid cover hash wins over the cover URL. A track with both gets the provider hash URI.
     * The URL is used only when it passes streamUrlPattern and parses.
     */
    private final Uri coverUriOf(TrackEntity track) {
        String hash = track.getCoverHash();
        if (hash != null && NpodArtProvider.Companion.isValidHash(hash)) return NpodArtProvider.Companion.hashUri(artworkAuthority, hash);
        String url = track.getCoverUrl();
        if (url != null && streamUrlPattern.b(url)) {
            try {
                return Uri.parse(url);
            } catch (Exception unused) { /* ignore */ }
        }
        return null;
    }

    /**
     * Null when the resolver returns null or throws, so callers treat an offline file as absent
     * rather than failing.
     */
    private final String fileUriOf(String trackId) {
        try {
            File f = (File) offlineFileResolver.b(trackId);
            return f != null ? Uri.fromFile(f).toString() : null;
        } catch (Exception unused) { return null; }
    }

    /**
     * Only ExoPlayer tracks that are not audiobooks carry gain extras, so Apple Music results and
     * lookup audiobooks always get null. An empty bundle also becomes null, which lets toMediaItem
     * skip attaching extras.
     */
    private final Bundle gainBundleOf(ResolvedTrack r) {
        if (r.isAudiobook() || r.getEngine() != PlaybackEngine.EXOPLAYER) return null;
        Bundle b = new Bundle();
        putGainIfInRange(b, "replayGainTrackDb", r.getTrackGainDb(), -60.0, 30.0);
        putGainIfInRange(b, "replayGainAlbumDb", r.getAlbumGainDb(), -60.0, 30.0);
        putGainIfInRange(b, "replayGainTrackPeak", r.getTrackPeak(), 1e-6, 64.0);
        putGainIfInRange(b, "replayGainAlbumPeak", r.getAlbumPeak(), 1e-6, 64.0);
        // Marks remote gain data even when no gain value survived the range checks, so a remote
        // track always yields a non-null bundle.
        if (r.isRemote()) b.putBoolean("gainRemote", true);
        String albumKey = r.getAlbumKey();
        // The album key goes through p_2.g1 with 1000 before storage. Null or empty keys are left
        // out.
        if (albumKey != null && !albumKey.isEmpty()) b.putString("gainAlbumKey", p_2.g1(albumKey, 1000));
        return b.isEmpty() ? null : b;
    }

    /**
     * Math.abs(value) <= Double.MAX_VALUE is false for NaN and both infinities, so those are
     * dropped before the range test. For example, a track gain of -7.5 dB is stored, 35.0 dB
     * exceeds the 30.0 maximum and is dropped, and a peak of 0.0 is below 1e-6 and dropped.
     */
    private static final void putGainIfInRange(Bundle b, String key, Double value, double min, double max) {
        if (value != null && Math.abs(value) <= Double.MAX_VALUE && value >= min && value <= max) {
            b.putDouble(key, value);
        }
    }

    /**
     * Returns null when the lookup has no entry or no track whose id matches, which tells
     * resolveAll to leave the id for the database. A found track always yields a result, either
     * resolved or skipped.
     */
    private final ResolveResult resolveById(String id) {
        TrackLookup.LookupResult r = TrackLookup.INSTANCE.find(id);
        if (r == null) return null;
        TrackLookup.LookupTrack lt = null;
        // Takes the first track for which v8.l_2.c(t.getId(), id) holds; later tracks with the
        // same id are ignored.
        for (TrackLookup.LookupTrack t : r.getTracks()) {
            if (v8.l_2.c(t.getId(), id)) { lt = t; break; }
        }
        if (lt == null) return null;
        String rawUri = lt.getUri();
        String uri = null;
        // URIs passing audiobookPattern are mapped through uriResolver. Other URIs must pass
        // remoteUrlPattern, whose text lists http, https, content and file, and are used
        // unchanged. Anything else is skipped as no_uri.
        if (audiobookPattern.b(rawUri)) {
            try { uri = (String) uriResolver.b(rawUri); } catch (Exception e) { uri = null; }
            if (uri == null) return new SkippedTrack(id, "server_not_ready");
        } else if (!remoteUrlPattern.b(rawUri)) {
            return new SkippedTrack(id, "no_uri");
        } else {
            uri = rawUri;
        }
        // A non-positive duration becomes null. Clip offsets are set only when hasClip is true.
        // The defaults mask 522240 is 0x7F800: bits 0x800 through 0x40000 are set, so gains,
        // peaks, album key, remote flag, track and disc numbers take defaults. Because bit 0x100
        // is clear, isAudiobook stays true for every lookup result.
        return new ResolvedTrack(id, PlaybackEngine.EXOPLAYER, uri, lt.getTitle(), r.getArtist(), r.getAlbum(),
                lt.getDurationMs() > 0L ? lt.getDurationMs() : null, artworkUriOf(r), true,
                lt.hasClip() ? lt.getStartMs() : null, lt.hasClip() ? lt.getEndMs() : null, null, null, null, null, null, false, null, null, 522240, null);
    }

    /**
     * Display fields win over raw ones. For the title, an empty display title falls back to title,
     * then source name, then the literal Track. For example, display title and title both empty
     * with a null source name gives Track.
     */
    private final ResolvedTrack buildResolved(TrackEntity track, PlaybackEngine engine, String uri, Uri artworkUri) {
        String id = track.getId();
        String title = track.getDisplayTitle();
        if (title.length() == 0) title = track.getTitle();
        if (title.length() == 0) title = track.getSourceName() != null ? track.getSourceName() : "";
        if (title.length() == 0) title = "Track";
        String artist = track.getDisplayArtist();
        if (artist == null) artist = track.getArtist();
        String album = track.getDisplayAlbum();
        if (album == null) album = track.getAlbum();
        Long duration = track.getDurationMs();
        Double rgTrackDb = track.getRgTrackGain();
        Double rgTrackPeak = track.getRgTrackPeak();
        Double rgAlbumDb = track.getRgAlbumGain();
        Double rgAlbumPeak = track.getRgAlbumPeak();
        String albumKey = track.getAlbumKey();
        // Only ExoPlayer tracks of remote origin count as remote, so Apple Music results never get
        // the remote flag or its gain marker.
        boolean isRemote = engine == PlaybackEngine.EXOPLAYER && v8.l_2.c(track.getOrigin(), "remote");
        Integer trackNo = track.getDisplayTrackNo();
        if (trackNo == null) trackNo = track.getTrackNo();
        Integer discNo = track.getDisplayDiscNo();
        if (discNo == null) discNo = track.getDiscNo();
        // Mask 1792 is 0x700, bits 0x100, 0x200 and 0x400, so isAudiobook becomes false and both
        // clip offsets become null. The gain, peak, album key, remote flag and track and disc
        // numbers passed here are kept.
        return new ResolvedTrack(id, engine, uri, title, artist, album,
                duration, artworkUri, false, null, null,
                rgTrackDb, rgTrackPeak, rgAlbumDb, rgAlbumPeak, albumKey, isRemote,
                trackNo, discNo, 1792, null);
    }

    /**
     * Mask 524032 is 0x7FF00, so every argument from isAudiobook onward takes its default. A
     * catalog artwork URL that fails to parse leaves artwork null instead of failing the item.
     */
    private final ResolvedTrack buildFromCatalog(TrackCatalog.CatalogItem item) {
        Uri artUri = null;
        String artStr = item.getArtworkUrl();
        if (artStr != null) {
            try { artUri = Uri.parse(artStr); } catch (Exception e) { /* ignore */ }
        }
        return new ResolvedTrack(item.getId(), PlaybackEngine.EXOPLAYER, item.getUri(), item.getTitle(),
                item.getArtist(), item.getAlbum(), item.getDurationMs(), artUri,
                false, null, null, null, null, null, null, null, false, null, null, 524032, null);
    }

    // Remote artwork URL, or null when the lookup fails.
    private final String fetchRemoteUrl(TrackEntity track) {
        try { return remote.artworkUrl(track); } catch (Exception e) { return null; }
    }

    /**
     * The value 2 handed to h0 for audiobooks is what isAudiobookItem later tests for; other
     * tracks get 1.
     */
    public final b0_2 toMediaItem(ResolvedTrack r) {
        h0_2.b_2 meta = new h0_2.b_2()
                .s0(r.getTitle())
                .f0(false)
                .g0(true)
                .h0(r.isAudiobook() ? 2 : 1);
        if (r.getArtist() != null && r.getArtist().length() != 0) meta.S(r.getArtist());
        if (r.getAlbum() != null && r.getAlbum().length() != 0) meta.R(r.getAlbum());
        Number der = r.getDurationMs();
        if (der != null) {
            // Durations of zero or below are left unset rather than passed as zero; the same rule
            // applies to track and disc numbers below.
            Long il = (der.longValue() <= 0L) ? null : Long.valueOf(der.longValue());
            if (il != null) meta.b0(il.longValue());
        }
        Number der2 = r.getTrackNo();
        if (der2 != null) {
            Integer il = (der2.intValue() <= 0) ? null : Integer.valueOf((int) der2.intValue());
            if (il != null) meta.v0(il.intValue());
        }
        Number der3 = r.getDiscNo();
        if (der3 != null) {
            Integer il = (der3.intValue() <= 0) ? null : Integer.valueOf((int) der3.intValue());
            if (il != null) meta.Z(il.intValue());
        }
        if (r.getArtworkUri() != null) {
            meta.U(r.getArtworkUri());
        }
        Bundle extras = gainBundleOf(r);
        if (extras != null) {
            meta.c0(extras);
        }

        // Clipped to the start/end offsets when both are set and the end lies after the start.
        b0_2.c_2 builder = new b0_2.c_2()
                .f(r.getTrackId())
                .m(r.getUri())
                .g(meta.L());
        // Remote tracks also pass their track id to builder.c, in addition to f; other tracks skip
        // this call.
        if (r.isRemote()) builder.c(r.getTrackId());
        if (r.getClipStartMs() != null && r.getClipEndMs() != null && r.getClipEndMs() > r.getClipStartMs()) {
            b0_2.d_2 clip = new b0_2.d_2.a_2()
                    .n(r.getClipStartMs())
                    .j(r.getClipEndMs())
                    .g();
            builder.b(clip);
        }
        return builder.a();
    }

    /**
     * Returns one result per element of ids, in order, with each element used as a String id. An
     * id present in both the catalog and the lookup resolves from the catalog, because Phase B
     * runs only for ids the catalog did not supply.
     */
    public final List resolveAll(List ids) {
        List l = ids;
        // Empty input returns g8.p_2.k() without touching the catalog, the lookup or the database.
        if (l.isEmpty()) return g8.p_2.k();

        // Phase A — ids served by the catalog.
        List withKeys = new ArrayList();
        for (Object idAny : l) {
            if (TrackCatalog.INSTANCE.contains((String) idAny)) withKeys.add(idAny);
        }
        List catalogItems = new ArrayList();
        for (int index = 0; index < withKeys.size(); index++) {
            // contains can be true while get returns null; such ids are dropped here and fall
            // through to the lookup.
            TrackCatalog.CatalogItem item = TrackCatalog.INSTANCE.get((String) withKeys.get(index));
            if (item != null) catalogItems.add(item);
        }
        Map catalogById = new LinkedHashMap(a9.d_2.c(g8.k0_2.d(g8.p_2.v(catalogItems, 10)), 16));
        for (int index = 0; index < catalogItems.size(); index++) {
            Object item = catalogItems.get(index);
            catalogById.put(((TrackCatalog.CatalogItem) item).getId(), item);
        }

        // Phase B — ids resolved through the lookup.
        HashMap bridgeResults = new HashMap();
        for (Object idAny : l) {
            String id = (String) idAny;
            // The bridgeResults check avoids a second lookup for a repeated id that already
            // resolved. A lookup that returned null is not recorded, so a repeated id that got
            // null is looked up again.
            if (!catalogById.containsKey(id) && !bridgeResults.containsKey(id)) {
                ResolveResult bridge = resolveById(id);
                if (bridge != null) bridgeResults.put(id, bridge);
            }
        }

        // Phase C — ids left for the database.
        List missingInner = new ArrayList();
        for (Object idAny : (Iterable<?>) g8.p_2.U(l)) {
            String id = (String) idAny;
            if (!(!catalogById.containsKey(id) && !bridgeResults.containsKey(id))) continue;
            missingInner.add(id);
        }
        List missing = missingInner;

        // With nothing left for the database, results are assembled from the lookup and catalog
        // maps alone, and the database is never queried.
        if (missing.isEmpty()) {
            List resolvedInner = new ArrayList(g8.p_2.v((Iterable) l, 10));
            for (Object idAny : (Iterable<?>) l) {
                String id = (String) idAny;
                ResolveResult catalogResult = (ResolveResult) bridgeResults.get(id);
                if (catalogResult == null) {
                    TrackCatalog.CatalogItem ci = (TrackCatalog.CatalogItem) catalogById.get(id);
                    catalogResult = ci != null ? buildFromCatalog(ci) : null;
                    if (catalogResult == null) catalogResult = new SkippedTrack(id, "not_found");
                }
                resolvedInner.add(catalogResult);
            }
            List resolved = resolvedInner;
            return resolved;
        }

        Map rowsById;
        // Rows are keyed by entity id. Ids with no row simply have no map entry and later become
        // not_found.
        try {
            Iterable rows = store.getDatabase().trackDao().getByIds(missing);
            Map dbRows = new LinkedHashMap(a9.d_2.c(g8.k0_2.d(g8.p_2.v(rows, 10)), 16));
            for (Object row : rows) {
                dbRows.put(((TrackEntity) row).getId(), row);
            }
            rowsById = dbRows;
        } catch (Exception e) {
            // Retry once after a short pause.
            try {
                // Any exception from the first query leads to a 250 ms pause and one retry. An
                // interrupt during the pause is caught by the outer handler just like a second
                // query failure.
                Thread.sleep(250L);
                Iterable rows2 = store.getDatabase().trackDao().getByIds(missing);
                Map dbRows2 = new LinkedHashMap(a9.d_2.c(g8.k0_2.d(g8.p_2.v(rows2, 10)), 16));
                for (Object row : rows2) {
                    dbRows2.put(((TrackEntity) row).getId(), row);
                }
                rowsById = dbRows2;
            } catch (Exception e2) {
                // When both attempts fail, ids already answered by the lookup or catalog keep
                // those results. Only the rest are skipped, with db_error rather than not_found.
                List resolvedDbErr = new ArrayList(g8.p_2.v((Iterable) l, 10));
                for (Object idAny : (Iterable<?>) l) {
                    String id = (String) idAny;
                    ResolveResult catalogResult = (ResolveResult) bridgeResults.get(id);
                    if (catalogResult == null) {
                        TrackCatalog.CatalogItem ci = (TrackCatalog.CatalogItem) catalogById.get(id);
                        catalogResult = ci != null ? buildFromCatalog(ci) : null;
                        if (catalogResult == null) catalogResult = new SkippedTrack(id, "db_error");
                    }
                    resolvedDbErr.add(catalogResult);
                }
                List resolved = resolvedDbErr;
                return resolved;
            }
        }

        List resolved = new ArrayList(g8.p_2.v((Iterable) l, 10));
        for (Object idAny : (Iterable<?>) l) {
            String id = (String) idAny;
            ResolveResult catalogResult = (ResolveResult) bridgeResults.get(id);
            if (catalogResult == null) {
                TrackCatalog.CatalogItem ci = (TrackCatalog.CatalogItem) catalogById.get(id);
                catalogResult = ci != null ? buildFromCatalog(ci) : null;
                if (catalogResult == null) {
                    TrackEntity dbT = (TrackEntity) rowsById.get(id);
                    // resolveEntity always returns a result, so not_found below means only that
                    // the database had no row for the id.
                    catalogResult = dbT != null ? resolveEntity(dbT) : null;
                    if (catalogResult == null) catalogResult = new SkippedTrack(id, "not_found");
                }
            }
            resolved.add(catalogResult);
        }
        return resolved;
    }

    /**
     * Branch order matters. The Apple Music check runs before the playable check, so an Apple
     * Music entity with playable false can still resolve when it is hidden or playlist-only.
     * Remote origin is tested before local paths because localUri returns null for remote tracks.
     */
    public final ResolveResult resolveEntity(TrackEntity t) {
        // Apple Music
        if (helpers.isAppleMusic(t)) {
            String catalogUri = helpers.appleMusicUri(t);
            if (catalogUri == null) return new SkippedTrack(t.getId(), "apple_unplayable");
            return buildResolved(t, PlaybackEngine.APPLE_MUSIC, catalogUri, helpers.artworkUri(ResolveHelpers.access$parseExtra(helpers, t)));
        }

        // Not playable
        if (!t.getPlayable()) {
            return new SkippedTrack(t.getId(), ResolveHelpers.access$skipReason(helpers, t));
        }

        // Remote
        if (v8.l_2.c(t.getOrigin(), "remote")) {
            // A remote track without a remote id is skipped before any call to the remote source
            // is made.
            String remoteId = t.getRemoteId();
            if (remoteId == null || remoteId.length() == 0) {
                return new SkippedTrack(t.getId(), "no_uri");
            }
            // Cover art points at the local provider only when the remote lookup answers.
            Uri artworkUri = null;
            if (fetchRemoteUrl(t) != null) {
                artworkUri = NpodArtProvider.Companion.trackUri(artworkAuthority, t.getId());
            }
            // Prefer the stream URI, then a local offline file.
            String uri = null;
            try { uri = remote.streamUrlFor(t); } catch (Exception e) { uri = null; }
            // If neither the stream URL nor an offline file is available, the track is skipped as
            // server_not_ready rather than no_uri.
            if (uri == null) {
                String offline = fileUriOf(t.getId());
                if (offline != null) uri = offline;
                else return new SkippedTrack(t.getId(), "server_not_ready");
            }
            return buildResolved(t, PlaybackEngine.EXOPLAYER, uri, artworkUri);
        }

        // External or local file
        String uri = helpers.localUri(t);
        if (uri == null) return new SkippedTrack(t.getId(), "no_uri");
        // Local and external files use coverUriOf for artwork, unlike remote tracks, which use the
        // provider track URI.
        return buildResolved(t, PlaybackEngine.EXOPLAYER, uri, coverUriOf(t));
    }

    /**
     * Base for the two result kinds. The constructor taking g_2 ignores its argument; both
     * subclasses pass null.
     */
    public abstract static class ResolveResult {
        private ResolveResult() {}

        public ResolveResult(g_2 marker) {
            this();
        }
    }

    public static final class ResolvedTrack extends ResolveResult {
        private final String trackId;
        private final PlaybackEngine engine;
        private final String uri;
        private final String title;
        private final String artist;
        private final String album;
        private final Long durationMs;
        private final Uri artworkUri;
        private final boolean audiobook;
        private final Long clipStartMs;
        private final Long clipEndMs;
        private final Double trackGainDb;
        private final Double trackPeak;
        private final Double albumGainDb;
        private final Double albumPeak;
        private final String albumKey;
        private final boolean remote;
        private final Integer trackNo;
        private final Integer discNo;

        /**
         * Stores every value as given. Gain and peak ranges are checked later in gainBundleOf, not
         * here.
         */
        public ResolvedTrack(String trackId, PlaybackEngine engine, String uri, String title, String artist,
                             String album, Long durationMs, Uri artworkUri, boolean isAudiobook, Long clipStartMs,
                             Long clipEndMs, Double trackGainDb, Double trackPeak, Double albumGainDb,
                             Double albumPeak, String albumKey, boolean isRemote, Integer trackNo, Integer discNo) {
            super(null);
            this.trackId = trackId; this.engine = engine; this.uri = uri; this.title = title;
            this.artist = artist; this.album = album; this.durationMs = durationMs; this.artworkUri = artworkUri;
            this.audiobook = isAudiobook; this.clipStartMs = clipStartMs; this.clipEndMs = clipEndMs;
            this.trackGainDb = trackGainDb; this.trackPeak = trackPeak;
            this.albumGainDb = albumGainDb; this.albumPeak = albumPeak; this.albumKey = albumKey;
            this.remote = isRemote; this.trackNo = trackNo; this.discNo = discNo;
        }

        // Bits of defaults select the arguments from isAudiobook on that take their default value.
        public ResolvedTrack(String trackId, PlaybackEngine engine, String uri, String title, String artist,
                             String album, Long durationMs, Uri artworkUri, boolean isAudiobook, Long clipStartMs,
                             Long clipEndMs, Double trackGainDb, Double trackPeak, Double albumGainDb,
                             Double albumPeak, String albumKey, boolean isRemote, Integer trackNo, Integer discNo,
                             int defaults, g_2 marker) {
            this(trackId, engine, uri, title, artist, album, durationMs, artworkUri,
                    (defaults & 0x100) != 0 ? false : isAudiobook, (defaults & 0x200) != 0 ? null : clipStartMs,
                    (defaults & 0x400) != 0 ? null : clipEndMs, (defaults & 0x800) != 0 ? null : trackGainDb,
                    (defaults & 0x1000) != 0 ? null : trackPeak, (defaults & 0x2000) != 0 ? null : albumGainDb,
                    (defaults & 0x4000) != 0 ? null : albumPeak, (defaults & 0x8000) != 0 ? null : albumKey,
                    (defaults & 0x10000) != 0 ? false : isRemote, (defaults & 0x20000) != 0 ? null : trackNo,
                    (defaults & 0x40000) != 0 ? null : discNo);
        }

        /**
         * Shows only the id and the engine, not the URI or other metadata.
         */
        @Override
        public String toString() { return "Resolved(" + getTrackId() + ", " + engine + ")"; }

        public final PlaybackEngine getEngine() { return engine; }
        public String getTrackId() { return trackId; }
        public final String getUri() { return uri; }
        public final String getTitle() { return title; }
        public final String getArtist() { return artist; }
        public final String getAlbum() { return album; }
        public final Long getDurationMs() { return durationMs; }
        public final Uri getArtworkUri() { return artworkUri; }
        public final boolean isAudiobook() { return audiobook; }
        public final Long getClipStartMs() { return clipStartMs; }
        public final Long getClipEndMs() { return clipEndMs; }
        public final Double getTrackGainDb() { return trackGainDb; }
        public final Double getTrackPeak() { return trackPeak; }
        public final Double getAlbumGainDb() { return albumGainDb; }
        public final Double getAlbumPeak() { return albumPeak; }
        public final String getAlbumKey() { return albumKey; }
        public final boolean isRemote() { return remote; }
        public final Integer getTrackNo() { return trackNo; }
        public final Integer getDiscNo() { return discNo; }
    }

    public static final class SkippedTrack extends ResolveResult {
        private final String trackId, reason;

        /**
         * The reason is one of the fixed codes used in this class, such as no_uri, not_found,
         * db_error, server_not_ready or apple_unplayable, or a code from skipReason.
         */
        public SkippedTrack(String trackId, String reason) {
            super(null);
            this.trackId = trackId;
            this.reason = reason;
        }

        public String getTrackId() { return trackId; }
        public final String getReason() { return reason; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SkippedTrack)) return false;
            SkippedTrack l = (SkippedTrack) o;
            return v8.l_2.c(trackId, l.trackId) && v8.l_2.c(reason, l.reason);
        }

        @Override
        public int hashCode() { return trackId.hashCode() * 31 + reason.hashCode(); }

        @Override
        public String toString() { return "Skipped(trackId=" + trackId + ", reason=" + reason + ")"; }
    }

    /**
     * APPLE_MUSIC is produced only by resolveEntity's Apple Music branch; every other resolved
     * track uses EXOPLAYER.
     */
    public enum PlaybackEngine { EXOPLAYER, APPLE_MUSIC }

    /**
     * Used by resolveById for lookup URIs; its text accepts file: without slashes, unlike the
     * cover check.
     */
    private static final m_2 remoteUrlPattern = new m_2("^(https?://|content://|file:)", o_2.IGNORE_CASE);
    /**
     * Built without the o_2.IGNORE_CASE argument that the other patterns get. It is declared
     * static here yet used by instance methods, which is fine because static fields are set before
     * any instance exists.
     */
    private static final m_2 audiobookPattern = new m_2("^[a-z]+-audiobook:");

    /**
     * Shared stateless instance that resolveEntity uses for Apple Music, skip-reason and local-URI
     * decisions.
     */
    public static final ResolveHelpers helpers = new ResolveHelpers(null);

    public static final class ResolveHelpers {
        private ResolveHelpers() {}

        public ResolveHelpers(g_2 marker) {
            this();
        }

        public final String localUri(TrackEntity t) {
            String origin = t.getOrigin();
            if (v8.l_2.c(origin, "remote")) return null;
            if (v8.l_2.c(origin, "external")) {
                String uri = t.getSourceUri();
                return (uri != null && p_2.O(uri, "content://", false, 2, null)) ? uri : null;
            }
            String path = t.getAudioPath();
            return (path != null && p_2.O(path, "file://", false, 2, null)) ? path : null;
        }

        /**
         * Both a remote origin and a serverId accepted by p_2.O with applemusic: are needed. A
         * non-remote track with such a serverId is not Apple Music.
         */
        public final boolean isAppleMusic(TrackEntity t) {
            if (!v8.l_2.c(t.getOrigin(), "remote")) return false;
            String serverId = t.getServerId();
            return serverId != null && p_2.O(serverId, "applemusic:", false, 2, null);
        }

        public final String appleMusicUri(TrackEntity t) {
            if (!isAppleMusic(t)) return null;
            JSONObject extra = parseExtra(t);
            String catalogId = extra.optString("catalogId", "");
            boolean playable = t.getPlayable() || isHiddenOrPlaylistOnly(t, extra);
            if (!playable || !extra.optBoolean("playable", true)) return null;
            if (!IdWindowing.isValidId$default(IdWindowing.INSTANCE, catalogId, false, 2, null)) return null;
            return "applemusic://catalog/" + catalogId;
        }

        /**
         * A missing or unparsable providerExtra gives an empty object, so the opt lookups that
         * follow fall back to their defaults instead of failing.
         */
        private final JSONObject parseExtra(TrackEntity t) {
            String json = t.getProviderExtra();
            if (json == null) return new JSONObject();
            try {
                return new JSONObject(json);
            } catch (Throwable e) {
                return new JSONObject();
            }
        }

        private final boolean isHiddenOrPlaylistOnly(TrackEntity t, JSONObject extra) {
            return v8.l_2.c(t.getMediaKind(), "hidden") || extra.optBoolean("playlistOnly", false);
        }

        public final Uri artworkUri(JSONObject extra) {
            String raw = extra.optString("artworkPath", "");
            raw = p_2.Z0(raw).toString();
            if (raw.length() == 0) return null;

            String s = new m_2("^https?://", o_2.IGNORE_CASE).p(raw, "");
            StringBuilder sb = new StringBuilder(s);
            sb.replace(0, sb.length(), p_2.K(sb.toString(), "{w}", "600", false, 4, null));
            sb.replace(0, sb.length(), p_2.K(sb.toString(), "{h}", "600", false, 4, null));

            String fullUrl = "https://" + sb.toString();
            try {
                return Uri.parse(fullUrl);
            } catch (Exception e) {
                return null;
            }
        }

        // True when the item's metadata carries media type 2, as set for audiobook tracks.
        public final boolean isAudiobookItem(b0_2 item) {
            return item != null && item.e != null && item.e.J != null && item.e.J.intValue() == 2;
        }

        /**
         * Non-external tracks always get not_playable. For external tracks the status is first
         * passed through p_2.Z0. Each hash case confirms the string with equals, so a colliding
         * hash cannot pick the wrong reason. A null status uses -1 and falls to not_playable, as
         * does any unlisted status.
         */
        private final String skipReason(TrackEntity t) {
            if (!v8.l_2.c(t.getOrigin(), "external")) return "not_playable";
            String status = t.getExternalStatus();
            String s = status != null ? p_2.Z0(status).toString() : null;
            switch (s != null ? s.hashCode() : -1) {
                case 1069449574:
                    if (s.equals("missing")) return "file_missing";
                    break;
                case -665462704:
                    if (s.equals("unavailable")) return "volume_unavailable";
                    break;
                case 1161080566:
                    if (s.equals("permission_missing")) return "permission_missing";
                    break;
            }
            return "not_playable";
        }

        /**
         * Static bridge that lets resolveEntity reach the private parseExtra for Apple Music
         * artwork.
         */
        public static final JSONObject access$parseExtra(ResolveHelpers instance, TrackEntity t) {
            return instance.parseExtra(t);
        }

        /**
         * Static bridge that lets resolveEntity reach the private skipReason for unplayable
         * entities.
         */
        public static final String access$skipReason(ResolveHelpers instance, TrackEntity t) {
            return instance.skipReason(t);
        }
    }
}
