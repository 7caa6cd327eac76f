/*
 * Maps a ScanJobEntity onto an INSERT OR ABORT into scan_job, binding eleven placeholders in
 * createQuery's column order.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;

import org.jetbrains.annotations.NotNull;

import androidx.sqlite.SQLiteStatement;

public final class ScanJobAbortInsertAdapter extends EntityInsertAdapter {
  ScanJobAbortInsertAdapter() {
  }

  @java.lang.Override
  public void bind(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final Object entity) {
    bindInsert(statement, (ScanJobEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String createQuery() {
    // nullif(?, 0) turns an id of 0 into NULL, so such a row is inserted without an explicit id
    // and the database supplies one if id is the rowid key. OR ABORT overrides any conflict clause
    // in the table definition: a conflict aborts this statement and undoes its changes.
    return "INSERT OR ABORT INTO `scan_job` (`id`,`kind`,`state`,`phase`,`started_at`,`updated_at`,`finished_at`,`done`,`total`,`written`,`error`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
  }

  protected void bindInsert(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final ScanJobEntity entity) {
      statement.bindLong(1, (long) entity.getId());
      statement.bindText(2, (String) entity.getKind());
      statement.bindText(3, (String) entity.getState());
    // phase, finished_at and error are nullable, while the other eight values are always bound.
    String phase = entity.getPhase();
    if (phase == null) {
      statement.bindNull(4);
    } else {
      statement.bindText(4, (String) phase);
    }
      statement.bindLong(5, (long) entity.getStartedAt());
      statement.bindLong(6, (long) entity.getUpdatedAt());
    Long finishedAt = entity.getFinishedAt();
    if (finishedAt == null) {
      statement.bindNull(7);
    } else {
      statement.bindLong(7, (long) finishedAt);
    }
      statement.bindLong(8, (long) entity.getDone());
      statement.bindLong(9, (long) entity.getTotal());
      statement.bindLong(10, (long) entity.getWritten());
    String error = entity.getError();
    if (error == null) {
      statement.bindNull(11);
    } else {
      statement.bindText(11, (String) error);
    }
  }
}
