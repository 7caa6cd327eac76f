/*
 * Maps a ScanJobEntity onto a plain INSERT into scan_job. Its columns and binding order match
 * ScanJobAbortInsertAdapter, and only the conflict handling differs.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;

import org.jetbrains.annotations.NotNull;

import androidx.sqlite.SQLiteStatement;

public final class ScanJobInsertAdapter extends EntityInsertAdapter {
  ScanJobInsertAdapter() {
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
    // With no OR clause, a conflict uses the table's own rule, and SQLite's default is to abort.
    // nullif(?, 0) still sends an id of 0 as NULL.
    return "INSERT INTO `scan_job` (`id`,`kind`,`state`,`phase`,`started_at`,`updated_at`,`finished_at`,`done`,`total`,`written`,`error`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
  }

  protected void bindInsert(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final ScanJobEntity entity) {
      // Any nonzero id is inserted as given; only 0 is replaced by NULL in the SQL.
      statement.bindLong(1, (long) entity.getId());
      statement.bindText(2, (String) entity.getKind());
      statement.bindText(3, (String) entity.getState());
    // Placeholders 4, 7 and 11 take NULL when phase, finishedAt or error is missing.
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
