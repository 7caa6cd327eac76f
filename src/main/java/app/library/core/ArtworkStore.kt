package app.library.core

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.jalvirix.librarydb.db.ArtworkFileStore
import images.HttpImageDownloader
import images.RemoteImageCache

/**
 * Stores the cover of an imported audiobook in the artwork store and names it as a book's
 * coverUrl ("native-artwork:<hash>", the form the artwork provider serves).
 */
internal class ArtworkStore(private val context: Context, private val files: ArtworkFileStore) {

    /** The cover held in an image file; null when it cannot be read or is no image. */
    fun fromImage(uri: String): String? = runCatching {
        val bytes = context.contentResolver.openInputStream(Uri.parse(uri))?.use {
            HttpImageDownloader.readLimited(it, MAX_BYTES)
        }
        bytes?.let(::save)
    }.getOrNull()

    /** The picture embedded in an audio file; null when it has none. */
    fun fromAudio(uri: String): String? = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, Uri.parse(uri))
            retriever.embeddedPicture?.let(::save)
        } finally {
            retriever.release()
        }
    }.getOrNull()

    private fun save(bytes: ByteArray): String? {
        val ext = RemoteImageCache.sniffExtension(bytes) ?: return null
        val mime = if (ext == "jpg") "image/jpeg" else "image/$ext"
        return "native-artwork:" + files.save(bytes, mime).hash
    }

    private companion object {
        const val MAX_BYTES = 10 * 1024 * 1024
    }
}
