package app.sync2

import com.jalvirix.librarydb.db.PendingOpEntity
import com.jalvirix.librarydb.db.TrackEntity
import com.jalvirix.librarydb.db.Transaction
import org.json.JSONObject

/**
 * Queues the user's edits of server tracks (favorite, rating) as pending operations, which the
 * web layer sends to the server. A newer edit of the same field replaces a queued one.
 */
object TrackFieldWriter {
    /** Queues [field] = [encoded] for [track] as the payload `{field: value}`; tracks that are not on a server queue nothing. */
    fun recordChange(tx: Transaction, track: TrackEntity, field: String, encoded: String, now: Long) {
        val serverId = track.serverId ?: return
        val remoteId = track.remoteId ?: return
        // The encoded value is JSON already (true, 3), so it goes into the object as it is.
        val payload = "{${JSONObject.quote(field)}:$encoded}"
        tx.database.syncDao().enqueue(PendingOpEntity(0L, serverId, field, remoteId, payload, now, 0, now, null, null))
    }

    fun encodeBoolean(value: Boolean): String = value.toString()

    fun encodeInt(value: Int): String = value.toString()
}
