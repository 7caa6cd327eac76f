package com.jalvirix.librarydb.db

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

/**
 * Writes artwork images into [directory], one file per image named by the lowercase hex SHA-256 of
 * its bytes plus the extension of its type ("<hash>.jpg", bare "<hash>" for other types): the names
 * artwork.ArtworkCache reads back. Each stored image also has its row in the artwork table.
 */
internal class ArtworkFileStore(private val store: LibraryStore, val directory: File) {

    /** [created] is false when a file with the same bytes was already stored. */
    class StoredArtwork(val hash: String, val path: String, val created: Boolean)

    fun save(bytes: ByteArray, mime: String?): StoredArtwork {
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val type = mime?.trim()?.lowercase(Locale.ROOT)
        val ext = EXTENSIONS[type]
        val file = File(directory, if (ext != null) "$hash.$ext" else hash)
        // The same bytes always get the same name, so an existing non-empty file is kept as it is.
        val created = !(file.isFile && file.length() > 0L)
        if (created) {
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("cannot create $directory")
            // Written beside the target and renamed, so a reader never sees half a file.
            val part = File(directory, "${file.name}.part")
            part.writeBytes(bytes)
            if (!part.renameTo(file)) {
                part.delete()
                throw IOException("cannot store artwork $hash")
            }
        }
        store.mutationHub.write { tx ->
            tx.database.openHelper.writableDatabase.execSQL(
                "INSERT OR REPLACE INTO artwork(hash, path, mime, width, height) VALUES (?, ?, ?, NULL, NULL)",
                arrayOf<Any?>(hash, file.absolutePath, type),
            )
            tx.markChanged("artwork")
        }
        return StoredArtwork(hash, file.absolutePath, created)
    }

    private companion object {
        /** The image types artwork.ArtworkCache looks for, by MIME type. */
        val EXTENSIONS = mapOf(
            "image/jpeg" to "jpg", "image/jpg" to "jpg", "image/png" to "png",
            "image/webp" to "webp", "image/gif" to "gif", "image/bmp" to "bmp",
        )
    }
}
