package app.auth

import com.jalvirix.applemusic.rest.AppleMusicError
import com.jalvirix.serversync.LibrarySnapshot
import com.jalvirix.serversync.PlaylistData
import com.jalvirix.serversync.ProgressEvent
import com.jalvirix.serversync.SyncSink
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.sync2.SyncResult as SyncCommit

// Library sync for the Apple Music backend: pulls the library into a SyncSink.
object LibrarySync {
    data class SyncResult(
        val unchanged: Boolean,
        val fingerprint: String?,
        val staged: Int,
        val playable: Int,
        val playlists: Int,
        val commit: SyncCommit? = null,
    ) {
        override fun toString(): String =
            "Result(unchanged=$unchanged, fingerprint=$fingerprint, staged=$staged, playable=$playable, " +
                "playlists=$playlists, commit=$commit)"
    }

    /**
     * Fingerprint built from the song and playlist counts; null without a song count.
     */
    fun buildFingerprint(songCount: Int?, playlistCount: Int?): String? {
        if (songCount == null) return null
        // A missing playlist count still yields a fingerprint, with "?" in place of the number.
        return "v3|songs:$songCount|playlists:${playlistCount ?: "?"}"
    }

    /**
     * Whether a connect should re-sync:
     * - Never synced
     * - Last sync six hours old or more
     */
    fun isStale(lastSyncedAtMs: Long, nowMs: Long): Boolean =
        lastSyncedAtMs == 0L || nowMs - lastSyncedAtMs >= 21_600_000L

    suspend fun syncLibrary(
        api: SyncApi,
        serverId: String,
        openSink: suspend () -> SyncSink,
        allowCached: Boolean = false,
        previous: LibrarySnapshot? = null,
        onProgress: (ProgressEvent) -> Unit = {},
        allowUnplayable: Boolean = false,
        // Clock, defaults to System.currentTimeMillis().
        now: () -> Long = { System.currentTimeMillis() },
        // Connection guard checked before the commit.
        isConnected: () -> Boolean = { true },
        connectionError: () -> Throwable = { IllegalStateException("disconnected") },
        // When false, tracks found only through playlists are marked hidden.
        showHidden: Boolean = true,
    ): SyncResult {
        require(serverId.isNotEmpty()) { "serverId is required" }
        // Both counts run in parallel, and each is wrapped in runCatching so that one failing call
        // neither cancels the other nor aborts the sync.
        val (songsCount, playlistsCount) = coroutineScope {
            val s = async { runCatching { api.count("songs") } }
            val p = async { runCatching { api.count("playlists") } }
            s.await() to p.await()
        }
        // Only an access-denied error stops the sync. Any other count failure just leaves the
        // fingerprint null, which then rules out the cached path.
        val denied = listOf(songsCount, playlistsCount)
            .firstNotNullOfOrNull { (it.exceptionOrNull() as? AppleMusicError)?.takeIf { error -> error.isAccessDenied() } }
        if (denied != null) throw denied
        // For example, 1200 songs and 40 playlists give "v3|songs:1200|playlists:40".
        val fingerprint = if (songsCount.isSuccess && playlistsCount.isSuccess) {
            buildFingerprint(songsCount.getOrNull(), playlistsCount.getOrNull())
        } else {
            null
        }

        // Fast path: skip when the fingerprint is unchanged and the last sync
        // is less than 24 hours old.
        val withinWindow = now() - (previous?.lastSyncAtMs ?: 0L) < 86_400_000L
        // An empty previous library never counts as cached. Without a previous section, lastSyncAtMs
        // falls back to 0, so the 24-hour window fails for any real clock.
        if (allowCached && fingerprint != null && withinWindow &&
            (previous?.total ?: 0) > 0 && previous?.fingerprint == fingerprint
        ) {
            return SyncResult(true, fingerprint, 0, 0, 0)
        }

        // This is held outside the try so the catch can report the failure to the sink. If
        // openSink itself throws, nothing is reported.
        var sink: SyncSink? = null
        try {
            val openedSink = openSink().also { sink = it }

            val index = AppleMusicMapper.SongIndex()
            var staged = 0
            var playable = 0
            api.syncTracks { pageRaw, pageIndex, totalPages ->
                val songs = pageRaw.map { AppleMusicMapper.INSTANCE.toSong(it, serverId, allowUnplayable, false) }
                    .filter { it.optString("remoteId").isNotEmpty() }
                for (song in songs) {
                    index.add(song)
                    if (song.optBoolean("playable")) playable += 1
                }
                staged += songs.size
                openedSink.writeSongs(songs)
                // An unknown page total is reported as 0.
                onProgress(ProgressEvent("tracks", pageIndex, totalPages ?: 0))
            }

            // Fetch each playlist's tracks; tracks not yet in the index are
            // mapped and written as songs too.
            val rawPlaylists = api.fetchPlaylists()
            val playlists = ArrayList<PlaylistData>()
            var completed = 0
            for (rawPlaylist in rawPlaylists) {
                val playlistId = JsonValues.string(rawPlaylist.opt("id"))
                val tracks = api.fetchPlaylistTracks(playlistId)
                val greySongs = ArrayList<JSONObject>()
                for (raw in tracks) {
                    // Only tracks the index cannot resolve are mapped here. Adding them to the
                    // index stops a later playlist from staging the same track twice.
                    if (index.resolveLocalId(raw).isEmpty()) {
                        val song = AppleMusicMapper.INSTANCE.toSong(raw, serverId, allowUnplayable, true)
                        if (song.optString("remoteId").isNotEmpty()) {
                            if (!showHidden) song.put("mediaKind", "hidden")
                            index.add(song)
                            if (song.optBoolean("playable")) playable += 1
                            greySongs.add(song)
                        }
                    }
                }
                if (greySongs.isNotEmpty()) {
                    staged += greySongs.size
                    openedSink.writeSongs(greySongs)
                }
                // This must run after the new songs are in the index so that the playlist's tracks
                // resolve.
                playlists.add(AppleMusicMapper.INSTANCE.buildPlaylist(rawPlaylist, tracks, serverId, index))
                completed += 1
                onProgress(ProgressEvent("playlists", completed, rawPlaylists.size))
            }
            if (playlists.isNotEmpty()) openedSink.writePlaylists(playlists)

            // Commit only while still connected.
            if (!isConnected()) throw connectionError()

            val commit = openedSink.commit(fingerprint)
            return SyncResult(
                unchanged = false,
                fingerprint = fingerprint,
                staged = staged,
                playable = playable,
                playlists = playlists.size,
                commit = commit
            )
        } catch (failure: Throwable) {
            val active = sink
            // NonCancellable lets the report finish even when the failure is a cancellation. The
            // failure is then rethrown unchanged.
            if (active != null) withContext(NonCancellable) { active.report(failure) }
            throw failure
        }
    }
}
