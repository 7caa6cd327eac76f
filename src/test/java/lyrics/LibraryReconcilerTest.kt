package lyrics

import app.library.sync.LibraryTrackSync
import app.model.TrackRecord
import app.music.TestStores
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryReconcilerTest {

    @Test
    fun passFillsFoundLyricsAndSkipsRecordedMissesLater() {
        val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl?.queryParameter("title") == "Known") MockResponse().setBody("""{"lines":["la la"]}""")
                else MockResponse().setResponseCode(404)
        }
        try {
            TestStores.withStore { store, _ ->
                LibraryTrackSync(store) { 5_000L }.upsertSources(listOf(
                    TrackRecord(id = "k", origin = "internal", title = "Known", artist = "Art", addedAt = 1L, audioPath = "/m/k.mp3"),
                    TrackRecord(id = "u", origin = "internal", title = "Unknown", artist = "Art", addedAt = 1L, audioPath = "/m/u.mp3"),
                ))
                val results = LinkedBlockingQueue<ReconcileResult>()
                val worker = LibraryReconciler(store, { true }, { false }, { false }, { 0L }, {},
                    serviceUrl = { server.url("/lyrics").newBuilder().host("127.0.0.1").build().toString() })
                worker.setListener(object : ReconcileListener {
                    override fun onProgress(token: Long, done: Int, total: Int, found: Int) {}
                    override fun onDone(r: ReconcileResult) {
                        results.add(r)
                    }
                })

                worker.start(retryMisses = false)
                val first = results.poll(10, TimeUnit.SECONDS)!!
                assertEquals(listOf(2, 2, 1, 0), listOf(first.total, first.done, first.found, first.errors))
                val known = store.database.trackDao().findById("k")!!
                assertEquals("""{"lines":["la la"]}""", store.database.userDao().getLyrics(known.userKey)!!.json)
                val unknown = store.database.trackDao().findById("u")!!
                assertNotNull(store.database.metaDao().getLong("lyrics_miss:" + unknown.userKey))

                // The miss is not asked again unless misses are retried.
                worker.start(retryMisses = false)
                assertEquals(0, results.poll(10, TimeUnit.SECONDS)!!.total)
                worker.start(retryMisses = true)
                assertEquals(1, results.poll(10, TimeUnit.SECONDS)!!.total)
            }
        } finally {
            server.shutdown()
        }
    }
}
