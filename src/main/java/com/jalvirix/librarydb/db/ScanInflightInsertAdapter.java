/*
 * Maps a ScanInflightEntity onto an insert into scan_inflight, binding six placeholders in
 * createQuery's column order.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;

import org.jetbrains.annotations.NotNull;

import androidx.sqlite.SQLiteStatement;

public final class ScanInflightInsertAdapter extends EntityInsertAdapter {
  ScanInflightInsertAdapter() {
  }

  @java.lang.Override
  public void bind(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final Object entity) {
    bindInsert(statement, (ScanInflightEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String createQuery() {
    // With OR REPLACE, a row that clashes on a unique or primary key is deleted and the new one is
    // inserted, so inserting the same entity again writes over the row instead of failing.
    return "INSERT OR REPLACE INTO `scan_inflight` (`key`,`uri`,`batch_size`,`started_at`,`size`,`mtime`) VALUES (?,?,?,?,?,?)";
  }

  protected void bindInsert(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final ScanInflightEntity entity) {
      statement.bindText(1, (String) entity.getKey());
      statement.bindText(2, (String) entity.getUri());
      statement.bindLong(3, (long) entity.getBatchSize());
      statement.bindLong(4, (long) entity.getStartedAt());
    // Only size and mtime are nullable, and they go in as SQL NULL when absent.
    Long size = entity.getSize();
    if (size == null) {
      statement.bindNull(5);
    } else {
      statement.bindLong(5, (long) size);
    }
    Long mtime = entity.getMtime();
    if (mtime == null) {
      statement.bindNull(6);
    } else {
      statement.bindLong(6, (long) mtime);
    }
  }
}
