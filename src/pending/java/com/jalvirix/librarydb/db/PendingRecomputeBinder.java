package com.jalvirix.librarydb.db;

import androidx.room.i_2;

import q3.d_2;

import v8.l_2;

public final class PendingRecomputeBinder extends i_2 {
    PendingRecomputeBinder() {
    }

    @Override
    protected String b() {
        // OR IGNORE drops any row that would violate a constraint, so queuing an existing entry
        // again does not fail the batch.
        return "INSERT OR IGNORE INTO `pending_recompute` (`kind`,`key`) VALUES (?,?)";
    }

    @Override
    public void a(d_2 statement, Object entity) {
        bindPendingRecompute(statement, (PendingRecomputeEntity) entity);
    }

    protected void bindPendingRecompute(d_2 statement, PendingRecomputeEntity entity) {
        l_2.g(statement, "statement");
        l_2.g(entity, "entity");
        statement.M(1, entity.getKind());
        statement.M(2, entity.getKey());
    }
}
