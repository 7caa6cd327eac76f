/*
 * Runs RemoteImageCache against a loopback MockWebServer and a temporary directory. An image body
 * is written to a file whose path is returned, and a non-image body fails with INVALID_ARGUMENT
 * and leaves no file. A redirect to another host name fails with NOT_FOUND unless cacheUrl's
 * second argument is true.
 */
package images

import com.jalvirix.librarydb.bridge.BridgeException
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteImageCacheTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own started server, which
     * stop() shuts down.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val dir: File = Files.createTempDirectory("covers").toFile()
    /**
     * Twelve bytes that sniffExtension reports as png, as checked below.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D)

    @After
    fun stop() = server.shutdown()

    private fun url(path: String) = server.url(path).newBuilder().host("127.0.0.1").build().toString()

    @Test
    fun fetchedImageIsCachedAndNonImageIsRefused() {
        server.enqueue(MockResponse().setBody(Buffer().write(png)))
        server.enqueue(MockResponse().setBody("<html>not found</html>"))

        val path = RemoteImageCache(dir).cacheUrl(url("/a.png"), false)
        assertArrayEquals(png, File(path).readBytes())
        assertEquals("png", RemoteImageCache.sniffExtension(png))

        try {
            RemoteImageCache(dir).cacheUrl(url("/b.png"), false)
            fail()
        } catch (e: BridgeException) {
            assertEquals("INVALID_ARGUMENT", e.code)
        }
        // The refused body wrote nothing, so the directory holds only the first cached file.
        assertEquals(listOf(path), dir.listFiles()!!.map { it.absolutePath })
    }

    @Test
    fun redirectToAnotherHostNeedsAllowCrossHost() {
        // "localhost" is another host name for the same 127.0.0.1 server.
        val elsewhere = server.url("/img").newBuilder().host("localhost").build()
        // Each round queues a redirect followed by an image, one round for each cacheUrl call.
        repeat(2) {
            server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", elsewhere))
            server.enqueue(MockResponse().setBody(Buffer().write(png)))
        }

        try {
            RemoteImageCache(dir).cacheUrl(url("/r1"), false)
            fail()
        } catch (e: BridgeException) {
            assertEquals("NOT_FOUND", e.code)
        }
        // With true the cross-host redirect is allowed, and the returned path names an existing
        // file.
        assertTrue(File(RemoteImageCache(dir).cacheUrl(url("/r2"), true)).isFile)
    }
}
