package app.sync

import app.library.bridge.TrackJsonMapper
import app.model.TrackRecord
import app.sync2.PlaylistRow
import app.sync2.RemoteTrack
import org.json.JSONObject

/**
 * Reads the server tracks and playlists the web layer stages (remoteSyncStage). Track entries use
 * the field names of the track JSON the library hands out; an entry without an id gives null.
 */
object RemoteChangeParser {
    private val json = TrackJsonMapper.INSTANCE

    fun parseTrack(o: JSONObject, serverId: String): RemoteTrack? {
        val id = json.stringField(o, "id") ?: return null
        // duration_ms wins; otherwise duration is read as seconds.
        val durationMs = positive(o, "duration_ms") ?: json.numberField(o, "duration")?.toDouble()
            ?.takeIf { it > 0.0 }?.let { Math.round(it * 1000.0) }
        val track = TrackRecord(
            id = id,
            origin = "remote",
            title = json.stringField(o, "title"),
            artist = json.stringField(o, "artist"),
            albumArtist = json.stringField(o, "albumArtist"),
            album = json.stringField(o, "album"),
            genre = json.stringField(o, "genre"),
            year = positive(o, "year")?.toInt(),
            trackNo = positive(o, "trackNo")?.toInt(),
            discNo = positive(o, "discNo")?.toInt(),
            durationMs = durationMs,
            addedAt = positive(o, "addedAt"),
            fingerprint = json.stringField(o, "fingerprint"),
            serverId = serverId,
            remoteId = json.stringField(o, "remoteId"),
            remoteAlbumId = json.stringField(o, "remoteAlbumId"),
            remoteArtistId = json.stringField(o, "remoteArtistId"),
            remotePath = json.stringField(o, "remotePath"),
            providerExtra = json.stringField(o, "providerExtra"),
            codec = json.stringField(o, "codec"),
            container = json.stringField(o, "container"),
            sampleRate = positive(o, "sampleRate")?.toInt(),
            bitDepth = positive(o, "bitDepth")?.toInt(),
            bitrate = positive(o, "bitrate")?.toInt(),
            channels = positive(o, "channels")?.toInt(),
            lossless = json.booleanField(o, "lossless"),
            audioMime = json.stringField(o, "audioMime"),
            coverHash = json.stringField(o, "coverHash"),
            coverUrl = json.stringField(o, "cover"),
            compilation = json.booleanField(o, "compilation") == true,
            composer = json.stringField(o, "composer"),
            mediaKind = json.stringField(o, "mediaKind"),
        )
        return RemoteTrack(track, json.numberField(o, "rating")?.toInt())
    }

    /** {id, name, trackIds: [server item id, ...]}; an entry without an id gives null. */
    fun parsePlaylist(o: JSONObject): PlaylistRow? {
        val id = json.stringField(o, "id") ?: return null
        val ids = o.optJSONArray("trackIds")
        val trackIds = if (ids == null) emptyList() else (0 until ids.length()).mapNotNull { ids.opt(it) as? String }
        return PlaylistRow(id, json.stringField(o, "name") ?: "", trackIds)
    }

    /** A whole number of at least 1, else null. */
    private fun positive(o: JSONObject, key: String): Long? =
        json.numberField(o, key)?.toDouble()?.takeIf { it >= 1.0 }?.toLong()
}
