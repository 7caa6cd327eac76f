/*
 * Maps library entities and aggregates into Capacitor JSObject payloads for bridge responses. The
 * private put helpers decide which optional fields appear: strings only when non-null, and tag
 * numbers and sizes only when positive, so the caller sees an absent key rather than null or zero.
 * Tracks have a full form, which also merges stored extra JSON and parsed lyrics, and a summary
 * form, which adds a derived hiRes flag. pageToJson runs a per-item mapper over a Page and passes
 * the results to itemsToJson, which wraps them with the total and revision.
 */
package app.library.bridge;

import com.jalvirix.librarydb.db.AlbumEntity;
import com.jalvirix.librarydb.db.AlbumSummary;
import com.jalvirix.librarydb.db.ArtistEntity;
import com.jalvirix.librarydb.db.GenreEntity;
import com.jalvirix.librarydb.db.LibraryChange;
import com.jalvirix.librarydb.db.LyricsEntity;
import com.jalvirix.librarydb.db.Page;
import com.jalvirix.librarydb.db.PlaylistEntity;
import com.jalvirix.librarydb.db.TrackEntity;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/** Entity / aggregate → JSON mappers for bridge responses. Pure functions. */
public final class EntityJsonMapper {
    /**
     * Single shared instance. The mapper keeps no other state, so concurrent callers do not affect
     * each other.
     */
    public static final EntityJsonMapper INSTANCE = new EntityJsonMapper();

    private EntityJsonMapper() {
    }

    /**
     * A null value leaves the key out entirely, so clients can tell a missing value from an empty
     * string.
     */
    private final void putOptionalString(JSObject json, String key, String value) {
        if (value != null) {
            json.put(key, value);
        }
    }

    /**
     * Zero and negative values are treated as unknown and omitted. For example, a year of 0
     * produces no "year" key, while 2003 is written as an int.
     */
    private final void putPositiveInt(JSObject json, String key, Integer value) {
        if (value != null && value > 0) {
            json.put(key, value.intValue());
        }
    }

    /**
     * Applies the same rule as putPositiveInt to longs. It is used for source size and
     * modification time, where 0 carries no information.
     */
    private final void putPositiveLong(JSObject json, String key, Long value) {
        if (value != null && value > 0L) {
            json.put(key, value.longValue());
        }
    }

    /**
     * Unlike putPositiveLong, this keeps zero and negative values and skips only null.
     */
    private final void putOptionalLong(JSObject json, String key, Long value) {
        if (value != null) {
            json.put(key, value.longValue());
        }
    }

    /**
     * Returns null for null, blank or malformed text, and swallows any parser exception. Callers
     * can then drop a field instead of failing the whole response. Text that is valid JSON but not
     * an object, such as an array, also yields null.
     */
    public final JSONObject parseJsonOrNull(String raw) {
        if (raw == null || StringsKt.isBlank(raw)) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The track count comes from the caller, not from the entity. serverId appears only when it is
     * set.
     */
    public final JSObject playlistToJson(PlaylistEntity p, int trackCount) {
        Intrinsics.checkNotNullParameter(p, "p");
        JSObject json = new JSObject();
        json.put("id", p.getId());
        json.put("kind", p.getKind());
        json.put("name", p.getName());
        putOptionalString(json, "serverId", p.getServerId());
        json.put("createdAt", p.getCreatedAt());
        json.put("updatedAt", p.getUpdatedAt());
        json.put("trackCount", trackCount);
        return json;
    }

    /**
     * Builds the full track payload in a fixed order. Display text fields come first, with null
     * replaced by an empty string. Positive tag numbers and audio properties follow, then storage,
     * remote, key and user fields. Extra JSON is merged next and lyrics are attached last.
     * providers maps a server id to a provider name, and lyrics may be null.
     */
    public final JSObject trackToJsonFull(TrackEntity t, Map<String, String> providers, LyricsEntity lyrics) {
        try {
            Intrinsics.checkNotNullParameter(t, "t");
            Intrinsics.checkNotNullParameter(providers, "providers");
            JSObject json = new JSObject();
            json.put("id", t.getId());
            json.put("title", t.getDisplayTitle());
            String artist = t.getDisplayArtist();
            if (artist == null) {
                artist = "";
            }
            json.put("artist", artist);
            String albumArtist = t.getDisplayAlbumArtist();
            if (albumArtist == null) {
                albumArtist = "";
            }
            json.put("albumArtist", albumArtist);
            String album = t.getDisplayAlbum();
            if (album == null) {
                album = "";
            }
            json.put("album", album);
            String genre = t.getDisplayGenre();
            if (genre == null) {
                genre = "";
            }
            json.put("genre", genre);
            putPositiveInt(json, "year", t.getDisplayYear());
            putPositiveInt(json, "trackNo", t.getDisplayTrackNo());
            putPositiveInt(json, "discNo", t.getDisplayDiscNo());
            Long durationMs = t.getDurationMs();
            // A missing duration is sent as 0 instead of being omitted, unlike the tag numbers
            // above.
            json.put("duration_ms", durationMs != null ? durationMs.longValue() : 0L);
            String coverHash = t.getCoverHash();
            if (coverHash == null) {
                coverHash = "";
            }
            json.put("coverHash", coverHash);
            putOptionalString(json, "cover", t.getCoverUrl());
            putOptionalString(json, "audioPath", t.getAudioPath());
            json.put("addedAt", t.getAddedAt());
            String audioMime = t.getAudioMime();
            if (audioMime == null) {
                audioMime = "";
            }
            json.put("audioMime", audioMime);
            putOptionalString(json, "codec", t.getCodec());
            putOptionalString(json, "container", t.getContainer());
            putPositiveInt(json, "sampleRate", t.getSampleRate());
            putPositiveInt(json, "bitDepth", t.getBitDepth());
            putPositiveInt(json, "bitrate", t.getBitrate());
            putPositiveInt(json, "channels", t.getChannels());
            // A null lossless value counts as false, so this key is always present as a boolean.
            json.put("lossless", Intrinsics.areEqual(t.getLossless(), Boolean.TRUE));
            String origin = t.getOrigin();
            // Only the origins "external" and "remote" produce storageMode. Any other origin,
            // including null, leaves the key absent.
            if (Intrinsics.areEqual(origin, "external")) {
                json.put("storageMode", "external");
            } else if (Intrinsics.areEqual(origin, "remote")) {
                json.put("storageMode", "remote");
            }
            putOptionalString(json, "externalLibraryId", t.getExternalLibraryId());
            putOptionalString(json, "sourceUri", t.getSourceUri());
            putOptionalString(json, "documentId", t.getDocumentId());
            putOptionalString(json, "externalStatus", t.getExternalStatus());
            putOptionalString(json, "sourceName", t.getSourceName());
            putPositiveLong(json, "sourceSize", t.getSourceSize());
            putPositiveLong(json, "sourceLastModified", t.getSourceMtime());
            putOptionalString(json, "sourceMime", t.getSourceMime());
            putOptionalString(json, "volumeId", t.getVolumeId());
            // This is written whenever it is non-null, including 0, unlike the positive-only size
            // fields.
            Number mediaStoreId = t.getMediastoreId();
            if (mediaStoreId != null) {
                json.put("mediaStoreId", mediaStoreId.longValue());
            }
            putOptionalString(json, "mediaKind", t.getMediaKind());
            // remoteServerId is written whenever the track has a server id. remoteProvider is
            // added only when the providers map knows that server, so an unknown server yields the
            // id alone.
            if (t.getServerId() != null) {
                json.put("remoteServerId", t.getServerId());
                String provider = providers.get(t.getServerId());
                if (provider != null) {
                    json.put("remoteProvider", provider);
                }
            }
            putOptionalString(json, "remoteId", t.getRemoteId());
            putOptionalString(json, "remoteAlbumId", t.getRemoteAlbumId());
            putOptionalString(json, "remoteArtistId", t.getRemoteArtistId());
            putOptionalString(json, "remotePath", t.getRemotePath());
            putOptionalString(json, "providerExtra", t.getProviderExtra());
            json.put("albumKey", t.getAlbumKey());
            json.put("albumCanon", t.getAlbumCanon());
            putOptionalString(json, "artistKey", t.getArtistKey());
            putOptionalString(json, "trackArtistKey", t.getTrackArtistKey());
            putOptionalString(json, "genreKey", t.getGenreKey());
            json.put("userKey", t.getUserKey());
            // The key is written only when true; a non-compilation track has no "compilation" key.
            if (t.getCompilation()) {
                json.put("compilation", true);
            }
            putOptionalString(json, "composer", t.getComposer());
            putOptionalString(json, "fingerprint", t.getFingerprint());
            // Extra fields never overwrite the columns set above.
            JSONObject extra = parseJsonOrNull(t.getExtraJson());
            // Only keys not already set are copied. For example, extra {"title":"x","mood":"calm"}
            // adds only mood, because title was written above. A blank or unparseable extra string
            // adds nothing.
            if (extra != null) {
                Iterator<String> keys = extra.keys();
                Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!json.has(key)) {
                        json.put(key, extra.get(key));
                    }
                }
            }
            // Lyrics are attached as a nested object after the extra merge, so parsed lyrics
            // replace any "lyrics" key that came from extra. Blank or unparseable lyrics JSON
            // leaves whatever was there.
            if (lyrics != null) {
                JSONObject parsed = INSTANCE.parseJsonOrNull(lyrics.getJson());
                if (parsed != null) {
                    json.put("lyrics", parsed);
                }
            }
            return json;
        } catch (Throwable thrown) {
            // Any failure from getters or JSON calls, checked exceptions included, propagates
            // unchanged rather than being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Bit 2 of mask swaps providers for MapsKt.emptyMap(), and bit 4 sets lyrics to null. For example,
     * mask 6 applies both. Other bits and marker are ignored.
     */
    public static JSObject trackToJsonFull$default(EntityJsonMapper mapper, TrackEntity t, Map providers, LyricsEntity lyrics, int mask, Object marker) {
        return mapper.trackToJsonFull(t, (mask & 2) != 0 ? MapsKt.emptyMap() : providers, (mask & 4) != 0 ? null : lyrics);
    }

    /**
     * Lighter payload for list views. It uses the same empty-string defaults and storageMode rule
     * as trackToJsonFull, but has no audio details, extras or lyrics, and adds a derived hiRes
     * flag.
     */
    public final JSObject trackSummaryToJson(TrackEntity t, Map<String, String> providers) {
        Intrinsics.checkNotNullParameter(t, "t");
        Intrinsics.checkNotNullParameter(providers, "providers");
        JSObject json = new JSObject();
        json.put("id", t.getId());
        json.put("title", t.getDisplayTitle());
        String artist = t.getDisplayArtist();
        if (artist == null) {
            artist = "";
        }
        json.put("artist", artist);
        String albumArtist = t.getDisplayAlbumArtist();
        if (albumArtist == null) {
            albumArtist = "";
        }
        json.put("albumArtist", albumArtist);
        String album = t.getDisplayAlbum();
        if (album == null) {
            album = "";
        }
        json.put("album", album);
        json.put("albumKey", t.getAlbumKey());
        putOptionalString(json, "artistKey", t.getArtistKey());
        putOptionalString(json, "trackArtistKey", t.getTrackArtistKey());
        String coverHash = t.getCoverHash();
        if (coverHash == null) {
            coverHash = "";
        }
        json.put("coverHash", coverHash);
        putOptionalString(json, "cover", t.getCoverUrl());
        Long durationMs = t.getDurationMs();
        json.put("duration_ms", durationMs != null ? durationMs.longValue() : 0L);
        putPositiveInt(json, "trackNo", t.getDisplayTrackNo());
        putPositiveInt(json, "discNo", t.getDisplayDiscNo());
        String origin = t.getOrigin();
        if (Intrinsics.areEqual(origin, "external")) {
            json.put("storageMode", "external");
        } else if (Intrinsics.areEqual(origin, "remote")) {
            json.put("storageMode", "remote");
        }
        putOptionalString(json, "externalStatus", t.getExternalStatus());
        if (t.getServerId() != null) {
            json.put("remoteServerId", t.getServerId());
            String provider = providers.get(t.getServerId());
            if (provider != null) {
                json.put("remoteProvider", provider);
            }
            // Unlike trackToJsonFull, these remote fields depend on a server id. A track with a
            // remoteId but no server id shows none of them.
            putOptionalString(json, "remoteId", t.getRemoteId());
            putOptionalString(json, "remoteAlbumId", t.getRemoteAlbumId());
            putOptionalString(json, "providerExtra", t.getProviderExtra());
        }
        boolean lossless = Intrinsics.areEqual(t.getLossless(), Boolean.TRUE);
        json.put("lossless", lossless);
        // Hi-res: lossless with more than 16 bits or a rate above 44.1 kHz.
        boolean hiRes = false;
        // A lossy track is never hi-res, whatever its depth or rate.
        if (lossless) {
            Integer depth = t.getBitDepth();
            Integer rate = t.getSampleRate();
            // A null depth or rate counts as 0. For example, 24-bit at 44100 Hz is hi-res, 16-bit
            // at 48000 Hz is hi-res, and 16-bit at 44100 Hz is not.
            hiRes = (depth != null ? depth : 0) > 16 || (rate != null ? rate : 0) > 44100;
        }
        json.put("hiRes", hiRes);
        return json;
    }

    /**
     * Year is dropped when not positive. firstAddedAt and lastAddedAt are dropped only when null,
     * so a stored 0 is still sent.
     */
    public final JSObject albumToJson(AlbumEntity a) {
        Intrinsics.checkNotNullParameter(a, "a");
        JSObject json = new JSObject();
        json.put("albumKey", a.getAlbumKey());
        json.put("title", a.getTitle());
        json.put("artist", a.getDisplayArtist());
        json.put("multipleArtists", a.getMultipleArtists());
        putPositiveInt(json, "year", a.getYear());
        json.put("trackCount", a.getTrackCount());
        json.put("duration_ms", a.getDurationMs());
        putOptionalString(json, "coverTrackId", a.getCoverTrackId());
        putOptionalLong(json, "firstAddedAt", a.getFirstAddedAt());
        json.put("letter", a.getTitleLetter());
        putOptionalString(json, "genre", a.getGenre());
        putOptionalLong(json, "lastAddedAt", a.getLastAddedAt());
        return json;
    }

    /**
     * Copies the artist key, display name, index letter and both counts as they are.
     */
    public final JSObject artistToJson(ArtistEntity a) {
        Intrinsics.checkNotNullParameter(a, "a");
        JSObject json = new JSObject();
        json.put("artistKey", a.getArtistKey());
        json.put("name", a.getDisplayName());
        json.put("letter", a.getLetter());
        json.put("trackCount", a.getTrackCount());
        json.put("albumCount", a.getAlbumCount());
        return json;
    }

    /**
     * A null title becomes an empty string. The year and the cover track id follow the same
     * optional-field rules as the other mappers.
     */
    public final JSObject albumSummaryToJson(AlbumSummary r) {
        Intrinsics.checkNotNullParameter(r, "r");
        JSObject json = new JSObject();
        json.put("albumCanon", r.getAlbumCanon());
        json.put("albumKey", r.getAlbumKey());
        String t = r.getTitle();
        if (t == null) {
            t = "";
        }
        json.put("title", t);
        putPositiveInt(json, "year", r.getYear());
        json.put("trackCount", r.getTrackCount());
        putOptionalString(json, "coverTrackId", r.getCoverTrackId());
        return json;
    }

    /**
     * Copies the kinds and album keys into new arrays in iteration order. An empty collection
     * produces an empty array rather than a missing key.
     */
    public final JSObject changeToJson(LibraryChange c) {
        Intrinsics.checkNotNullParameter(c, "c");
        JSObject json = new JSObject();
        json.put("revision", c.getRevision());
        JSONArray kinds = new JSArray();
        for (String kind : c.getKinds()) {
            kinds.put(kind);
        }
        json.put("kinds", kinds);
        JSONArray albumKeys = new JSArray();
        for (String albumKey : c.getAlbumKeys()) {
            albumKeys.put(albumKey);
        }
        json.put("albumKeys", albumKeys);
        json.put("userData", c.getUserData());
        return json;
    }

    /**
     * Copies the genre key, display name and track count with no defaults or omissions.
     */
    public final JSObject genreToJson(GenreEntity g) {
        Intrinsics.checkNotNullParameter(g, "g");
        JSObject json = new JSObject();
        json.put("genreKey", g.getGenreKey());
        json.put("name", g.getDisplayName());
        json.put("trackCount", g.getTrackCount());
        return json;
    }

    /**
     * Builds one index bucket from the letter, count and start values exactly as passed.
     */
    public final JSObject letterBucketToJson(String letter, int count, int start) {
        Intrinsics.checkNotNullParameter(letter, "letter");
        JSObject put = new JSObject()
                .put("letter", letter)
                .put("count", count)
                .put("start", start);
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    /**
     * Applies map to each item in page order and pre-sizes the list to the item count, or 10 when
     * the count is unknown. It then wraps the results with the page total and revision. Each
     * mapped value must be a JSObject, because itemsToJson casts every element.
     */
    public final JSObject pageToJson(Page page, Function1 map) {
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(map, "map");
        Iterable items = page.getItems();
        ArrayList mapped = new ArrayList(CollectionsKt.collectionSizeOrDefault(items, 10));
        Iterator it = items.iterator();
        while (it.hasNext()) {
            mapped.add(map.invoke(it.next()));
        }
        return itemsToJson(mapped, page.getTotal(), page.getRevision());
    }

    /**
     * An element that is not a JSObject fails with ClassCastException. total and revision are
     * written as given, so total can be larger than items.size() for a partial page.
     */
    public final JSObject itemsToJson(List items, int total, long revision) {
        Intrinsics.checkNotNullParameter(items, "items");
        JSONArray array = new JSArray();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            array.put((JSObject) it.next());
        }
        JSObject put = new JSObject()
                .put("items", array)
                .put("total", total)
                .put("revision", revision);
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
