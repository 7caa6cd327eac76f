package com.jalvirix.librarydb.db

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteException
import java.io.File
import java.io.IOException

/** Integrity check of the library file, its open record, and moving a damaged file aside. */
object Integrity {
    enum class Check { HEALTHY, CORRUPT, IO_ERROR }

    /**
     * The open record kept beside the database: [opening] is true from the start of an open until
     * it finishes; [stamp] is the time of the last checked open and [versionCode] the app version code
     * that open ran under.
     */
    data class Info(val opening: Boolean, val stamp: Long, val versionCode: Long)

    /** Decides whether an open runs the integrity check first. */
    class Policy(private val intervalMs: Long = 7L * 24 * 60 * 60 * 1000) {
        fun shouldCheck(exists: Boolean, info: Info?, versionCode: Long, now: Long): Boolean = when {
            // A new file has nothing to check.
            !exists -> false
            // No record, an open that never finished, or an app update since the last check.
            info == null || info.opening || info.versionCode != versionCode -> true
            else -> now - info.stamp >= intervalMs
        }
    }

    /**
     * Runs SQLite's integrity check over the file, read-only. The error handler does nothing: the
     * framework's default one would delete a corrupt file instead of letting the store set it aside.
     */
    @JvmStatic
    fun check(db: File): Check = try {
        SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY) { }.use { database ->
            database.rawQuery("PRAGMA integrity_check", null).use { cursor ->
                if (cursor.moveToFirst() && cursor.getString(0) == "ok") Check.HEALTHY else Check.CORRUPT
            }
        }
    } catch (e: SQLiteDatabaseCorruptException) {
        Check.CORRUPT
    } catch (e: SQLiteException) {
        Check.IO_ERROR
    }

    private fun infoFile(db: File) = File(db.path + ".info")

    /** The record written by [writeInfo], or null when there is none or it cannot be read. */
    @JvmStatic
    fun readInfo(db: File): Info? = try {
        val parts = infoFile(db).readText().trim().split(' ')
        Info(parts[0] == "1", parts[1].toLong(), parts[2].toLong())
    } catch (e: Exception) {
        null
    }

    /** Written to a temporary file and renamed, so a torn write never leaves half a record. */
    @JvmStatic
    fun writeInfo(db: File, info: Info) {
        val target = infoFile(db)
        val tmp = File(target.path + ".tmp")
        tmp.writeText("${if (info.opening) 1 else 0} ${info.stamp} ${info.versionCode}")
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw IOException("could not write ${target.name}")
        }
    }

    /**
     * Renames the database and its -wal/-shm/-journal companions to `<name>.corrupt-<now>...`, so
     * the next open starts a new file. Returns the set-aside database file.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun moveAside(db: File, now: Long): File {
        val aside = File(db.path + ".corrupt-" + now)
        if (!db.renameTo(aside)) throw IOException("could not rename ${db.name}")
        for (suffix in listOf("-wal", "-shm", "-journal")) {
            val companion = File(db.path + suffix)
            if (companion.exists() && !companion.renameTo(File(aside.path + suffix))) {
                throw IOException("could not rename ${companion.name}")
            }
        }
        return aside
    }
}
