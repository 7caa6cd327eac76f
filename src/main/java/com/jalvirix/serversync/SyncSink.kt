package com.jalvirix.serversync

import app.sync2.SyncResult
import org.json.JSONObject

/**
 * Where a library pull writes, for providers that map the server's answers to the library's track
 * JSON: songs and playlists are staged as they come, then committed under the server's change
 * signature, or the failure is reported and nothing staged is kept.
 */
interface SyncSink {
    suspend fun writeSongs(songs: List<JSONObject>)

    suspend fun writePlaylists(playlists: List<PlaylistData>)

    suspend fun commit(fingerprint: String?): SyncResult

    suspend fun report(failure: Throwable)
}
