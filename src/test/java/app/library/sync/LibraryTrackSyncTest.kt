/*
 * Exercises LibraryTrackSync and PlaylistService over a fresh LibraryStore and reads results back
 * as raw SQL rows. Tracks go in through upsertSources, which reports written and skipped counts.
 * Favorite, rating and position live in track_user under each track's user_key, so they survive a
 * re-import. The tests also check album, artist and genre counts, playlist order, and merged
 * user-data imports.
 */
package app.library.sync

import app.model.TrackRecord
import app.music.TestStores
import com.jalvirix.librarydb.db.LibraryStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTrackSyncTest {

    /**
     * Duration grows with the track number, and documentId is built from the id, so a copy with a
     * new id but the same documentId points at the same file.
     */
    private fun track(id: String, title: String, artist: String, album: String, genre: String, no: Int) = TrackRecord(
        id = id, origin = "internal", title = title, artist = artist, album = album, genre = genre,
        trackNo = no, durationMs = 200_000L + no, addedAt = 1_000L, documentId = "primary:Music/$id.mp3",
    )

    /** Each test body runs over a fresh store, off the main thread. */
    private fun withStore(body: (LibraryStore, LibraryTrackSync) -> Unit) =
        TestStores.withStore { store, _ -> body(store, LibraryTrackSync(store) { 5_000L }) }

    /**
     * Each row comes back as its columns joined by "|", as the expected strings show.
     */
    private fun LibraryStore.rows(sql: String) = TestStores.rows(this, sql)

    @Test
    fun reimportOfChangedTracksKeepsUserDataAndDropsDuplicates() = withStore { store, sync ->
        val a = track("a", "Song A", "Art", "Alb", "Rock", 1)
        val b = track("b", "Song B", "Art", "Alb", "Rock", 2)
        assertEquals(2, sync.upsertSources(listOf(a, b)).written)
        assertTrue(sync.setFavorite("a", true))
        assertTrue(sync.setRating("a", 4))
        assertTrue(sync.setPosition("a", 42_000L))

        // a changed; b unchanged; "b2" is b's file again under another id.
        val result = sync.upsertSources(listOf(a.copy(title = "Song A (live)", durationMs = 201_000L), b, b.copy(id = "b2")))

        // Only a is written. b is unchanged and skipped, and b2 shares b's documentId, so no third
        // track row appears.
        assertEquals(1, result.written)
        assertEquals(1, result.skipped)
        assertEquals(listOf("a|Song A (live)", "b|Song B"), store.rows("SELECT id, display_title FROM track ORDER BY id"))
        // The favorite, rating 4 and position 42000 set before the change still belong to a.
        assertEquals(
            listOf("1|4|42000"),
            store.rows("SELECT u.favorite, u.rating, u.position FROM track_user u JOIN track t ON t.user_key = u.user_key WHERE t.id = 'a'"),
        )
    }

    @Test
    fun albumArtistAndGenreRowsFollowTheTracks() = withStore { store, sync ->
        sync.upsertSources(listOf(
            track("a", "Song A", "Art", "Alb", "Rock", 1),
            track("b", "Song B", "Art", "Alb", "Rock", 2),
            track("c", "Song C", "Band", "Other", "Jazz", 1),
        ))
        assertEquals(listOf("Alb|Art|2", "Other|Band|1"), store.rows("SELECT title, display_artist, track_count FROM album ORDER BY title"))
        assertEquals(listOf("Jazz|1", "Rock|2"), store.rows("SELECT display_name, track_count FROM genre ORDER BY display_name"))

        // c moves onto the first album: the second album, artist and genre go away.
        sync.upsertSources(listOf(track("c", "Song C", "Art", "Alb", "Rock", 3)))

        // After c moves, Other, Band and Jazz have no tracks and are gone, and each remaining row
        // counts 3.
        assertEquals(listOf("Alb|Art|3"), store.rows("SELECT title, display_artist, track_count FROM album"))
        assertEquals(listOf("Art|3"), store.rows("SELECT display_name, track_count FROM artist"))
        assertEquals(listOf("Rock|3"), store.rows("SELECT display_name, track_count FROM genre"))
    }

    @Test
    fun playlistKeepsOrderThroughAddMoveAndRemove() = withStore { store, sync ->
        sync.upsertSources(listOf("a", "b", "c").mapIndexed { i, id -> track(id, "Song $id", "Art", "Alb", "Rock", i + 1) })
        val playlists = PlaylistService(store, sync) { 7_000L }
        val playlist = playlists.create("Mix")
        val keyOf = store.rows("SELECT id, user_key FROM track").associate { it.substringBefore('|') to it.substringAfter('|') }
        // Maps the playlist's stored user keys back to track ids through keyOf.
        fun order() = store.database.playlistDao().itemUserKeys(playlist.id).map { key -> keyOf.entries.first { it.value == key }.key }

        assertEquals(3, playlists.addTracks(playlist.id, listOf("a", "b", "c")))
        // -1 marks a playlist id that does not exist.
        assertEquals(-1, playlists.addTracks("missing", listOf("a")))
        // An index of -5 still succeeds and puts c at the front.
        assertTrue(playlists.moveTrack(playlist.id, "c", -5))
        assertEquals(listOf("c", "a", "b"), order())
        assertTrue(playlists.removeTrack(playlist.id, "a"))
        assertEquals(listOf("c", "b"), order())
    }

    @Test
    fun userDataImportMergesItemsAndOnlyGrowsPlayCounts() = withStore { store, sync ->
        sync.upsertSources(listOf(track("a", "Song A", "Art", "Alb", "Rock", 1)))
        sync.importUserData(listOf(UserDataImport("a", null, null, 10, 500L, null)))

        val result = sync.importUserData(listOf(
            UserDataImport("a", 3, null, 2, null, 1_000L),
            UserDataImport("a", 5, true, 4, null, null),
            UserDataImport("remote:plex:srv:item9", 2, null, null, null, null),
            UserDataImport("gone", 1, null, null, null, null),
        ))

        // For a, the rating becomes the later 5 and favorite is set. The play count stays 10
        // because 2 and 4 are below it, and position takes 1000. The remote id is written under
        // its "r:" key with origin server:plex. "gone" matches no track and is the one skipped.
        assertEquals(2, result.written)
        assertEquals(1, result.skipped)
        assertEquals(
            listOf("r:srv:item9|2|0|0|0|server:plex", "t:f:primary:music/a.mp3|5|1|10|1000|file"),
            store.rows("SELECT user_key, rating, favorite, play_count, position, origin_kind FROM track_user ORDER BY user_key"),
        )
    }
}
