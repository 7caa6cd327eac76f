package com.jalvirix.librarydb.db;

import androidx.room.i_2;

import q3.d_2;

/**
 * Room insert adapter for offline_track that binds only the id.
 */
public final class OfflineTrackInserter extends i_2 {
    OfflineTrackInserter() {
    }

    @Override // androidx.room.i_2
    public void a(d_2 statement, Object entity) {
        bind(statement, (OfflineTrackEntity) entity);
    }

    @Override // androidx.room.i_2
    protected String b() {
        // OR IGNORE skips a row that would break a uniqueness constraint instead of raising an
        // error.
        return "INSERT OR IGNORE INTO `offline_track` (`id`) VALUES (?)";
    }

    protected void bind(d_2 statement, OfflineTrackEntity entity) {
        statement.M(1, entity.getId());
    }
}
