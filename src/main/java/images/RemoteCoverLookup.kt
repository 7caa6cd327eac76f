package images

import android.content.Context
import com.jalvirix.librarydb.db.TrackEntity
import remote.RemoteArtResolver

/**
 * Where the cover of a remote track, or of a cover reference, is fetched from. It asks
 * [RemoteArtResolver], which knows the cover URL each remote track was synced with.
 */
class RemoteCoverLookup private constructor(private val resolver: RemoteArtResolver) {

    /** A cover to fetch: its URL and the Referer to send with it (null: none). */
    class CoverRef(val url: String, val referer: String?)

    /** The synced cover of a remote track, or null when it has none. */
    fun coverFor(track: TrackEntity): CoverRef? = resolver.artworkUrlFor(track)?.let { CoverRef(it, null) }

    /** The cover a reference ("<source>-audiobook:...") stands for, or null when none resolves. */
    fun coverForRef(ref: String): CoverRef? = resolver.resolve(ref)?.let { CoverRef(it.urlSupplier().invoke(), null) }

    companion object {
        fun sourceFor(context: Context): RemoteCoverLookup? = RemoteCoverLookup(RemoteArtResolver.getInstance(context))
    }
}
