package com.jalvirix.librarydb.db;

import androidx.room.i_2;

import org.jetbrains.annotations.NotNull;

import q3.d_2;

public final class ScanJobInsertAdapter extends i_2 {
  ScanJobInsertAdapter() {
  }

  @java.lang.Override
  public void a(@NotNull()
  final d_2 statement, @NotNull()
  final Object entity) {
    // Casting to ScanJobEntity throws for any other type.
    bindInsert(statement, (ScanJobEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String b() {
    // nullif(?, 0): an entity id of 0 is inserted as NULL and any other id as given. A conflict
    // fails this plain INSERT.
    return "INSERT INTO `scan_job` (`id`,`kind`,`state`,`phase`,`started_at`,`updated_at`,`finished_at`,`done`,`total`,`written`,`error`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
  }

  protected void bindInsert(@NotNull()
  final d_2 statement, @NotNull()
  final ScanJobEntity entity) {
      // Placeholders follow the column list. 4, 7 and 11 (phase, finished_at, error) are the
      // nullable ones.
      statement.b(1, (long) entity.getId());
      statement.M(2, (String) entity.getKind());
      statement.M(3, (String) entity.getState());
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
