package playlists

import android.net.Uri
import app.library.sync.LibraryTrackSync
import app.model.TrackRecord
import app.music.TestStores
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class M3uImporterTest {

    private fun track(id: String, path: String) = TrackRecord(
        id = id, origin = "internal", title = id, artist = "Art", album = "Alb", addedAt = 1_000L, audioPath = path,
    )

    @Test
    fun entriesResolveToLibraryTracksInFileOrder() {
        TestStores.withStore { store, dir ->
            LibraryTrackSync(store) { 5_000L }.upsertSources(listOf(
                track("one", "/storage/emulated/0/Music/Alb1/01.mp3"),
                track("two", "/storage/emulated/0/Music/Alb2/01.mp3"),
            ))
            // Two tracks share the file name: the folders before it tell them apart.
            val file = File(dir, "mix.m3u8").apply {
                writeText("#EXTM3U\n#EXTINF:1,x\n..\\Alb2\\01.mp3\n\n/storage/emulated/0/Music/Alb1/01.mp3\nnowhere.mp3\n")
            }
            val result = M3uImporter(RuntimeEnvironment.getApplication(), store) { 7_000L }
                .importFile(Uri.fromFile(file).toString(), null)

            assertEquals("mix", result.getString("name"))
            assertEquals(2, result.getInt("added"))
            assertEquals(1, result.getInt("missing"))
            val rows = store.database.openHelper.readableDatabase.query(
                "SELECT t.id FROM playlist_item p JOIN track t ON t.user_key = p.user_key WHERE p.playlist_id = ? ORDER BY p.position",
                arrayOf<Any>(result.getString("id")!!),
            ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            assertEquals(listOf("two", "one"), rows)
        }
    }
}
