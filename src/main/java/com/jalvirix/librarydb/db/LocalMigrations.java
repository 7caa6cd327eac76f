/*
 * Tracks a one-time local migration through the single meta entry local_migration_done, where a
 * positive value means done and holds the time given when it was recorded. tryLocalMigration
 * writes the entry. Both readers treat a missing, null, zero or negative value as not done.
 */
package com.jalvirix.librarydb.db;

import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.Intrinsics;

public final class LocalMigrations {
    public static final LocalMigrations INSTANCE = new LocalMigrations();

    private LocalMigrations() {
    }

    public final boolean isLocalMigrationDone(LibraryStore store) {
        Intrinsics.checkNotNullParameter(store, "store");
        MetaDao metaDao = store.getDatabase().metaDao();
        Long doneAt = metaDao.getLong("local_migration_done");
        // A missing or null entry reads as 0, which gives false.
        return (doneAt != null ? (long) doneAt : 0L) > 0L;
    }

    public final boolean tryLocalMigration(LibraryStore store, final long nowMs) {
        Intrinsics.checkNotNullParameter(store, "store");
        // The check and the put both run inside the one write callback, against the database of
        // tx. The method returns true when it records the mark and false when a positive mark is
        // already present.
        return (Boolean) store.getMutationHub().write(tx -> {
            Intrinsics.checkNotNullParameter(tx, "tx");
            MetaDao metaDao = tx.getDatabase().metaDao();
            Long doneAt = metaDao.getLong("local_migration_done");
            if ((doneAt != null ? (long) doneAt : 0L) > 0L) {
                return false;
            }
            // Clamps the value to at least 1 so the stored mark always passes the
            // greater-than-zero check; a nowMs of 0 or -5 is stored as 1.
            metaDao.putLong("local_migration_done", RangesKt.coerceAtLeast(nowMs, 1L));
            // markChanged is reached only on the path that wrote the mark.
            tx.markChanged();
            return true;
        });
    }

    public final Long getLocalMigrationTime(LibraryStore store) {
        Intrinsics.checkNotNullParameter(store, "store");
        MetaDao metaDao = store.getDatabase().metaDao();
        Long doneAt = metaDao.getLong("local_migration_done");
        if (doneAt != null && doneAt > 0) {
            return doneAt;
        }
        return null;
    }
}
