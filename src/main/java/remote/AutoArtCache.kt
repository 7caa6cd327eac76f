package remote

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Remote artwork fetched once and kept on disk for the media browser. A file is named by the
 * SHA-256 of its server id and cache key, so the same key on two servers gives two files.
 */
class AutoArtCache @JvmOverloads constructor(
    val dir: File,
    private val client: OkHttpClient = RemoteArtResolver.client,
    private val maxBytes: Long = MAX_BYTES,
) {

    /**
     * The cached file for [key], fetched first when missing: with [request] when one is given,
     * else with a GET of the URL [urlSupplier] gives. Null when the fetch fails or the answer is
     * not a non-empty image of at most [maxBytes].
     */
    @JvmOverloads
    fun obtain(key: String, serverId: String = "", request: Request? = null, urlSupplier: () -> String): File? {
        val file = File(dir, sha256("$serverId\u0000$key"))
        if (file.isFile && file.length() > 0L) return file
        return try {
            fetch(request ?: Request.Builder().url(urlSupplier()).build(), file)
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            // A supplied URL that okhttp cannot parse.
            null
        }
    }

    /** A remote track's artwork: cached under the key [keySupplier] gives, fetched from [url]. */
    fun obtainRemote(url: String, serverId: String, request: Request?, keySupplier: () -> String): File? =
        obtain(keySupplier(), serverId, request) { url }

    private fun fetch(request: Request, file: File): File? {
        client.newCall(request).execute().use { response ->
            val body = response.body ?: return null
            if (!response.isSuccessful) return null
            val type = body.contentType()
            if (type != null && type.type != "image") return null
            if (body.contentLength() > maxBytes) return null
            dir.mkdirs()
            // Written beside the target and renamed, so a reader never sees half a file.
            val part = File(dir, file.name + ".part")
            var total = 0L
            part.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        total += n
                        if (total > maxBytes) break
                        out.write(buffer, 0, n)
                    }
                }
            }
            if (total == 0L || total > maxBytes || !part.renameTo(file)) {
                part.delete()
                return null
            }
            return file
        }
    }

    companion object {
        /** 10 MiB, the most one artwork file may take. */
        const val MAX_BYTES = 10L * 1024 * 1024

        private fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
