/*
 * Maps a ScanBlacklistEntity onto a plain INSERT into scan_blacklist. bind casts the entity and
 * fills the five placeholders, numbered from 1, in the column order of createQuery.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;

import org.jetbrains.annotations.NotNull;

import androidx.sqlite.SQLiteStatement;

public final class ScanBlacklistInsertAdapter extends EntityInsertAdapter {
  ScanBlacklistInsertAdapter() {
  }

  @java.lang.Override
  public void bind(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final Object entity) {
    bindInsert(statement, (ScanBlacklistEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String createQuery() {
    // With no OR clause, inserting a key that already exists follows the table's conflict rule,
    // which in SQLite aborts the statement by default.
    return "INSERT INTO `scan_blacklist` (`key`,`size`,`mtime`,`reason`,`at`) VALUES (?,?,?,?,?)";
  }

  protected void bindInsert(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final ScanBlacklistEntity entity) {
      statement.bindText(1, (String) entity.getKey());
    Long size = entity.getSize();
    // size, mtime and reason may be null and are then bound as SQL NULL, while key and at are
    // always bound.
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
  }
}
