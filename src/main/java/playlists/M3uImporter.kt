package playlists

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.sqlite.db.SimpleSQLiteQuery
import app.library.bridge.PageArgs
import app.library.sync.LibraryTrackSync
import app.library.sync.PlaylistService
import app.playlist.PlaylistEntry
import app.scan.DocumentScanner
import app.scan.LibraryRef
import app.scan.SafOptions
import com.getcapacitor.JSObject
import com.jalvirix.librarydb.bridge.BridgeException
import com.jalvirix.librarydb.db.ImportedPlaylistFileEntity
import com.jalvirix.librarydb.db.LibraryStore
import java.io.IOException
import java.util.UUID
import org.json.JSONArray

/**
 * Turns M3U files into playlists of library tracks. Each entry (a path, absolute or relative, with
 * / or \, a file: URI or a content: URI) is matched to the library track with the same file name
 * whose path shares the most trailing folders with it; entries with no such track are left out.
 * The playlist keeps the file's order. A file imported again refreshes the playlist it made.
 */
internal class M3uImporter @JvmOverloads constructor(
    context: Context,
    private val store: LibraryStore,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val context: Context = context.applicationContext
    private val playlists = PlaylistService(store, LibraryTrackSync(store, clock), clock)

    /** Imports the M3U file at [uri] as the playlist [name] (default: the file name without extension). */
    fun importFile(uri: String?, name: String?): JSObject {
        val source = PageArgs.requireString("uri", uri)
        val text = read(source) ?: throw BridgeException("NOT_FOUND", "playlist file not readable")
        val title = name?.trim()?.takeIf { it.isNotEmpty() } ?: baseName(Uri.parse(source).lastPathSegment ?: source)
        return import(source, title, text)
    }

    /** Imports every M3U file in the folder tree of the external library [libraryId]. */
    fun importForLibrary(libraryId: String?): JSObject {
        val id = PageArgs.requireString("libraryId", libraryId)
        val library = store.database.sourceDao().externalLibrary(id) ?: throw BridgeException("NOT_FOUND", "unknown library")
        val treeDocumentId = try {
            DocumentsContract.getTreeDocumentId(Uri.parse(library.treeUri))
        } catch (e: IllegalArgumentException) {
            throw BridgeException("INVALID_ARGUMENT", "library has no folder tree")
        }
        val listing = DocumentScanner(context).list(
            LibraryRef(library.id, library.name, library.treeUri, treeDocumentId, treeDocumentId.substringBefore(':')),
            SafOptions(true), emptySet(),
        ) { false }
        if (listing.error != null) throw BridgeException("NOT_FOUND", "library folder not readable")
        val items = JSONArray()
        for (entry in listing.playlists.orEmpty().filterIsInstance<PlaylistEntry>()) {
            val text = read(entry.uri) ?: continue
            items.put(import(entry.uri, baseName(entry.name), text))
        }
        return JSObject().put("imported", items.length()).put("items", items)
    }

    private fun import(source: String, name: String, text: String): JSObject {
        val entries = parse(text)
        val index = TrackIndex()
        val ids = entries.mapNotNull { index.resolve(it) }
        val existing = store.database.playlistDao().findBySourceKey(source)?.playlistId
            ?.takeIf { store.database.playlistDao().findById(it) != null }
        val id = existing ?: UUID.randomUUID().toString()
        playlists.save(id, "manual", name, ids, null, null)
        store.mutationHub.write { tx ->
            tx.database.playlistDao().insertImportedFile(ImportedPlaylistFileEntity(source, id, name, clock(), null))
            tx.markChanged("playlists")
        }
        return JSObject()
            .put("id", id)
            .put("name", name)
            .put("added", ids.size)
            .put("missing", entries.size - ids.size)
            .put("total", entries.size)
    }

    private fun read(uri: String): String? = try {
        context.contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes().toString(Charsets.UTF_8) }
    } catch (e: IOException) {
        null
    } catch (e: SecurityException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    /** The file's entries in order: lines that are neither blank nor # directives. */
    private fun parse(text: String): List<String> =
        text.removePrefix("\uFEFF").lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toList()

    private fun baseName(fileName: String): String = fileName.substringAfterLast('/').substringBeforeLast('.')

    /** The library's playable tracks by lower-case file name, each with its path's folders. */
    private inner class TrackIndex {
        private val byUri = HashMap<String, String>()
        private val byName = HashMap<String, MutableList<Pair<String, List<String>>>>()

        init {
            store.database.query(SimpleSQLiteQuery(
                "SELECT id, audio_path, document_id, source_name, source_uri FROM track WHERE playable = 1 ORDER BY id",
            )).use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    c.getString(4)?.let { byUri.putIfAbsent(it, id) }
                    val path = c.getString(1) ?: c.getString(2)?.substringAfter(':') ?: c.getString(3) ?: continue
                    val segments = segments(path)
                    val fileName = c.getString(3)?.lowercase() ?: segments.lastOrNull() ?: continue
                    byName.getOrPut(fileName) { ArrayList() }.add(id to segments)
                }
            }
        }

        fun resolve(entry: String): String? {
            if (entry.startsWith("content://", ignoreCase = true)) return byUri[entry]
            if (entry.contains("://") && !entry.startsWith("file://", ignoreCase = true)) return null
            val path = if (entry.startsWith("file://", ignoreCase = true)) Uri.parse(entry).path ?: return null else entry
            val wanted = segments(path)
            val candidates = byName[wanted.lastOrNull() ?: return null] ?: return null
            // The longest shared run of trailing folders wins; the first track wins a tie.
            return candidates.maxByOrNull { (_, segments) -> sharedTail(wanted, segments) }?.first
        }

        private fun segments(path: String): List<String> =
            path.replace('\\', '/').split('/').map { it.trim().lowercase() }.filter { it.isNotEmpty() && it != "." && it != ".." }

        private fun sharedTail(a: List<String>, b: List<String>): Int {
            var n = 0
            while (n < a.size && n < b.size && a[a.size - 1 - n] == b[b.size - 1 - n]) n++
            return n
        }
    }
}
