/*
 * Converts library folder rows and imported playlist file records between JSON and database
 * entities, in both directions. The fromJson methods read fields through optString and optLong,
 * which treat a missing key, JSON null and a value of the wrong type alike as absent (and, for
 * strings, a blank value too), then fill in defaults. The toJson methods first try to return the
 * stored extra JSON as it is, and build an object from the entity's fields only when that yields
 * nothing. The class holds no state and is reached through its single instance.
 */
package app.library.bridge;

import com.jalvirix.librarydb.db.ExternalLibraryEntity;
import com.jalvirix.librarydb.db.ImportedPlaylistFileEntity;
import com.getcapacitor.JSObject;

import kotlin.KotlinNothingValueException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class LibraryJsonMapper {
    public static final LibraryJsonMapper instance = new LibraryJsonMapper();

    private LibraryJsonMapper() {
    }

    /**
     * Yields a value only when it is a non-blank String, so a number stored under the key gives
     * null rather than its text; for example {"id": 5} makes libraryFromJson reject the row.
     */
    private String optString(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        Object objOpt = json.opt(key);
        String str = objOpt instanceof String ? (String) objOpt : null;
        if (str == null || StringsKt.isBlank(str)) {
            return null;
        }
        return str;
    }

    /**
     * Accepts any JSON number and truncates it through longValue, so 12.9 gives 12, while the
     * string "12" gives null.
     */
    private Long optLong(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        Object objOpt = json.opt(key);
        Number number = objOpt instanceof Number ? (Number) objOpt : null;
        if (number != null) {
            return Long.valueOf(number.longValue());
        }
        return null;
    }

    /**
     * Only id is required. A row of just {"id":"a"} gives name "a", treeUri "", lastScanAt 0,
     * trackCount 0, a null status, both flags false, and the row's own text as extra JSON.
     */
    public final ExternalLibraryEntity libraryFromJson(JSONObject row) {
        Intrinsics.checkNotNullParameter(row, "row");
        String strOptString = optString(row, "id");
        if (strOptString == null) {
            // PageArgs.Companion.fail never returns; it rejects the call by throwing
            PageArgs.Companion.fail("row.id is required");
            throw new KotlinNothingValueException();
        }
        String strOptString2 = optString(row, "displayName");
        // The name lookup runs only when displayName is absent, and the id is the last fallback,
        // so the name is never null.
        if (strOptString2 == null && (strOptString2 = optString(row, "name")) == null) {
            strOptString2 = strOptString;
        }
        String str = strOptString2;
        String strOptString3 = optString(row, "treeUri");
        if (strOptString3 == null) {
            strOptString3 = "";
        }
        Long lOptLong = optLong(row, "lastScanAt");
        long jLongValue = lOptLong != null ? lOptLong.longValue() : 0L;
        Long lOptLong2 = optLong(row, "trackCount");
        // The narrowing cast keeps the low 32 bits, so a count above Integer.MAX_VALUE wraps
        // around.
        int iLongValue = lOptLong2 != null ? (int) lOptLong2.longValue() : 0;
        String strOptString4 = optString(row, "status");
        boolean zOptBoolean = row.optBoolean("allowDelete", false);
        boolean zOptBoolean2 = row.optBoolean("autoRescan", false);
        // The whole row is kept as extra JSON, and libraryToJson returns it unchanged, so keys the
        // entity has no field for survive a round trip.
        String string = row.toString();
        return new ExternalLibraryEntity(strOptString, str, strOptString3, jLongValue, iLongValue, strOptString4, zOptBoolean, zOptBoolean2, string);
    }

    /**
     * Prefers the stored extra JSON and builds the object from the entity's fields only when
     * parseJsonOrNull or the conversion yields null.
     */
    public final JSObject libraryToJson(ExternalLibraryEntity e) {
        Intrinsics.checkNotNullParameter(e, "e");
        JSONObject jSONObjectParseJsonOrNull = EntityJsonMapper.INSTANCE.parseJsonOrNull(e.getExtraJson());
        if (jSONObjectParseJsonOrNull != null) {
            JSObject fromExtra;
            try {
                fromExtra = JSObject.fromJSONObject(jSONObjectParseJsonOrNull);
            } catch (org.json.JSONException ex) {
                // The JSONException leaves unchanged through rethrow, without being declared.
                throw rethrow(ex);
            }
            if (fromExtra != null) {
                return fromExtra;
            }
        }
        JSObject jSObject = new JSObject();
        jSObject.put("id", e.getId());
        jSObject.put("displayName", e.getName());
        jSObject.put("treeUri", e.getTreeUri());
        // A lastScanAt of 0 or below is written as JSON null, the inverse of libraryFromJson's
        // default of 0 for a missing value.
        jSObject.put("lastScanAt", e.getLastScanAt() > 0 ? Long.valueOf(e.getLastScanAt()) : JSONObject.NULL);
        jSObject.put("trackCount", e.getTrackCount());
        String status = e.getStatus();
        if (status != null) {
            jSObject.put("status", status);
        }
        jSObject.put("allowDelete", e.getAllowDelete());
        jSObject.put("autoRescan", e.getAutoRescan());
        return jSObject;
    }

    /**
     * Returns null, rather than throwing, for a missing or blank stableId or a missing playlistId.
     * For example, {"stableId":" x ","playlistId":"p"} with default 100 gives key "x", importedAt
     * 100, and extra JSON {"stableId":"x","playlistId":"p","importedAt":100}.
     */
    public final ImportedPlaylistFileEntity playlistFromJson(JSONObject row, long defaultImportedAt) {
        try {
            Intrinsics.checkNotNullParameter(row, "row");
            String strOptString = optString(row, "stableId");
            if (strOptString == null) {
                return null;
            }
            String string = StringsKt.trim(strOptString).toString();
            if (string.length() <= 0) {
                string = null;
            }
            if (string == null) {
                return null;
            }
            String strOptString2 = optString(row, "playlistId");
            if (strOptString2 == null) {
                return null;
            }
            Long lOptLong = optLong(row, "importedAt");
            long jLongValue = lOptLong != null ? lOptLong.longValue() : defaultImportedAt;
            // The copy is made by reparsing the row's text, so the caller's row is left unmodified
            // while the trimmed key and the resolved timestamp are written into the stored JSON.
            String string2 = new JSONObject(row.toString()).put("stableId", string).put("importedAt", jLongValue).toString();
            return new ImportedPlaylistFileEntity(string, strOptString2, optString(row, "playlistName"), jLongValue, string2);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Same pattern as libraryToJson. Without usable extra JSON, the entity's source key is emitted
     * as stableId, and the null name and playlist id are left out.
     */
    public final JSObject playlistToJson(ImportedPlaylistFileEntity e) {
        Intrinsics.checkNotNullParameter(e, "e");
        JSONObject jSONObjectParseJsonOrNull = EntityJsonMapper.INSTANCE.parseJsonOrNull(e.getExtraJson());
        if (jSONObjectParseJsonOrNull != null) {
            JSObject fromExtra;
            try {
                fromExtra = JSObject.fromJSONObject(jSONObjectParseJsonOrNull);
            } catch (org.json.JSONException ex) {
                throw rethrow(ex);
            }
            if (fromExtra != null) {
                return fromExtra;
            }
        }
        JSObject jSObject = new JSObject();
        jSObject.put("stableId", e.getSourceKey());
        String playlistId = e.getPlaylistId();
        if (playlistId != null) {
            jSObject.put("playlistId", playlistId);
        }
        String name = e.getName();
        if (name != null) {
            jSObject.put("playlistName", name);
        }
        jSObject.put("importedAt", e.getImportedAt());
        return jSObject;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
