package com.jalvirix.librarydb.db;

import androidx.room.i_2;

import org.jetbrains.annotations.NotNull;

import q3.d_2;

/**
 * Writes one scan_inflight row per call. A row that conflicts on a unique column is replaced
 * rather than rejected.
 */
public final class ScanInflightInsertAdapter extends i_2 {
  ScanInflightInsertAdapter() {
  }

  @java.lang.Override
  public void a(@NotNull()
  final d_2 statement, @NotNull()
  final Object entity) {
    // An entity of any other type fails here with ClassCastException.
    bindInsert(statement, (ScanInflightEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String b() {
    return "INSERT OR REPLACE INTO `scan_inflight` (`key`,`uri`,`batch_size`,`started_at`,`size`,`mtime`) VALUES (?,?,?,?,?,?)";
  }

  protected void bindInsert(@NotNull()
  final d_2 statement, @NotNull()
  final ScanInflightEntity entity) {
      // Placeholders 1 to 6 follow the column list order; size and mtime are the only nullable
      // ones.
      statement.M(1, (String) entity.getKey());
      statement.M(2, (String) entity.getUri());
      statement.b(3, (long) entity.getBatchSize());
      statement.b(4, (long) entity.getStartedAt());
    Long size = entity.getSize();
    if (size == null) {
      statement.c(5);
    } else {
      statement.b(5, (long) size);
    }
    Long mtime = entity.getMtime();
    if (mtime == null) {
      statement.c(6);
    } else {
      statement.b(6, (long) mtime);
    }
  }
}
