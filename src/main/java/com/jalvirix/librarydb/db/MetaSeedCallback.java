/*
 * LibraryDatabase's open registers this callback, and Room calls onOpen whenever the database is
 * opened, so both steps repeat on every open.
 */
package com.jalvirix.librarydb.db;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;

/**
 * Sets the connection's busy timeout and seeds the revision rows of the meta table.
 */
public final class MetaSeedCallback extends RoomDatabase.Callback {
    MetaSeedCallback() {
    }

    @Override
    public void onOpen(SupportSQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        db.query("PRAGMA busy_timeout = 10000").close();

        // OR IGNORE skips keys already stored, given a unique key column, so reopening never
        // resets a revision to 0 and only missing keys are added.
        db.execSQL("INSERT OR IGNORE INTO meta(`key`, value) VALUES ('library_revision', 0), ('content_revision', 0)," +
                " ('sort_key_version', 0), ('user_data_revision', 0),"
                + " ('secondary_backup_revision', 0), ('secondary_backup_at', 0)");
    }
}
