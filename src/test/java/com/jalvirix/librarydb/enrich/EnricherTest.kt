/*
 * Runs the enricher's covers pass against a loopback MockWebServer and checks where the fetched
 * cover ends up. Two tracks on one album are stored, and the album rows are recomputed; then the
 * pass starts, and its result arrives through a listener queue. The test expects one request
 * naming the album, both tracks carrying the SHA-256 hex of the served body as their cover hash,
 * and the image saved under artwork. A second recompute must then choose track a as the album's
 * cover track.
 */
package com.jalvirix.librarydb.enrich

import android.content.Context
import androidx.sqlite.db.SimpleSQLiteQuery
import app.library.sync.BrowseIndexer
import app.library.sync.LibraryTrackSync
import app.model.TrackRecord
import app.music.TestStores
import enrichment.EnrichKind
import enrichment.EnrichListener
import enrichment.EnrichRequest
import enrichment.EnrichResult
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EnricherTest {

    @Test
    fun coversPassStoresTheServiceCoverOnTheAlbumTracks() {
        // The bytes served as the cover; their SHA-256 hash is what the tracks must store.
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2, 3)
        val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        server.enqueue(MockResponse().setBody(Buffer().write(png)))
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("enrich-test", Context.MODE_PRIVATE)
        prefs.edit().putString("service_url", server.url("/svc").newBuilder().host("127.0.0.1").build().toString()).commit()
        try {
            TestStores.withStore { store, _ ->
                LibraryTrackSync(store) { 5_000L }.upsertSources(listOf(
                    TrackRecord(id = "a", origin = "internal", title = "A", artist = "Art", album = "Alb", addedAt = 1L, audioPath = "/m/a.mp3"),
                    TrackRecord(id = "b", origin = "internal", title = "B", artist = "Art", album = "Alb", addedAt = 1L, audioPath = "/m/b.mp3"),
                ))
                // onDone runs off the test thread, so results pass through a blocking queue; poll
                // waits up to 10 s, and !! fails the test if nothing arrived.
                val done = LinkedBlockingQueue<EnrichResult>()
                val enricher = Enricher(context, { store }, prefs)
                enricher.addListener(object : EnrichListener {
                    override fun onProgress(token: Long, kind: EnrichKind, phase: String, done: Int, total: Int, updated: Int) {}
                    override fun onDone(token: Long, kind: EnrichKind, result: EnrichResult) {
                        done.add(result)
                    }
                })

                // Album rows are computed before the pass starts, so the covers pass has an album
                // to look up.
                BrowseIndexer.instance.recomputeAll(store.database)
                enricher.start(EnrichRequest(EnrichKind.COVERS, null))
                val result = done.poll(10, TimeUnit.SECONDS)!!

                // One album was fetched, its two tracks were updated, and one album was processed
                // in total.
                assertEquals(listOf(1, 2, 1), listOf(result.covers, result.updated, result.total))
                val request = server.takeRequest()
                assertEquals("/svc/cover", request.requestUrl!!.encodedPath)
                assertEquals("Alb", request.requestUrl!!.queryParameter("album"))
                // Lowercase hex, two digits per byte of the digest.
                val hash = MessageDigest.getInstance("SHA-256").digest(png).joinToString("") { "%02x".format(it) }
                assertEquals(hash, store.database.trackDao().findById("a")!!.coverHash)
                assertEquals(hash, store.database.trackDao().findById("b")!!.coverHash)
                assertTrue(File(context.filesDir, "artwork/$hash.png").isFile)
                // The album, computed before the cover came, is queued again and takes a cover track.
                BrowseIndexer.instance.recomputeAll(store.database)
                store.database.query(SimpleSQLiteQuery("SELECT cover_track_id FROM album")).use { c ->
                    assertTrue(c.moveToFirst())
                    assertEquals("a", c.getString(0))
                }
            }
        } finally {
            // The server is shut down even when an assertion fails inside the store block.
            server.shutdown()
        }
    }
}
