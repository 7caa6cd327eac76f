/*
 * Keeps external document-tree libraries in step between database rows and a JSON list in shared
 * preferences. Each change is written to the database first, inside a `store.mutationHub.write`
 * transaction, and the preference mirror is updated afterwards under a lock held by the companion.
 * Listing and registering first prune mirror entries that have no database row, so both work from
 * the same set of ids. Every public method returns a Capacitor `JSObject` or `JSArray` built from
 * the stored rows, so callers see the state as it was after the write.
 */
package app.scan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import app.library.sync.LibraryTrackSync
import com.jalvirix.librarydb.db.ExternalLibraryEntity
import com.jalvirix.librarydb.db.DatabaseTransaction
import com.jalvirix.librarydb.db.LibraryCount
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.db.SourceDao
import app.library.bridge.LibraryJsonMapper
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registry of external library folders (SAF document trees). Libraries are stored in the
 * database and a summary list of them is mirrored in shared preferences. The scanner hands it to
 * the plugin as its libraryManager: [buildPickerIntent] opens the tree picker, [registerFolder]
 * connects the picked tree, [forVolumes] lists the libraries and [deleteLibrary] removes one.
 */
internal class ExternalLibraryManager(private val context: Context, private val store: LibraryStore) {
    /**
     * The lock lives in the companion, so every instance of the manager takes the same lock around
     * its preference read-modify-write cycles.
     */
    companion object MusicFolderLocator {
        private const val LIBRARY_INDEX_KEY = "external_libraries_v1"
        /**
         * Read and write access are combined here so the picker intent and the first permission
         * attempt ask for the same access.
         */
        private const val READ_WRITE_ACCESS =
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        private val lock = Object()

        /** Location the folder picker starts in: the Music folder of the primary volume. */
        fun musicFolderUri(): Uri =
            DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Music")
        private fun matchesId(id: String, obj: JSONObject): Boolean = obj.optString("id") == id
        /**
         * Deletes the row, sets the `scan_ms_trees` meta value to 0 and marks the transaction
         * changed both in general and for "sources".
         */
        private fun deleteLibraryInTx(id: String, tx: DatabaseTransaction) {
            tx.database.sourceDao().deleteExternalLibrary(id)
            tx.database.metaDao().setLong("scan_ms_trees", 0L)
            tx.markChanged()
            tx.markChanged("sources")
        }
        /**
         * Inserts or replaces the row and marks the same two changes as the delete does.
         */
        private fun upsertLibraryInTx(entity: ExternalLibraryEntity, tx: DatabaseTransaction) {
            tx.database.sourceDao().upsertExternalLibrary(entity)
            tx.markChanged()
            tx.markChanged("sources")
        }
    }

    /**
     * Builds one JSON entry per database library. Each entry's status comes from the stored
     * status, the tree's volume, the given mounted volumes and whether a persisted permission
     * exists.
     */
    fun forVolumes(mountedVolumes: Set<String>): JSArray {
        pruneMissingLibraries()
        val result = JSArray()
        @Suppress("UNCHECKED_CAST")
        val trackCounts = (store.database.trackDao().musicTrackCountsByLibrary() as List<LibraryCount>).associate { it.id to it.count }
        for (entity in sourceDao.externalLibraries()) {
            // The volume of the tree ("primary" of "primary:Music") decides whether it is mounted.
            val volumeId = treeDocumentIdOf(entity.treeUri)?.substringBefore(':')
            val hasPerm = SafHelper.INSTANCE.hasPersistedPermission(context, entity.treeUri)
            val status = ScanHelper.instance.connectionStatus(entity.status, volumeId, mountedVolumes, hasPerm)
            val obj = LibraryJsonMapper.instance.libraryToJson(entity).put("status", status)
            result.put(obj.put("musicTrackCount", trackCounts[entity.id] ?: 0))
        }
        return result
    }

    /**
     * The persistable flag is requested so that `takePersistablePermission` can keep access to the
     * picked tree after the app restarts.
     */
    fun buildPickerIntent(): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(READ_WRITE_ACCESS or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, musicFolderUri())
        }

    /**
     * Has three outcomes: a conflict report, a reconnect of an existing library, or a new library.
     * A null uri means the picker was canceled and returns `library` null with `canceled` true.
     */
    fun registerFolder(uri: Uri?): JSObject {
        if (uri == null) {
            return JSObject()
                .put("library", JSONObject.NULL)
                .put("canceled", true)
        }

        // `getTreeDocumentId` throws for a URI that is not a tree. That gives a null id here, and
        // then a null display name.
        val documentId = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull()
        // With no queried name, the name comes from the document id: "primary:Music/Rock" gives
        // "Rock", and "primary:Music" gives "Music".
        val displayName = documentId?.let { queryDisplayName(uri, it) }
            ?: documentId?.substringAfterLast('/')?.substringAfterLast(':')?.takeIf { it.isNotEmpty() }

        pruneMissingLibraries()
        // A snapshot of each stored library is made with its URI authority, tree document id and
        // current permission state, for the conflict check.
        val existing = sourceDao.externalLibraries().map {
            LibraryInfo(it.id, it.name, Uri.parse(it.treeUri).authority, treeDocumentIdOf(it.treeUri), SafHelper.INSTANCE.hasPersistedPermission(context, it.treeUri))
        }

        // A Conflict returns the kind, plus the existing id and name when known, without taking
        // any permission or writing anything.
        when (val match = ScanHelper.instance.findConflict(uri.authority, documentId, displayName, existing)) {
            is MatchResult.Conflict ->
                return JSObject()
                    .put("library", JSONObject.NULL)
                    .put("canceled", false)
                    .put("conflict", JSObject()
                        .put("kind", match.kind)
                        .apply {
                            match.existingId?.let { put("existingId", it) }
                            match.existingName?.let { put("existingName", it) }
                        })
            is MatchResult.Reconnect -> {
                // The permission is taken before any database write, so a failure throws and
                // leaves the stored row unchanged.
                val reconnected = takePersistablePermission(uri)
                if (!reconnected) {
                    throw IllegalStateException("Could not re-grant external library permission")
                }
                // The `!!` expects the matched library id to still exist, since pruning and the
                // snapshot were just taken.
                val current = sourceDao.externalLibrary(match.libraryId)!!
                // Id, name, last scan, track count and the two flags are kept. Only the tree URI
                // and status change. An extraJson that is null or unparseable is replaced by an
                // empty object before `treeUri` and `status` are set.
                persistLibrary(
                    ExternalLibraryEntity(
                        current.id, current.name, uri.toString(), current.lastScanAt, current.trackCount, "connected",
                        current.allowDelete, current.autoRescan,
                        (current.extraJson?.runCatching { JSONObject(this) }?.getOrNull() ?: JSONObject())
                            .put("treeUri", uri.toString())
                            .put("status", "connected")
                            .toString()
                    )
                )
                // The row is read back after the write, so the reply shows what was stored.
                return JSObject()
                    .put("library", LibraryJsonMapper.instance.libraryToJson(sourceDao.externalLibrary(match.libraryId)!!))
                    .put("canceled", false)
                    .put("reconnected", true)
            }
            else -> {
                val persisted = takePersistablePermission(uri)
                if (!persisted) {
                    throw IllegalStateException(
                        "Could not persist external library permission"
                    )
                }

                val now = System.currentTimeMillis()
                // The id is "ext_" plus the first 12 hex digits of a dash-free UUID, for 16
                // characters in all. With no display name, the default label is used.
                val library = JSONObject()
                    .put("id", "ext_" + UUID.randomUUID().toString().replace("-", "").take(12))
                    .put("treeUri", uri.toString())
                    .put("displayName", displayName ?: "External Library")
                    .put("createdAt", now)
                    .put("status", "connected")
                    .put("lastScanAt", JSONObject.NULL)
                    .put("trackCount", 0)
                    .put("allowDelete", false)
                    .put("autoRescan", false)

                persistLibrary(LibraryJsonMapper.instance.libraryFromJson(library))

                return JSObject()
                    .put("library", LibraryJsonMapper.instance.libraryToJson(sourceDao.externalLibrary(library.getString("id"))!!))
                    .put("canceled", false)
            }
        }
    }

    /**
     * An unknown id still removes any mirror entry and reports 0 deleted. For a known id, tracks
     * go first, then the row in a transaction, then aggregates are recomputed, then the mirror
     * entry is dropped and the permission released. "kept" is 0 in every branch.
     */
    fun deleteLibrary(id: String): JSObject {
        val library = sourceDao.externalLibrary(id)
            ?: run {
                removeLibrary(id)
                return JSObject().put("ok", true).put("deleted", 0).put("kept", 0)
            }

        val trackSync = LibraryTrackSync(store)
        // The library's tracks are removed before the delete transaction runs.
        val deletedTrackCount = trackSync.removeLibraryTracks(id)
        store.mutationHub.write { deleteLibraryInTx(id, it) }
        trackSync.recomputeStaleAggregates()
        removeLibrary(id)
        SafHelper.INSTANCE.releasePersistedPermission(context, library.treeUri)

        return JSObject().put("ok", true).put("deleted", deletedTrackCount).put("kept", 0)
    }
    /**
     * Fetched on each access, not cached.
     */
    private val sourceDao: SourceDao get() = store.database.sourceDao()

    /**
     * The database write comes first. The mirror is then updated from the same entity.
     */
    private fun persistLibrary(entity: ExternalLibraryEntity) {
        store.mutationHub.write { upsertLibraryInTx(entity, it) }
        saveLibraryMetadata(entity)
    }

    /**
     * Any entry with the same id is replaced, and the new one goes to the end of the list.
     * createdAt is read from extraJson and becomes 0 when it is missing or extraJson cannot be
     * parsed.
     */
    private fun saveLibraryMetadata(entity: ExternalLibraryEntity) {
        synchronized(lock) {
            val createdAt = entity.extraJson?.runCatching { JSONObject(this).optLong("createdAt", 0L) }?.getOrNull() ?: 0L
            val library = JSONObject()
                .put("id", entity.id)
                .put("treeUri", entity.treeUri)
                .put("displayName", entity.name)
                .put("createdAt", createdAt)
            val remaining = readLibraryList().filterNot { it.optString("id") == entity.id }.toMutableList()
            remaining.add(library)
            writeLibraryList(remaining)
        }
    }

    private fun removeLibrary(id: String) {
        synchronized(lock) {
            val current = readLibraryList()
            // Preferences are rewritten only when at least one entry was actually removed.
            if (current.removeAll { matchesId(id, it) }) {
                writeLibraryList(current)
            }
        }
    }

    private fun pruneMissingLibraries() {
        synchronized(lock) {
            val prefs = preferences()
            // A missing or unparseable stored list ends the prune with no change.
            // `readLibraryList` treats the same cases as an empty list instead.
            val raw = prefs.getString(LIBRARY_INDEX_KEY, null) ?: return
            val array = raw.runCatching { JSONArray(this) }.getOrNull() ?: return
            val current = buildList {
                for (i in 0 until array.length()) {
                    array.optJSONObject(i)?.let(::add)
                }
            }

            val existingIds = sourceDao.externalLibraries().map { it.id }.toHashSet()
            // Entries whose ids `mirrorOnlyIds` returns are dropped. Array items that are not
            // objects are skipped, and they vanish from storage only if a rewrite happens.
            val mirrorOnly = ScanHelper.instance.mirrorOnlyIds(current.map { it.optString("id") }, existingIds)
            if (mirrorOnly.isNotEmpty()) {
                writeLibraryList(current.filterNot { mirrorOnly.contains(it.optString("id")) })
            }
        }
    }

    /**
     * Takes no lock itself; the callers that change the list hold `lock` around the read and the
     * write.
     */
    private fun readLibraryList(): MutableList<JSONObject> {
        val raw = preferences().getString(LIBRARY_INDEX_KEY, null)
        val array = raw?.runCatching { JSONArray(this) }?.getOrNull() ?: JSONArray()
        return buildList {
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let(::add)
            }
        }.toMutableList()
    }

    private fun writeLibraryList(list: List<JSONObject>) {
        val array = JSONArray()
        list.forEach(array::put)
        // `apply` updates the in-memory preferences at once and writes to disk in the background.
        preferences().edit().putString(LIBRARY_INDEX_KEY, array.toString()).apply()
    }

    private fun preferences() =
        context.getSharedPreferences("capacitor_folder_sync", Context.MODE_PRIVATE)

    /** Takes read/write access to the tree, falling back to read-only access. */
    private fun takePersistablePermission(uri: Uri): Boolean {
        // Returns false only when both the read/write and the read-only attempts throw
        // `SecurityException`.
        val resolver = context.contentResolver
        return try {
            resolver.takePersistableUriPermission(uri, READ_WRITE_ACCESS)
            true
        } catch (e: SecurityException) {
            try {
                resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                true
            } catch (e: SecurityException) {
                false
            }
        }
    }

    /**
     * Returns null for any URI that fails to parse as a tree URI.
     */
    private fun treeDocumentIdOf(treeUri: String): String? =
        runCatching { DocumentsContract.getTreeDocumentId(Uri.parse(treeUri)) }.getOrNull()

    /**
     * Any exception, a null cursor or an empty cursor gives null, and `registerFolder` then
     * derives the name from the document id.
     */
    private fun queryDisplayName(uri: Uri, documentId: String): String? =
        try {
            val documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId)
            context.contentResolver.query(
                documentUri,
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                if (!cursor.moveToFirst()) null else cursor.getString(0)
            }
        } catch (e: Exception) {
            null
        }

}
