package images

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import remote.RemoteArtResolver

/**
 * Downloads one image into memory over the artwork HTTP client. With [https] set, redirects that
 * switch between https and http are not followed, so an https download never drops to plain http.
 */
class HttpImageDownloader(https: Boolean) {
    private val client: OkHttpClient = RemoteArtResolver.client.newBuilder().followSslRedirects(!https).build()

    /** The body of a successful GET of [url]; IOException on a failed request or a body over [maxBytes]. */
    fun download(url: String, maxBytes: Int): ByteArray {
        val request = try {
            Request.Builder().url(url).header("Accept", "image/*").build()
        } catch (e: IllegalArgumentException) {
            throw IOException("bad url", e)
        }
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("no body")
            if (body.contentLength() > maxBytes) throw IOException("image larger than $maxBytes bytes")
            return body.byteStream().use { readLimited(it, maxBytes) }
        }
    }

    companion object {
        /** Reads [input] to its end; IOException once more than [maxBytes] bytes arrive. */
        fun readLimited(input: InputStream, maxBytes: Int): ByteArray {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            var total = 0L
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                total += n
                if (total > maxBytes) throw IOException("more than $maxBytes bytes")
                out.write(buffer, 0, n)
            }
            return out.toByteArray()
        }
    }
}
