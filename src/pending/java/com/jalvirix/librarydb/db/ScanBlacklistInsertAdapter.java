package com.jalvirix.librarydb.db;

import androidx.room.i_2;

import org.jetbrains.annotations.NotNull;

import q3.d_2;

/**
 * Plain INSERT into scan_blacklist, so a conflict on a unique column makes the statement fail.
 */
public final class ScanBlacklistInsertAdapter extends i_2 {
  ScanBlacklistInsertAdapter() {
  }

  @java.lang.Override
  public void a(@NotNull()
  final d_2 statement, @NotNull()
  final Object entity) {
    // Casting to ScanBlacklistEntity throws for any other type.
    bindInsert(statement, (ScanBlacklistEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String b() {
    return "INSERT INTO `scan_blacklist` (`key`,`size`,`mtime`,`reason`,`at`) VALUES (?,?,?,?,?)";
  }

  protected void bindInsert(@NotNull()
  final d_2 statement, @NotNull()
  final ScanBlacklistEntity entity) {
      statement.M(1, (String) entity.getKey());
    // Only key and at are always present; size, mtime and reason may be null.
    Long size = entity.getSize();
    if (size == null) {
      statement.c(2);
    } else {
      statement.b(2, (long) size);
    }
    Long mtime = entity.getMtime();
    if (mtime == null) {
      statement.c(3);
    } else {
      statement.b(3, (long) mtime);
    }
    String reason = entity.getReason();
    if (reason == null) {
      statement.c(4);
    } else {
      statement.M(4, (String) reason);
    }
      statement.b(5, (long) entity.getAt());
  }
}
