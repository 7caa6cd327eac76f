package app.library.bridge

import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteFullException

import java.io.IOException

/**
 * Maps a failure to a reason code: `DISK_FULL` when the device ran out of storage,
 * `DB_CORRUPT` when the database file is corrupt, and `DB_ERROR` for anything else.
 */
object DbErrorClassifier {
    // Walks at most ten levels of the cause chain.
    fun classify(e: Throwable): String {
        var cur: Throwable? = e
        var depth = 0
        // A longer chain, or one that loops, stops after ten causes and yields DB_ERROR.
        while (cur != null && depth < 10) {
            when (cur) {
                is SQLiteFullException -> return "DISK_FULL"
                is SQLiteDatabaseCorruptException -> return "DB_CORRUPT"
            }
            // Running out of space reported as an IOException is recognized only by "ENOSPC" in
            // its message. A null message does not match.
            if (cur is IOException && cur.message?.contains("ENOSPC") == true) return "DISK_FULL"
            cur = cur.cause
            depth++
        }
        return "DB_ERROR"
    }
}
