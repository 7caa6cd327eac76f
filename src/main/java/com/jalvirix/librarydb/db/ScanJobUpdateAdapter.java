/*
 * Maps a ScanJobEntity onto an UPDATE of scan_job that rewrites all eleven columns of the row
 * whose id matches.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityDeleteOrUpdateAdapter;

import org.jetbrains.annotations.NotNull;

import androidx.sqlite.SQLiteStatement;

public final class ScanJobUpdateAdapter extends EntityDeleteOrUpdateAdapter {
  ScanJobUpdateAdapter() {
  }

  @java.lang.Override
  public void bind(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final Object entity) {
    bindUpdate(statement, (ScanJobEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String createQuery() {
    // Unlike the insert adapters there is no nullif here, so an entity id of 0 is bound as 0 and
    // matches only a row stored with id 0.
    return "UPDATE `scan_job` SET `id` = ?,`kind` = ?,`state` = ?,`phase` = ?,`started_at` = ?,`updated_at` = ?,`finished_at` = ?,`done` = ?,`total` = ?,`written` = ?,`error` = ? WHERE `id` = ?";
  }

  protected void bindUpdate(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final ScanJobEntity entity) {
      statement.bindLong(1, (long) entity.getId());
      statement.bindText(2, (String) entity.getKind());
      statement.bindText(3, (String) entity.getState());
    // phase, finished_at and error become NULL when missing, which clears any value the row held.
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
      // Placeholder 12 repeats the id for WHERE, so the id in SET writes the same value and the
      // job keeps its id. An id with no row updates nothing.
      statement.bindLong(12, (long) entity.getId());
  }
}
