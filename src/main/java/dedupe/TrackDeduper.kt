package dedupe

import androidx.sqlite.db.SimpleSQLiteQuery
import com.jalvirix.librarydb.db.LibraryDatabase
import com.jalvirix.librarydb.db.TrackEntity

/**
 * Drops rows that repeat a track by content: the content hash covers everything a source says
 * about a track except its id, so two ids with one hash are the same file delivered twice.
 */
object TrackDeduper {
    private const val CHUNK = 900

    /**
     * Keeps the first row of each content hash in [rows], and drops rows whose hash a stored track
     * of another id already has. Returns [rows] itself when nothing is dropped.
     */
    fun dedupe(rows: List<TrackEntity>, db: LibraryDatabase): List<TrackEntity> {
        val hashes = rows.mapNotNull { it.contentHash }.distinct()
        if (hashes.isEmpty()) return rows
        val storedIdsByHash = HashMap<String, MutableSet<String>>()
        for (chunk in hashes.chunked(CHUNK)) {
            val sql = "SELECT content_hash, id FROM track WHERE content_hash IN (" + chunk.joinToString(",") { "?" } + ")"
            db.query(SimpleSQLiteQuery(sql, chunk.toTypedArray())).use { c ->
                while (c.moveToNext()) storedIdsByHash.getOrPut(c.getString(0)) { HashSet() }.add(c.getString(1))
            }
        }
        val seen = HashSet<String>()
        val kept = rows.filter { row ->
            val hash = row.contentHash ?: return@filter true
            val storedElsewhere = storedIdsByHash[hash].orEmpty().any { it != row.id }
            !storedElsewhere && seen.add(hash)
        }
        return if (kept.size == rows.size) rows else kept
    }
}
