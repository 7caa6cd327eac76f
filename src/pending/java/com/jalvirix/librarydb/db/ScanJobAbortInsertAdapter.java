package com.jalvirix.librarydb.db;

import androidx.room.i_2;

import org.jetbrains.annotations.NotNull;

import q3.d_2;

/**
 * Same columns and binding as ScanJobInsertAdapter, but a constraint conflict aborts the statement
 * instead of being resolved.
 */
public final class ScanJobAbortInsertAdapter extends i_2 {
  ScanJobAbortInsertAdapter() {
  }

  @java.lang.Override
  public void a(@NotNull()
  final d_2 statement, @NotNull()
  final Object entity) {
    bindInsert(statement, (ScanJobEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String b() {
    // nullif(?, 0) turns an id of 0 into NULL; any other id is inserted as given.
    return "INSERT OR ABORT INTO `scan_job` (`id`,`kind`,`state`,`phase`,`started_at`,`updated_at`,`finished_at`,`done`,`total`,`written`,`error`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
  }

  protected void bindInsert(@NotNull()
  final d_2 statement, @NotNull()
  final ScanJobEntity entity) {
      statement.b(1, (long) entity.getId());
      statement.M(2, (String) entity.getKind());
      statement.M(3, (String) entity.getState());
    // phase, finished_at and error are the only columns with a null branch.
    String phase = entity.getPhase();
    if (phase == null) {
      statement.c(4);
    } else {
      statement.M(4, (String) phase);
    }
      statement.b(5, (long) entity.getStartedAt());
      statement.b(6, (long) entity.getUpdatedAt());
    Long finishedAt = entity.getFinishedAt();
    if (finishedAt == null) {
      statement.c(7);
    } else {
      statement.b(7, (long) finishedAt);
    }
      statement.b(8, (long) entity.getDone());
      statement.b(9, (long) entity.getTotal());
      statement.b(10, (long) entity.getWritten());
    String error = entity.getError();
    if (error == null) {
      statement.c(11);
    } else {
      statement.M(11, (String) error);
    }
  }
}
