package remote

import com.jalvirix.librarydb.db.TrackEntity

/** The remote music servers as playback and downloads reach them. */
interface RemoteSource {
    /** The URL the remote track streams from; null, or an exception, while its server is not ready. */
    fun streamUrlFor(track: TrackEntity): String?
}
