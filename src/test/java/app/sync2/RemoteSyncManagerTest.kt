/*
 * Robolectric test of RemoteSyncManager's staged sync of one server's tracks and playlists, run
 * off the main thread on a fresh store from TestStores.withStore. The run extension makes one full
 * pass in the order the manager needs: beginSync hands out a token, tracks and playlists are
 * staged under it, and endSync applies them with a signature and returns the counts. Two passes
 * are made and then an empty one. After each, the test checks what the track, track_user,
 * playlist_item and staging tables hold.
 */
package app.sync2

import app.library.sync.LibraryTrackSync
import app.model.TrackRecord
import app.music.TestStores
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.sync.SyncEmptyStagingException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteSyncManagerTest {

    /**
     * The track id follows remote:<provider>:<server>:<item> while remoteId is the bare item,
     * which is why user keys read r:s1:<item>.
     */
    private fun remote(item: String, title: String, rating: Int? = null) = RemoteTrack(
        TrackRecord(id = "remote:jellyfin:s1:$item", origin = "remote", title = title, artist = "Art", album = "Alb",
            durationMs = 200_000L, remoteId = item),
        rating,
    )

    private fun LibraryStore.rows(sql: String) = TestStores.rows(this, sql)

    /**
     * The same token must reach every step. Each pass ends with endSync, which also empties the
     * staging tables.
     */
    private fun RemoteSyncManager.run(tracks: List<RemoteTrack>, playlists: List<PlaylistRow>): SyncResult {
        val token = beginSync("s1", "jellyfin")
        stageTracks("s1", token, tracks)
        replacePlaylistStaging("s1", token, playlists)
        return endSync("s1", token, "sig")
    }

    @Test
    fun stagedTracksReplaceTheServersTracksAndKeepUserData() {
        TestStores.withStore { store, _ ->
            val sync = RemoteSyncManager(store, LibraryTrackSync(store) { 5_000L }) { 5_000L }
            // Writes a, b and c; only a carries a rating, so exactly one rating is applied.
            val first = sync.run(
                listOf(remote("a", "One", rating = 4), remote("b", "Two"), remote("c", "Three")),
                listOf(PlaylistRow("p1", "Mix", listOf("b", "a"))),
            )
            assertEquals(3, first.written)
            assertEquals(1, first.ratingsApplied)
            assertTrue(first.playlistsChanged)
            // Playlist items keep the staged order, b before a, and refer to user keys rather than
            // track ids.
            assertEquals(listOf("r:s1:b", "r:s1:a"), store.rows("SELECT user_key FROM playlist_item WHERE playlist_id = 'p1' ORDER BY position"))
            // b is made a favourite between passes, so the second pass can show that user data
            // survives a rewrite of its track.
            assertTrue(LibraryTrackSync(store) { 5_000L }.setFavorite("remote:jellyfin:s1:b", true))

            // c is gone from the server and b was renamed there.
            val second = sync.run(listOf(remote("a", "One", rating = 4), remote("b", "Two (live)")), emptyList())

            // c was not staged this time, so it is the one deletion; b's new title replaces the
            // old one.
            assertEquals(1, second.deleted)
            assertEquals(
                listOf("remote:jellyfin:s1:a|One|s1", "remote:jellyfin:s1:b|Two (live)|s1"),
                store.rows("SELECT id, display_title, server_id FROM track ORDER BY id"),
            )
            // a keeps rating 4 and b keeps favorite 1, because track_user rows are kept by user
            // key across the pass.
            assertEquals(listOf("r:s1:a|4|0", "r:s1:b|0|1"),
                store.rows("SELECT user_key, rating, favorite FROM track_user WHERE user_key IN ('r:s1:a', 'r:s1:b') ORDER BY user_key"))
            // All three staging tables are empty once endSync has applied them.
            assertEquals(listOf("0|0|0"), store.rows(
                "SELECT (SELECT COUNT(*) FROM remote_track_staging), (SELECT COUNT(*) FROM remote_track_ready), (SELECT COUNT(*) FROM remote_playlist_staging)"))

            // Nothing staged while the server still has tracks: refused rather than emptying the library.
            val token = sync.beginSync("s1", "jellyfin")
            try {
                // With nothing staged and a null signature, endSync must throw
                // SyncEmptyStagingException; reaching the next line fails the test.
                sync.endSync("s1", token, null)
                throw AssertionError("empty staging applied")
            } catch (expected: SyncEmptyStagingException) {
            }
            // The refused pass leaves both of s1's tracks in place.
            assertEquals(listOf("2"), store.rows("SELECT COUNT(*) FROM track WHERE server_id = 's1'"))
        }
    }
}
