package com.jalvirix.librarydb.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.JsonWriter
import android.util.Log
import androidx.sqlite.db.SimpleSQLiteQuery
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStreamWriter
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

/** Number of newest local backup files kept. */
private const val MAX_LOCAL_BACKUPS = 3

/** Minimum time between two secondary backups. */
private const val SECONDARY_BACKUP_INTERVAL_MS: Long = 24 * 60 * 60 * 1000L

/** Max attempts of createBackup()'s revision re-check before writing under the lock. */
private const val BACKUP_SNAPSHOT_ATTEMPTS = 3

class LibraryBackup(
    private val db: LibraryDatabase,
    private val writer: TransactionRunner,
    private val dir: File,
) {
    /**
     * One thread, so backups run one at a time and in submission order.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "librarydb-backup")
    }
    private var pendingBackup: ScheduledFuture<*>? = null
    private var backupScheduled: Boolean = false
    /**
     * Written on the executor thread outside the lock and read in scheduleBackup.
     */
    @Volatile private var lastBackupTime: Long = 0L

    class BackupSnapshot(
        val bytes: ByteArray,
        /** The user_data_revision this snapshot captured. */
        val revision: Long,
    )

    fun scheduleBackup(delayMs: Long = 30_000L, now: Long = System.currentTimeMillis()) {
        synchronized(this) {
            if (!hasServerRow()) return
            backupScheduled = true
            // A run is already queued and will see backupScheduled, so repeated requests fold into
            // that one run.
            if (pendingBackup?.isDone == false) return
            // At least 15 minutes between local backups.
            val delay = maxOf(delayMs, lastBackupTime + 900_000L - now).coerceAtLeast(0L)
            // The 15-minute spacing wins over a short delay. With the last backup 5 minutes ago
            // and delayMs 30 000, the delay is max(30 000, 600 000) = 10 minutes. After shutdown
            // the schedule is rejected and nothing stays pending.
            pendingBackup = try {
                executor.schedule(Runnable { runPendingBackup() }, delay, TimeUnit.MILLISECONDS)
            } catch (_: RejectedExecutionException) {
                null
            }
        }
    }

    private fun runPendingBackup() {
        synchronized(this) {
            // A run that finds no request does nothing. This covers a cancelled future that had
            // already started, and the direct call from scheduleSecondaryBackup.
            if (!backupScheduled) return
            backupScheduled = false
            // Cleared before writing so that a scheduleBackup() arriving during the write
            // schedules a new run. The running future is not done yet, so it would otherwise
            // swallow that request.
            pendingBackup = null
        }
        try {
            writeBackupFile()
        } catch (exception: Exception) {
            // Keep the request pending so a later run retries.
            synchronized(this) { backupScheduled = true }
            Log.w("LibraryBackup", "backup failed", exception)
        }
    }

    fun createBackup(full: Boolean = false): BackupSnapshot {
        // Serialize without the write lock when possible and retry if a write landed
        // mid-serialize; otherwise take the snapshot under the write lock.
        val meta = db.metaDao()
        val snapshot = (0 until BACKUP_SNAPSHOT_ATTEMPTS)
            .firstNotNullOfOrNull { _ ->
                val revision = meta.getLong("user_data_revision") ?: 0L
                val bytes = serializeBackup(revision, full)
                // An unchanged revision means no write bumped user_data_revision during
                // serialization, so the bytes match that revision.
                if ((meta.getLong("user_data_revision") ?: 0L) == revision)
                    Pair(bytes, revision) else null
            }
            ?: writer.write { snapshotForRevision(meta, this, full, it) }
        return BackupSnapshot(snapshot.first, snapshot.second)
    }

    /**
     * Writes a local backup file under a new timestamped name and deletes all but the newest
     * [MAX_LOCAL_BACKUPS] backup files.
     */
    fun writeBackupFile(): File {
        val body = createBackup().bytes
        // Set before the file is written, so a failing write still counts toward the 15-minute
        // spacing.
        lastBackupTime = System.currentTimeMillis()
        dir.mkdirs()
        // `user-backup-<13-digit millis>.json.gz`: zero-padded so the names sort in time order.
        // The `.tmp` file does not match the backup name filter. Never overwrite: a second backup
        // in the same millisecond gets the next free name.
        var millis = System.currentTimeMillis()
        while (true) {
            // Zero padding to 13 digits makes name order equal time order for any millis below
            // 10^13.
            val target = File(dir, String.format("user-backup-%013d.json.gz", millis))
            if (!target.exists()) {
                val tmp = File(dir, "${target.name}.tmp")
                // Written to .tmp first and then renamed, so a partial file never matches
                // isBackupFile and is never restored.
                tmp.writeBytes(body)
                if (!tmp.renameTo(target)) {
                    tmp.delete()
                    error("could not write ${target.name}")
                }
                // Listing is newest first. With 5 backups, the 2 oldest are deleted and the 3
                // newest kept.
                listBackupFiles().drop(MAX_LOCAL_BACKUPS).forEach(File::delete)
                return target
            }
            millis++
        }
    }

    /**
     * Once user data changed and a day has passed since the last secondary backup, writes a full
     * backup to [sink] and records its revision and time in the secondary_backup_* meta rows.
     * Returns whether a backup was written; returns false if the sink did not accept it.
     */
    fun writeSecondaryBackup(
        sink: ByteWriter,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        val meta = db.metaDao()
        val userRevision = meta.getLong("user_data_revision") ?: 0L
        val secondaryRevision = meta.getLong("secondary_backup_revision") ?: 0L
        val secondaryAt = meta.getLong("secondary_backup_at") ?: 0L
        // No user data change since the last secondary backup means there is nothing new to write.
        if (userRevision == secondaryRevision) return false
        if (now - secondaryAt < SECONDARY_BACKUP_INTERVAL_MS) return false
        val snapshot = createBackup(full = true)
        // A rejected backup leaves the meta rows unchanged, so a later call tries again.
        if (!sink.write(snapshot.bytes)) return false
        // Recorded only after the sink accepted the backup.
        writer.write { saveSecondaryRevision(meta, snapshot, now, it) }
        return true
    }

    /**
     * Runs on the backup executor: cancels the scheduled local backup and runs a pending one right
     * away, then writes a secondary backup to [sink] if one is given.
     */
    fun scheduleSecondaryBackup(sink: ByteWriter?) {
        try {
            executor.execute {
                if (!hasServerRow()) return@execute // setup not finished; nothing to preserve
                // cancel(false) does not interrupt a started run. The single-threaded executor
                // means this task and backups never overlap.
                synchronized(this) { pendingBackup?.cancel(false) }
                runPendingBackup() // no-op unless a local backup was requested
                if (sink != null) {
                    try {
                        writeSecondaryBackup(sink)
                    } catch (throwable: Throwable) {
                        // Must not crash the process nor busy-retry.
                        Log.w("LibraryBackup", "secondary backup failed", throwable)
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    /**
     * listFiles returns null for a missing directory, which gives an empty list.
     */
    fun listBackupFiles(): List<File> =
        dir.listFiles { file -> isBackupFile(file) }?.sortedWith(BackupFileComparator()) ?: emptyList()

    /** Parses a gzipped backup and applies its tables. */
    fun restoreFromBytes(bytes: ByteArray) {
        val json = GZIPInputStream(bytes.inputStream()).bufferedReader().use { it.readText() }
        val root = JSONObject(json)
        // optInt gives 0 for a missing key, so a backup without a format field is rejected.
        require(root.optInt("format") == 1) { "unknown backup format" }
        val tables = root.getJSONObject("tables")
        writer.write { restoreTables(this, tables, it) }
    }

    /** Applies the newest readable local backup; returns whether one was applied. */
    fun restoreLatestBackup(): Boolean =
        listBackupFiles().any { file ->
            try {
                restoreFromBytes(file.readBytes())
                true
            } catch (exception: Exception) {
                Log.w("LibraryBackup", "skipping unreadable backup ${file.name}", exception)
                false
            }
        }

    private fun serializeBackup(revision: Long, full: Boolean): ByteArray {
        val bytes = ByteArrayOutputStream()
        JsonWriter(OutputStreamWriter(GZIPOutputStream(bytes), Charsets.UTF_8)).use { json ->
            json.beginObject()
            json.name("format").value(1L)
            json.name("schema").value(db.openHelper.readableDatabase.version)
            json.name("created_at").value(System.currentTimeMillis())
            json.name("user_data_revision").value(revision)
            json.name("tables").beginObject()
            backupTables.forEach { (table, extraWhere) ->
                // Unless full, only the newest 1000 play events are written.
                val sql = if (table == "play_event" && !full) {
                    "SELECT * FROM play_event ORDER BY id DESC LIMIT 1000"
                } else {
                    val where = extraWhere?.let { " WHERE $it" }.orEmpty()
                    "SELECT * FROM $table$where"
                }
                json.name(table)
                writeTableRows(sql, json)
            }
            json.endObject()
            json.endObject()
        }
        // Read only after use {} has closed the writer, because closing finishes the gzip trailer.
        // Bytes taken earlier would be a truncated stream.
        return bytes.toByteArray()
    }

    private fun tableColumnNames(table: String): Set<String> =
        db.query(SimpleSQLiteQuery("PRAGMA table_info($table)")).use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            buildSet {
                while (cursor.moveToNext()) add(cursor.getString(nameIndex))
            }
        }

    private fun writeTableRows(sql: String, json: JsonWriter) {
        json.beginArray()
        db.query(SimpleSQLiteQuery(sql)).use { cursor ->
            while (cursor.moveToNext()) {
                json.beginObject()
                for (columnIndex in 0 until cursor.columnCount) {
                    json.name(cursor.getColumnName(columnIndex))
                    when (cursor.getType(columnIndex)) {
                        android.database.Cursor.FIELD_TYPE_NULL -> json.nullValue()
                        android.database.Cursor.FIELD_TYPE_INTEGER -> json.value(cursor.getLong(columnIndex))
                        android.database.Cursor.FIELD_TYPE_FLOAT -> json.value(cursor.getDouble(columnIndex))
                        // Every other column type is written as text.
                        else -> json.value(cursor.getString(columnIndex))
                    }
                }
                json.endObject()
            }
        }
        json.endArray()
    }

    /**
     * Converts a backup row into insert values. Only keys that are columns of the current schema
     * are copied; columns missing from the row take their defaults.
     */
    private fun toContentValues(row: JSONObject, columns: Set<String>): ContentValues {
        val values = ContentValues()
        for (key in row.keys()) {
            // Keys that are not columns of the current schema, such as columns since dropped, are
            // ignored.
            if (key !in columns) continue
            when (val value = row.get(key)) {
                JSONObject.NULL -> values.putNull(key)
                is Int -> values.put(key, value.toLong())
                is Long -> values.put(key, value)
                is Double -> values.put(key, value)
                is Boolean -> values.put(key, if (value) 1L else 0L)
                else -> values.put(key, value.toString())
            }
        }
        return values
    }

    /** Whether a server has been set up; false if the query fails. */
    private fun hasServerRow(): Boolean = try {
        db.query(SimpleSQLiteQuery("SELECT EXISTS(SELECT 1 FROM server)")).use { cursor ->
            cursor.moveToFirst() && cursor.getInt(0) == 1
        }
    } catch (_: Exception) {
        // No server table or no row both count as "not set up", so no backup is scheduled.
        false
    }

    private class BackupFileComparator : Comparator<File> {
        override fun compare(first: File, second: File): Int =
            // 13-digit time-ordered names: the NEWEST backup must be the FIRST list entry
            second.name.compareTo(first.name)
    }

    companion object {
        /** Listing, pruning and restore accept only this exact name shape. */
        private fun isBackupFile(file: File): Boolean =
            file.name.startsWith("user-backup-") && file.name.endsWith(".json.gz")

        private fun snapshotForRevision(
            meta: MetaDao,
            backup: LibraryBackup,
            full: Boolean,
            tx: Transaction,
        ): Pair<ByteArray, Long> {
            // Read inside the write lock, so no write can change the revision before serialization
            // ends.
            val revision = meta.getLong("user_data_revision") ?: 0L
            return Pair(backup.serializeBackup(revision, full), revision)
        }

        private fun restoreTables(backup: LibraryBackup, tables: JSONObject, tx: Transaction) {
            val db = backup.db.openHelper.writableDatabase
            // Current items of each restored playlist are removed first, so the backup's item list
            // replaces them. CONFLICT_REPLACE alone would keep items that are not in the backup.
            tables.optJSONArray("playlist")?.let { playlists ->
                for (index in 0 until playlists.length()) {
                    db.execSQL(
                        "DELETE FROM playlist_item WHERE playlist_id = ?",
                        arrayOf<Any>(playlists.getJSONObject(index).getString("id")),
                    )
                }
            }
            // Tables are inserted in backupTables order, so playlist rows precede their
            // playlist_item rows.
            for ((table, _) in backupTables) {
                val rows = tables.optJSONArray(table) ?: continue
                val columns = backup.tableColumnNames(table)
                for (index in 0 until rows.length()) {
                    val row = rows.getJSONObject(index)
                    // A row whose key already exists is replaced. Rows absent from the backup are
                    // left in place.
                    db.insert(table, SQLiteDatabase.CONFLICT_REPLACE, backup.toContentValues(row, columns))
                }
            }
            tx.markChanged("restore")
        }

        private fun saveSecondaryRevision(
            meta: MetaDao,
            snapshot: BackupSnapshot,
            at: Long,
            tx: Transaction,
        ) {
            meta.putLong("secondary_backup_revision", snapshot.revision)
            meta.putLong("secondary_backup_at", at)
        }

        /** Tables in the backup, each with an optional WHERE condition; null = whole table. */
        private val backupTables = listOf(
            "server" to null,
            "external_library" to null,
            "track_user" to null,
            "lyrics" to "user_edited = 1",
            "play_event" to null,
            "playlist" to "kind <> 'remote'",
            "playlist_item" to "playlist_id IN (SELECT id FROM playlist WHERE kind <> 'remote')",
            "imported_playlist_file" to null,
            "pending_op" to null,
            "meta" to "`key` = 'local_migration_done'",
            "audiobook" to null,
            "audiobook_chapter" to null,
            "audiobook_bookmark" to null,
        )
    }
}
