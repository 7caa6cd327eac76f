package com.jalvirix.librarydb.db;

import androidx.room.g_2;

import org.jetbrains.annotations.NotNull;

import q3.d_2;

public final class ScanJobUpdateAdapter extends g_2 {
  ScanJobUpdateAdapter() {
  }

  @java.lang.Override
  public void a(@NotNull()
  final d_2 statement, @NotNull()
  final Object entity) {
    bindUpdate(statement, (ScanJobEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String b() {
    // Twelve placeholders: eleven SET values plus id in WHERE. There is no nullif here, so an id
    // of 0 is matched literally.
    return "UPDATE `scan_job` SET `id` = ?,`kind` = ?,`state` = ?,`phase` = ?,`started_at` = ?,`updated_at` = ?,`finished_at` = ?,`done` = ?,`total` = ?,`written` = ?,`error` = ? WHERE `id` = ?";
  }

  protected void bindUpdate(@NotNull()
  final d_2 statement, @NotNull()
  final ScanJobEntity entity) {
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
      // Positions 1 and 12 both come from getId(), so this update never changes a job's id.
      statement.b(12, (long) entity.getId());
  }
}
