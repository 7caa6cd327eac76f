package remote

import android.content.Context
import art.ArtworkRef
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.db.TrackEntity
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Finds the artwork of remote library items from what the library database holds: the servers
 * it knows and the cover URL each remote track was synced with.
 */
class RemoteArtResolver private constructor(private val context: Context) {

    /** Ids of the servers the library knows; remote tracks of other servers are out of scope. */
    fun scopeId(): List<String> =
        LibraryStore.getOrOpen(context).database.sourceDao().servers().map { it.id }

    /** The track's synced http(s) cover URL, or null when it has none. */
    fun artworkUrlFor(track: TrackEntity): String? =
        track.coverUrl?.trim()?.takeIf { HTTP.containsMatchIn(it) }

    /** The GET request for the track's cover, or null when it has no cover URL. */
    fun artworkRequestFor(track: TrackEntity): Request? =
        artworkUrlFor(track)?.let { Request.Builder().url(it).header("Accept", "image/*").build() }

    /** The cache key of the track's cover: its remote id, or its library id when it has none. */
    fun sourceKeyFor(track: TrackEntity): String = "track:" + (track.remoteId ?: track.id)

    /**
     * An audiobook cover reference ("<source>-audiobook:..."). Such references are written by the
     * remote layer, which is not in this build, so none resolves here and the caller gets no
     * artwork.
     */
    fun resolve(coverUrl: String): ArtworkRef? = null

    companion object {
        private val HTTP = Regex("^https?://", RegexOption.IGNORE_CASE)

        @Volatile
        private var instance: RemoteArtResolver? = null

        /** The HTTP client artwork is fetched with. */
        val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
        }

        /** Builds the shared client up front, so the first artwork request does not pay for it. */
        fun ensureInitialized() {
            client
        }

        fun getInstance(context: Context): RemoteArtResolver =
            instance ?: synchronized(this) {
                instance ?: RemoteArtResolver(context.applicationContext).also { instance = it }
            }
    }
}
