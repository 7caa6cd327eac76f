/*
 * Every row is checked and turned into column values before any write opens. The found rows are
 * then updated by id inside one store write, where each updated row is reloaded so its browse keys
 * are marked dirty and its album key is added to the change notice.
 */
package jsbridge

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.library.bridge.PageArgs
import app.library.sync.BrowseIndexer
import com.getcapacitor.JSObject
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.db.TrackEntity
import org.json.JSONObject

/**
 * Applies what the web layer learns about stored tracks while playing them (cover, duration, audio
 * format) to their rows: `{tracks: [{id, coverHash?, durationMs?, codec?, ...}]}`. Only the keys
 * present are written; a JSON null clears the column.
 */
internal class TrackPatcher(private val store: LibraryStore) {

    fun patchTracks(data: JSONObject): JSObject {
        val rows = data.optJSONArray("tracks") ?: PageArgs.fail("tracks is required")
        if (rows.length() > MAX_TRACKS) PageArgs.fail("at most $MAX_TRACKS tracks")
        val patches = (0 until rows.length()).map { i ->
            val row = rows.optJSONObject(i) ?: PageArgs.fail("tracks[$i] must be an object")
            // The id must be present and not blank: a missing id or one of only spaces fails the
            // call.
            val id = row.optString("id").takeIf { row.has("id") && it.isNotBlank() } ?: PageArgs.fail("tracks[$i].id is required")
            id to values(row)
        }.filter { it.second.size() > 0 }
        // Rows that carry none of the known keys are dropped, so a payload holding only ids
        // answers patched 0 without a write.
        if (patches.isEmpty()) return JSObject().put("patched", 0)
        val patched = store.mutationHub.write { tx ->
            val db = tx.database.openHelper.writableDatabase
            val albumKeys = LinkedHashSet<String>()
            val patchedRows = ArrayList<TrackEntity>()
            var count = 0
            for ((id, values) in patches) {
                // An id with no matching row updates nothing and is skipped, not reported.
                if (db.update("track", SQLiteDatabase.CONFLICT_NONE, values, "id = ?", arrayOf(id)) > 0) {
                    count++
                    tx.database.trackDao().findById(id)?.let { patchedRows.add(it); albumKeys.add(it.albumKey) }
                }
            }
            BrowseIndexer.instance.markTrackKeysDirty(tx.database, patchedRows)
            // The change is announced only when a row changed, with each album key once.
            if (count > 0) tx.markChanged("tracks", albumKeys)
            count
        }
        return JSObject().put("patched", patched)
    }

    private fun values(row: JSONObject): ContentValues {
        val values = ContentValues()
        for ((key, column) in TEXT_FIELDS) {
            if (!row.has(key)) continue
            // Any non-null value is stored as text, so a number 5 becomes "5".
            if (row.isNull(key)) values.putNull(column) else values.put(column, row.optString(key))
        }
        for ((key, column) in NUMBER_FIELDS) {
            if (!row.has(key)) continue
            // A value that is not a JSON number, such as "320", clears the column as null does;
            // fractions are cut, so 44100.9 stores 44100.
            val number = row.opt(key) as? Number
            if (number == null) values.putNull(column) else values.put(column, number.toLong())
        }
        if (row.has("lossless")) {
            // optBoolean stores false for a value it cannot read as a boolean.
            if (row.isNull("lossless")) values.putNull("lossless") else values.put("lossless", row.optBoolean("lossless"))
        }
        return values
    }

    private companion object {
        /**
         * A call with 501 rows is refused whole.
         */
        const val MAX_TRACKS = 500
        val TEXT_FIELDS = mapOf(
            "coverHash" to "cover_hash", "coverUrl" to "cover_url", "codec" to "codec",
            "container" to "container", "audioMime" to "audio_mime",
        )
        val NUMBER_FIELDS = mapOf(
            "durationMs" to "duration_ms", "sampleRate" to "sample_rate", "bitDepth" to "bit_depth",
            "bitrate" to "bitrate", "channels" to "channels",
        )
    }
}
