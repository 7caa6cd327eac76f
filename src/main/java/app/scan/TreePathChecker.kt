package app.scan

import android.content.ContentUris
import android.provider.DocumentsContract
import android.provider.MediaStore
import app.storage.SafPathResolver
import java.util.Locale

/** MediaStore and SAF document addresses of local files, and tree containment of document ids. */
object TreePathChecker {
    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

    /** A MediaStore volume name as MediaStore spells it: trimmed, lower case; blank means "external". */
    fun normalizeVolumeName(volumeName: String?): String {
        val name = (volumeName ?: "").trim().lowercase(Locale.ROOT)
        return if (name.isEmpty()) "external" else name
    }

    /** The audio content URI of a MediaStore row, e.g. content://media/external/audio/media/42. */
    fun mediaContentUri(volumeName: String, mediaId: Long): String =
        ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(volumeName), mediaId).toString()

    /**
     * The external-storage document URI of a file from its SAF volume ("primary", "1A2B-3C4D"),
     * MediaStore relative path ("Music/Album/") and display name.
     */
    fun documentUriOf(documentVolume: String, relativePath: String?, displayName: String): String =
        DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, buildDocumentId(documentVolume, relativePath, displayName)).toString()

    /** The external-storage document id of a file: "primary:Music/Album/a.flac". */
    fun buildDocumentId(documentVolume: String, relativePath: String?, displayName: String): String {
        val folder = (relativePath ?: "").replace('\\', '/').trim('/')
        val path = if (folder.isEmpty()) displayName else "$folder/$displayName"
        return "${documentVolume.trim()}:$path"
    }

    /** The volume id of a MediaStore volume name: "primary" for the primary volume, else the lowercased name. */
    fun volumeIdOf(volumeName: String?): String = SafPathResolver.instance.normalizeVolume(volumeName)

    /** True when tree [treeDocumentId] holds tree [otherTreeDocumentId] (or is the same tree). */
    fun holdsTree(treeDocumentId: String, otherTreeDocumentId: String): Boolean =
        isInsideTree(treeDocumentId, otherTreeDocumentId)

    /** The track id a user key stands for: "t:<id>" gives the id; other keys have none. */
    fun canonicalId(userKey: String): String? =
        if (userKey.startsWith("t:") && userKey.length > 2) userKey.substring(2) else null

    /**
     * True when [documentId] is the tree's own document or lies below it. A volume root such as
     * "primary:" holds every document of that volume; "primary:Music" holds "primary:Music/a.mp3"
     * but not "primary:Music2/a.mp3".
     */
    fun isInsideTree(treeDocumentId: String, documentId: String): Boolean {
        val root = treeDocumentId.trimEnd('/')
        if (root.endsWith(":")) return documentId.startsWith(root)
        return documentId == root || documentId.startsWith("$root/")
    }
}
