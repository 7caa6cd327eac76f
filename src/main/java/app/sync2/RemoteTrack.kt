package app.sync2

import app.model.TrackRecord

/** One server track handed to [RemoteSyncManager.stageTracks], with the server's rating (0..5) if it has one. */
data class RemoteTrack(val track: TrackRecord, val rating: Int?)

/** One server playlist handed to [RemoteSyncManager.replacePlaylistStaging]: its server item ids in order. */
data class PlaylistRow(val id: String, val name: String, val trackIds: List<String>)

/** What [RemoteSyncManager.endSync] applied to the library. */
data class SyncResult(
    val written: Int,
    val deleted: Int,
    val ratingsApplied: Int,
    val playlistsChanged: Boolean,
    val revision: Long,
    val prepareReady: Int = 0,
)
