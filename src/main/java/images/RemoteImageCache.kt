package images

import com.jalvirix.librarydb.bridge.BridgeException
import java.io.File
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import remote.AutoArtCache
import remote.RemoteArtResolver

/**
 * Remote images kept on disk for the web layer, which gets a local path back. Fetching and the
 * file layout are [AutoArtCache]'s; this adds the http(s) check, the same-host rule for redirects
 * and a check of the bytes, so only real images stay in [dir].
 */
class RemoteImageCache @JvmOverloads constructor(
    val dir: File,
    client: OkHttpClient = RemoteArtResolver.client,
) {
    /** Follows redirects to any host. */
    private val anyHost = AutoArtCache(dir, client)

    /** Fails the fetch when a redirect ends on another host than the one asked. */
    private val sameHost = AutoArtCache(dir, client.newBuilder().addInterceptor(Interceptor { chain ->
        val asked = chain.request().url.host
        val response = chain.proceed(chain.request())
        if (!response.request.url.host.equals(asked, ignoreCase = true)) {
            response.close()
            throw IOException("redirected to another host")
        }
        response
    }).build())

    /** The local path of the image at [url]; redirects to another host only with [allowCrossHost]. */
    fun cacheUrl(url: String, allowCrossHost: Boolean): String {
        if (!isHttpUrl(url)) throw BridgeException("INVALID_ARGUMENT", "url must be http(s)")
        val cache = if (allowCrossHost) anyHost else sameHost
        return checked(cache.obtain(url, "", request(url, null)) { url })
    }

    /** The local path of a cover found by [RemoteCoverLookup], fetched with [referer] when given. */
    fun cacheRef(url: String, referer: String?): String {
        if (!isHttpUrl(url)) throw BridgeException("INVALID_ARGUMENT", "url must be http(s)")
        return checked(anyHost.obtain(url, "", request(url, referer)) { url })
    }

    private fun request(url: String, referer: String?): Request =
        Request.Builder().url(url).header("Accept", "image/*").apply {
            if (referer != null) header("Referer", referer)
        }.build()

    /** The file's path when its bytes are an image; otherwise it is deleted. */
    private fun checked(file: File?): String {
        if (file == null) throw BridgeException("NOT_FOUND", "image download failed")
        val head = ByteArray(16)
        val n = file.inputStream().use { it.read(head) }
        if (n <= 0 || sniffExtension(head.copyOf(n)) == null) {
            file.delete()
            throw BridgeException("INVALID_ARGUMENT", "not an image")
        }
        return file.absolutePath
    }

    companion object {
        /** The image type the leading bytes show, as an extension ("jpg", "png", "gif", "webp", "bmp"), or null. */
        fun sniffExtension(bytes: ByteArray): String? {
            fun at(offset: Int, vararg sig: Int) =
                bytes.size >= offset + sig.size && sig.indices.all { bytes[offset + it].toInt() and 0xFF == sig[it] }
            return when {
                at(0, 0xFF, 0xD8, 0xFF) -> "jpg"
                at(0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "png"
                at(0, 0x47, 0x49, 0x46, 0x38) -> "gif"
                at(0, 0x52, 0x49, 0x46, 0x46) && at(8, 0x57, 0x45, 0x42, 0x50) -> "webp"
                at(0, 0x42, 0x4D) -> "bmp"
                else -> null
            }
        }

        /** Whether [url] is an absolute http or https URL with a host. */
        fun isHttpUrl(url: String): Boolean = url.toHttpUrlOrNull() != null
    }
}
