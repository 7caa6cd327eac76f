package artwork

import java.io.File

/**
 * The artwork store on disk: one file per artwork, named by the lowercase hex SHA-256 of its
 * bytes, either bare or with the image extension of its type ("<hash>.jpg").
 */
class ArtworkCache(val dir: File) {

    /** The stored file for this hash, or null when there is none (or the hash is not 64 hex chars). */
    fun fileFor(hash: String, mode: CacheMode): File? {
        if (!HASH.matches(hash)) return null
        return when (mode) {
            CacheMode.AUTO -> (listOf(hash) + EXTENSIONS.map { "$hash.$it" })
                .map { File(dir, it) }
                .firstOrNull { it.isFile && it.length() > 0L }
        }
    }

    companion object {
        private val HASH = Regex("^[0-9a-f]{64}$")

        /** Extensions of the image types the library stores as artwork. */
        private val EXTENSIONS = listOf("jpg", "png", "webp", "gif", "bmp")
    }
}
