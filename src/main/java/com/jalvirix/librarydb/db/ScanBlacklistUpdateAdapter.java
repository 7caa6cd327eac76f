/*
 * Maps a ScanBlacklistEntity onto an UPDATE of scan_blacklist that rewrites all five columns of
 * the row matched by key.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityDeleteOrUpdateAdapter;

import org.jetbrains.annotations.NotNull;

import androidx.sqlite.SQLiteStatement;

public final class ScanBlacklistUpdateAdapter extends EntityDeleteOrUpdateAdapter {
  ScanBlacklistUpdateAdapter() {
  }

  @java.lang.Override
  public void bind(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final Object entity) {
    bindUpdate(statement, (ScanBlacklistEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String createQuery() {
    // There are six placeholders: the five column values, then the key again for the WHERE clause.
    return "UPDATE `scan_blacklist` SET `key` = ?,`size` = ?,`mtime` = ?,`reason` = ?,`at` = ? WHERE `key` = ?";
  }

  protected void bindUpdate(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final ScanBlacklistEntity entity) {
      statement.bindText(1, (String) entity.getKey());
    Long size = entity.getSize();
    if (size == null) {
      statement.bindNull(2);
    } else {
      statement.bindLong(2, (long) size);
    }
    Long mtime = entity.getMtime();
    if (mtime == null) {
      statement.bindNull(3);
    } else {
      statement.bindLong(3, (long) mtime);
    }
    String reason = entity.getReason();
    if (reason == null) {
      statement.bindNull(4);
    } else {
      statement.bindText(4, (String) reason);
    }
      statement.bindLong(5, (long) entity.getAt());
      // The key is bound both as the new value and as the match, so the row keeps its key. A key
      // that is not in the table updates no row.
      statement.bindText(6, (String) entity.getKey());
  }
}
