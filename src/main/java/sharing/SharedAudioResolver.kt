package sharing

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.sqlite.db.SimpleSQLiteQuery
import app.storage.PendingUriQueue
import com.getcapacitor.JSObject
import com.jalvirix.librarydb.db.LibraryStore
import org.json.JSONArray

/**
 * Hands the audio shared to the app (queued in [PendingUriQueue]) to the web layer: each URI with
 * its name, type and size, and the id of the library track it is, when the library has it.
 */
internal class SharedAudioResolver(context: Context, private val store: LibraryStore) {
    private val context: Context = context.applicationContext

    /** Drains the queue: `{items: [{uri, name, mime, size, trackId}]}`, in the order shared. */
    fun resolve(): JSObject {
        val items = JSONArray()
        for (uri in PendingUriQueue.drainUris()) {
            val text = uri as String
            val parsed = Uri.parse(text)
            var name: String? = null
            var size: Long? = null
            try {
                context.contentResolver.query(parsed, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        if (!c.isNull(0)) name = c.getString(0)
                        if (!c.isNull(1)) size = c.getLong(1)
                    }
                }
            } catch (e: Exception) {
                // A URI whose grant is gone still goes out, without name and size.
            }
            val mime = try {
                context.contentResolver.getType(parsed)
            } catch (e: Exception) {
                null
            }
            items.put(JSObject()
                .put("uri", text)
                .put("name", name ?: parsed.lastPathSegment)
                .put("mime", mime)
                .put("size", size)
                .put("trackId", trackIdFor(text, name, size)))
        }
        return JSObject().put("items", items)
    }

    /** The stored track with this source URI, else the one with this file name and size. */
    private fun trackIdFor(uri: String, name: String?, size: Long?): String? {
        firstId("SELECT id FROM track WHERE source_uri = ? LIMIT 1", arrayOf(uri))?.let { return it }
        if (name == null || size == null) return null
        return firstId("SELECT id FROM track WHERE source_name = ? AND source_size = ? LIMIT 1", arrayOf(name, size))
    }

    private fun firstId(sql: String, args: Array<Any>): String? =
        store.database.query(SimpleSQLiteQuery(sql, args)).use { c -> if (c.moveToFirst()) c.getString(0) else null }
}
