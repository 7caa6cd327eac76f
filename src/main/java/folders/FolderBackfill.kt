package folders

import android.net.Uri
import android.provider.DocumentsContract
import androidx.sqlite.db.SimpleSQLiteQuery
import app.scan.TreePathChecker
import com.jalvirix.librarydb.db.LibraryStore
import util.PathUtils

/**
 * Fills folder_path and folder_key of external-library tracks that have none, from where the
 * track's document lies under its library's tree: "primary:Music/Rock/a.mp3" under the tree
 * "primary:Music" is in folder "Rock" (key "rock"); files at the tree's top are in folder "".
 */
internal object FolderBackfill {
    fun fillMissingFolders(store: LibraryStore): Int {
        var filled = 0
        for (library in store.database.sourceDao().externalLibraries()) {
            filled += store.mutationHub.write { tx ->
                val db = tx.database.openHelper.writableDatabase
                val rows = ArrayList<Pair<String, String>>()
                tx.database.query(
                    SimpleSQLiteQuery(
                        "SELECT id, document_id FROM track WHERE external_library_id = ? AND folder_key IS NULL AND document_id IS NOT NULL",
                        arrayOf<Any?>(library.id),
                    ),
                ).use { c -> while (c.moveToNext()) rows.add(c.getString(0) to c.getString(1)) }
                var count = 0
                for ((id, documentRef) in rows) {
                    val folderPath = folderOf(library.treeUri, documentRef) ?: continue
                    db.execSQL("UPDATE track SET folder_path = ?, folder_key = ? WHERE id = ?", arrayOf<Any?>(folderPath, PathUtils.toKey(folderPath), id))
                    count++
                }
                if (count > 0) tx.markChanged("tracks")
                count
            }
        }
        return filled
    }

    /** The folder of the document [documentRef] under the tree [treeUri]; null when either is unknown or it lies outside. */
    fun folderOf(treeUri: String?, documentRef: String?): String? {
        val treeDocumentId = runCatching { DocumentsContract.getTreeDocumentId(Uri.parse(treeUri ?: return null)) }.getOrNull() ?: return null
        val documentId = documentRef?.let { documentIdOf(it) } ?: return null
        if (!TreePathChecker.isInsideTree(treeDocumentId, documentId)) return null
        val root = treeDocumentId.trimEnd('/')
        val relative = documentId.removePrefix(root).trimStart('/')
        return PathUtils.normalize(relative.substringBeforeLast('/', ""))
    }

    /** The SAF document id of a stored document reference: a document URI or the id itself. */
    private fun documentIdOf(ref: String): String? =
        if (ref.startsWith("content://")) runCatching { DocumentsContract.getDocumentId(Uri.parse(ref)) }.getOrNull() else ref
}
