package com.jalvirix.librarydb.db

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import java.io.File

/** Connection settings for the library file, and the corruption hand-off to the next open. */
object DatabaseTuning {
    /**
     * The framework helper, with the busy timeout set while each connection is configured, so it
     * already holds during migrations (MetaSeedCallback sets it again on open).
     */
    fun openHelperFactory(): SupportSQLiteOpenHelper.Factory {
        val framework = FrameworkSQLiteOpenHelperFactory()
        return SupportSQLiteOpenHelper.Factory { configuration ->
            val callback = configuration.callback
            framework.create(
                SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                    .name(configuration.name)
                    .noBackupDirectory(configuration.useNoBackupDirectory)
                    .allowDataLossOnRecovery(configuration.allowDataLossOnRecovery)
                    .callback(object : SupportSQLiteOpenHelper.Callback(callback.version) {
                        override fun onConfigure(db: SupportSQLiteDatabase) {
                            db.query("PRAGMA busy_timeout = ${LibraryDatabase.BUSY_TIMEOUT_MS}").close()
                            callback.onConfigure(db)
                        }

                        override fun onCreate(db: SupportSQLiteDatabase) = callback.onCreate(db)

                        override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
                            callback.onUpgrade(db, oldVersion, newVersion)

                        override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
                            callback.onDowngrade(db, oldVersion, newVersion)

                        override fun onOpen(db: SupportSQLiteDatabase) = callback.onOpen(db)

                        override fun onCorruption(db: SupportSQLiteDatabase) = callback.onCorruption(db)
                    })
                    .build()
            )
        }
    }

    /**
     * Called when a running store meets corruption. The open file cannot be moved while in use, so
     * the file's open record is marked unfinished: the next open then runs the integrity check,
     * which moves a damaged file aside and restores the latest backup.
     */
    fun quarantine(db: File) {
        val info = Integrity.readInfo(db)
        Integrity.writeInfo(db, Integrity.Info(true, info?.stamp ?: 0L, info?.versionCode ?: -1L))
    }
}
