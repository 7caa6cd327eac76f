package com.jalvirix.applemusic

import app.auth.AppleMusicMapper
import app.sync.RemoteChangeParser
import app.sync2.PlaylistRow
import app.sync2.SyncResult
import com.jalvirix.serversync.PlaylistData
import com.jalvirix.serversync.SyncSession
import com.jalvirix.serversync.SyncSink
import java.time.Instant
import org.json.JSONObject

/**
 * The [SyncSink] an Apple Music library pull writes to: one server-sync [session]. The mapper's
 * songs are staged as library tracks; their Apple Music fields that have no track column (catalog
 * id, playability, playlist-only, artwork template, ...) go to the track's provider extra JSON,
 * where playback and the playlist-songs setting read them. Playlists are staged by the songs'
 * Apple Music ids.
 */
internal class AppleMusicSink(private val session: SyncSession) : SyncSink {
    override suspend fun writeSongs(songs: List<JSONObject>) {
        session.stageTracks(
            songs.mapNotNull { song ->
                RemoteChangeParser.parseTrack(song, session.serverId)?.let {
                    // The mapper gives createdAt as an ISO date and names the album albumId.
                    val addedAt = runCatching { Instant.parse(song.optString("createdAt")).toEpochMilli() }.getOrNull()
                    val albumId = song.optString("albumId").ifEmpty { null }
                    it.copy(track = it.track.copy(providerExtra = extraOf(song), addedAt = addedAt, remoteAlbumId = albumId))
                }
            },
        )
    }

    override suspend fun writePlaylists(playlists: List<PlaylistData>) {
        // The mapper's song ids are buildRemoteId(serverId, appleId); the staging wants the apple id.
        val prefix = AppleMusicMapper.INSTANCE.buildRemoteId(session.serverId, "")
        session.stagePlaylists(playlists.map { p -> PlaylistRow(p.id, p.name, p.songIds.map { it.removePrefix(prefix) }) })
    }

    override suspend fun commit(fingerprint: String?): SyncResult = session.commit(fingerprint)

    override suspend fun report(failure: Throwable) = session.abort(failure)

    private fun extraOf(song: JSONObject): String {
        val extra = JSONObject()
        for (key in EXTRA_KEYS) if (song.has(key)) extra.put(key, song.get(key))
        return extra.toString()
    }

    private companion object {
        val EXTRA_KEYS = listOf(
            "catalogId", "isrc", "playParamsKind", "artworkPath", "playable", "unplayableReason", "explicit", "playlistOnly",
        )
    }
}
