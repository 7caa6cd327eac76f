/*
 * Room insert adapter for the offline_track table that binds only the entity id. INSERT OR IGNORE
 * leaves an existing row with that id unchanged instead of failing.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;

import androidx.sqlite.SQLiteStatement;

public final class OfflineTrackInserter extends EntityInsertAdapter {
    OfflineTrackInserter() {
    }

    @Override // androidx.room.i_2
    public void bind(SQLiteStatement statement, Object entity) {
        bind(statement, (OfflineTrackEntity) entity);
    }

    @Override // androidx.room.i_2
    protected String createQuery() {
        return "INSERT OR IGNORE INTO `offline_track` (`id`) VALUES (?)";
    }

    protected void bind(SQLiteStatement statement, OfflineTrackEntity entity) {
        statement.bindText(1, entity.getId());
    }
}
