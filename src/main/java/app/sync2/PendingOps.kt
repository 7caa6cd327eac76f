package app.sync2

import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.db.PendingOpEntity

/**
 * The pending outbound operations queue (pending_op) as the bridge sees it: list a page, and settle
 * one op as sent, dropped or failed. Writes go through the store's mutation hub; they record no
 * library change.
 */
internal class PendingOps(private val store: LibraryStore) {

    /** Ops after [afterId], in id order, at most [limit]. */
    fun list(afterId: Long, limit: Int): List<PendingOpEntity> =
        store.database.syncDao().pendingPage(afterId, limit)

    /** Counts one more attempt and keeps [error] as the op's last error. */
    fun markFailed(id: Long, error: String?) {
        store.mutationHub.write { tx ->
            tx.database.syncDao().markFailed(listOf(id))
            tx.database.openHelper.writableDatabase.execSQL(
                "UPDATE pending_op SET last_error = ? WHERE id = ?", arrayOf<Any?>(error, id))
        }
    }

    /** The op was delivered: it leaves the queue. */
    fun markSent(id: Long) {
        store.mutationHub.write { tx -> tx.database.syncDao().markDone(listOf(id)) }
    }

    /** The op is given up: it leaves the queue without being delivered. */
    fun drop(id: Long) {
        store.mutationHub.write { tx -> tx.database.syncDao().deleteById(id) }
    }
}
