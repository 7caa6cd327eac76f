/*
 * Room insert adapter for pending_recompute: it supplies an INSERT OR IGNORE statement and binds
 * the kind and key of each entity to its two placeholders.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;

import androidx.sqlite.SQLiteStatement;

import kotlin.jvm.internal.Intrinsics;

public final class PendingRecomputeBinder extends EntityInsertAdapter {
    PendingRecomputeBinder() {
    }

    @Override
    protected String createQuery() {
        // A row that hits a constraint conflict is skipped instead of failing the insert.
        return "INSERT OR IGNORE INTO `pending_recompute` (`kind`,`key`) VALUES (?,?)";
    }

    @Override
    public void bind(SQLiteStatement statement, Object entity) {
        // The entity must be a PendingRecomputeEntity; any other type throws ClassCastException.
        bindPendingRecompute(statement, (PendingRecomputeEntity) entity);
    }

    protected void bindPendingRecompute(SQLiteStatement statement, PendingRecomputeEntity entity) {
        Intrinsics.checkNotNullParameter(statement, "statement");
        Intrinsics.checkNotNullParameter(entity, "entity");
        // Positions 1 and 2 follow the column order, kind then key, in the query.
        statement.bindText(1, entity.getKind());
        statement.bindText(2, entity.getKey());
    }
}
