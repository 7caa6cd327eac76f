/*
 * Reads one track entry object into a track record, an optional lyrics write and an optional
 * user-state import, each keyed by the entry's "id" string; all three give null when that id is
 * missing or blank. The field readers share one set of rules. JSON null counts as absent, strings
 * must be non-blank, numbers may arrive as numeric strings but must be finite, and booleans must
 * be real booleans. Keys outside the two name sets that are not null are serialized into an extra
 * JSON string stored on the track.
 */
package app.library.bridge;

import app.model.TrackRecord;
import app.library.sync.LyricsWrite;
import app.library.sync.UserDataImport;

import kotlin.sequences.SequencesKt;

import kotlin.text.StringsKt;

import kotlin.collections.SetsKt;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/** Converts a track JSON entry to a typed [TrackRecord], its lyrics and its
 *  user state. Keys that are neither track nor user-state fields are kept
 *  verbatim as a JSON object on the entity, so no track field is dropped.
 */
public final class TrackJsonMapper {
    public static final TrackJsonMapper INSTANCE = new TrackJsonMapper();
    /**
     * Track keys are never copied into the extra JSON, even when toTrack drops one of them because
     * of the storage mode.
     */
    private static final Set trackKeys = SetsKt.setOf(new String[]{"id", "storageMode", "title", "artist", "albumArtist", "album", "genre", "year", "trackNo", "discNo", "duration_ms", "duration", "addedAt", "audioPath", "sourceUri", "documentId", "sourceName", "sourceSize", "sourceLastModified", "sourceMime", "fingerprint", "externalLibraryId", "externalStatus", "codec", "container", "sampleRate", "bitDepth", "bitrate", "channels", "lossless", "audioMime", "coverHash", "compilation", "composer", "mediaStoreId", "mediaKind"});
    /**
     * These keys are also kept out of the extra JSON. toUserState and toLyrics read only lyrics,
     * rating, favorite, playCount, lastPlayedAt and position, so the remaining keys appear in none
     * of the outputs.
     */
    private static final Set userStateKeys = SetsKt.setOf(new String[]{"lyrics", "rating", "favorite", "playCount", "lastPlayedAt", "position", "audioBlob", "cover", "albumKey", "albumCanon", "artistKey", "trackArtistKey", "genreKey", "userKey", "native", "remoteServerId", "remoteProvider", "volumeId"});

    private TrackJsonMapper() {
    }

    /**
     * Accepts finite numbers of at least 1 and truncates them toward zero: 1.9 gives 1, while 0,
     * 0.5 and negative values give null.
     */
    private final Long longField(JSONObject json, String k) {
        Double d;
        Number numberField = numberField(json, k);
        if (numberField == null || (d = Double.valueOf(numberField.doubleValue())) == null || !(d.doubleValue() >= 1.0d)) {
            d = null;
        }
        if (d != null) {
            return Long.valueOf((long) d.doubleValue());
        }
        return null;
    }

    /**
     * Works like longField but also rejects values above Integer.MAX_VALUE, so 3e9 gives null
     * instead of overflowing the cast.
     */
    private final Integer intField(JSONObject json, String k) {
        Double d;
        Number numberField = numberField(json, k);
        if (numberField == null || (d = Double.valueOf(numberField.doubleValue())) == null || !(d.doubleValue() >= 1.0d && d.doubleValue() <= 2.147483647E9d)) {
            d = null;
        }
        if (d != null) {
            return Integer.valueOf((int) d.doubleValue());
        }
        return null;
    }

    /**
     * JSONObject.isNull is true both for a missing key and for JSON null, so both read as absent.
     */
    private final Object rawValue(JSONObject json, String k) {
        if (json.isNull(k)) {
            return null;
        }
        return json.opt(k);
    }

    /**
     * Only genuine string values count, and numbers are not converted; blank or whitespace-only
     * text gives null.
     */
    public final String stringField(JSONObject json, String k) {
        Intrinsics.checkNotNullParameter(json, "<this>");
        Intrinsics.checkNotNullParameter(k, "k");
        Object v = rawValue(json, k);
        String str = v instanceof String ? (String) v : null;
        if (str == null || StringsKt.isBlank(str)) {
            return null;
        }
        return str;
    }

    /**
     * A Number is returned as stored unless it is a NaN or infinite Double. A string is trimmed
     * and parsed as a double, so " 42 " gives 42.0 while "abc" or "NaN" give null. Any other type
     * gives null.
     */
    public final Number numberField(JSONObject json, String k) {
        Intrinsics.checkNotNullParameter(json, "<this>");
        Intrinsics.checkNotNullParameter(k, "k");
        Object it = rawValue(json, k);
        if (it instanceof Number) {
            Number number = (Number) it;
            boolean invalid = true;
            if (number instanceof Double) {
                if (!Double.isNaN(((Number) it).doubleValue()) && !Double.isInfinite(((Number) it).doubleValue())) {
                    invalid = false;
                }
                if (invalid) {
                    return null;
                }
            }
            return number;
        } else if (!(it instanceof String)) {
            return null;
        } else {
            Number doubleOrNull = StringsKt.toDoubleOrNull(StringsKt.trim((String) it).toString());
            boolean finite = false;
            if (doubleOrNull != null) {
                if (!Double.isNaN(doubleOrNull.doubleValue()) && !Double.isInfinite(doubleOrNull.doubleValue())) {
                    finite = true;
                }
                if (finite) {
                    return doubleOrNull;
                }
                return null;
            }
            return null;
        }
    }

    /**
     * Only a real Boolean counts; "true" or 1 give null.
     */
    public final Boolean booleanField(JSONObject json, String k) {
        Intrinsics.checkNotNullParameter(json, "<this>");
        Intrinsics.checkNotNullParameter(k, "k");
        Object it = rawValue(json, k);
        if (it instanceof Boolean) {
            return (Boolean) it;
        }
        return null;
    }

    /**
     * Prefers duration_ms when it is at least 1. Otherwise duration is read as seconds, kept only
     * when positive and rounded to milliseconds: a duration of 12.3456 gives 12346.
     */
    private final Long durationMillis(JSONObject o) {
        Long l = longField(o, "duration_ms");
        if (l != null) {
            return l;
        }
        Number numberField = numberField(o, "duration");
        Double d = numberField != null ? Double.valueOf(numberField.doubleValue()) : null;
        if (d != null && !(d.doubleValue() > 0.0d)) {
            d = null;
        }
        Number v = d;
        if (v != null) {
            return Long.valueOf(Math.round(v.doubleValue() * 1000.0d));
        }
        return null;
    }

    /**
     * A key counts as unknown when it is in neither key set and its value is not null, so JSON
     * nulls never reach the extra JSON.
     */
    private static final boolean isUnknownKey(JSONObject o, String k) {
        return (trackKeys.contains(k) || userStateKeys.contains(k) || o.isNull(k)) ? false : true;
    }

    /**
     * Returns null when no unknown key remains. Otherwise it returns a JSON string of those keys
     * with their original values, nested objects included. A JSONException from get or put is
     * rethrown unchecked.
     */
    public final String extraJson(JSONObject o) {
        try {
            Intrinsics.checkNotNullParameter(o, "o");
            Iterator<String> keys = o.keys();
            Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
            List<String> uniq = SequencesKt.toList(SequencesKt.distinct(SequencesKt.filter(SequencesKt.asSequence(keys), obj -> Boolean.valueOf(isUnknownKey(o, (String) obj)))));
            if (uniq.isEmpty()) {
                return null;
            }
            JSONObject extra = new JSONObject();
            for (String k : uniq) {
                extra.put(k, o.get(k));
            }
            return extra.toString();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final Set getTrackKeys() {
        return trackKeys;
    }

    public final Set getUserStateKeys() {
        return userStateKeys;
    }

    public final LyricsWrite toLyrics(JSONObject o) {
        Intrinsics.checkNotNullParameter(o, "o");
        String stringField = stringField(o, "id");
        // A lyrics write needs both an id and a lyrics key; without the key the method returns
        // null, while a present key always yields a write.
        if (stringField != null && o.has("lyrics")) {
            JSONObject opt = o.optJSONObject("lyrics");
            // A JSON null or non-object value yields a write with no lyrics text. An object is
            // stored as its JSON text, with userEdited defaulting to false.
            if (o.isNull("lyrics") || opt == null) {
                return new LyricsWrite(stringField, null, false, 4, null);
            }
            return new LyricsWrite(stringField, opt.toString(), opt.optBoolean("userEdited", false));
        }
        return null;
    }

    public final TrackRecord toTrack(JSONObject o) {
        Intrinsics.checkNotNullParameter(o, "o");
        String id = stringField(o, "id");
        if (id == null) {
            return null;
        }
        // storageMode is trimmed and lower-cased in the root locale, so " External " counts as
        // external.
        String raw = stringField(o, "storageMode");
        String lowerCase = raw != null ? StringsKt.trim(raw).toString() : null;
        if (lowerCase != null) {
            Locale root = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(root, "ROOT");
            lowerCase = lowerCase.toLowerCase(root);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        }
        String storageMode = lowerCase;
        // An entry with remote storage produces no track record.
        if (Intrinsics.areEqual(storageMode, "remote")) {
            return null;
        }
        // Any mode other than external, a missing one included, is stored as internal.
        boolean external = Intrinsics.areEqual(storageMode, "external");
        if (!external) {
            storageMode = "internal";
        }
        // Internal tracks keep audioPath and drop the source, external-library and mediaStoreId
        // fields; external tracks do the opposite. compilation is true only for a real boolean
        // true, and literal nulls fill the fields this mapper never reads.
        return new TrackRecord(id, storageMode, stringField(o, "title"), stringField(o, "artist"), stringField(o, "albumArtist"), stringField(o, "album"), stringField(o, "genre"), intField(o, "year"), intField(o, "trackNo"), intField(o, "discNo"), durationMillis(o), longField(o, "addedAt"), external ? null : stringField(o, "audioPath"), external ? stringField(o, "sourceUri") : null, external ? stringField(o, "documentId") : null, external ? stringField(o, "sourceName") : null, external ? longField(o, "sourceSize") : null, external ? longField(o, "sourceLastModified") : null, external ? stringField(o, "sourceMime") : null, stringField(o, "fingerprint"), external ? stringField(o, "externalLibraryId") : null, external ? stringField(o, "externalStatus") : null, null, null, null, null, null, null, stringField(o, "codec"), stringField(o, "container"), intField(o, "sampleRate"), intField(o, "bitDepth"), intField(o, "bitrate"), intField(o, "channels"), booleanField(o, "lossless"), stringField(o, "audioMime"), stringField(o, "coverHash"), null, null, null, null, null, Intrinsics.areEqual(booleanField(o, "compilation"), Boolean.TRUE), stringField(o, "composer"), null, null, null, null, extraJson(o), external ? longField(o, "mediaStoreId") : null, stringField(o, "mediaKind"));
    }

    public final UserDataImport toUserState(JSONObject o) {
        Intrinsics.checkNotNullParameter(o, "o");
        String id = stringField(o, "id");
        if (id == null) {
            return null;
        }
        Number numberField = numberField(o, "rating");
        // rating and playCount are truncated with intValue, so 4.7 gives 4.
        Integer rating = numberField != null ? Integer.valueOf(numberField.intValue()) : null;
        Boolean booleanField = booleanField(o, "favorite");
        Number numberField2 = numberField(o, "playCount");
        Integer playCount = numberField2 != null ? Integer.valueOf(numberField2.intValue()) : null;
        Number numberField3 = numberField(o, "lastPlayedAt");
        Long lastPlayedAt = numberField3 != null ? Long.valueOf(numberField3.longValue()) : null;
        Number numberField4 = numberField(o, "position");
        Double d = numberField4 != null ? Double.valueOf(numberField4.doubleValue()) : null;
        // position is in seconds, kept only when positive and converted to rounded milliseconds:
        // 2.5 gives 2500 and 0 gives null.
        return new UserDataImport(id, rating, booleanField, playCount, lastPlayedAt, (d == null || !(d.doubleValue() > 0.0d)) ? null : Long.valueOf(Math.round(d.doubleValue() * 1000.0d)));
    }

    /**
     * Lets extraJson rethrow the checked JSONException without declaring it; the same exception
     * object propagates.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
