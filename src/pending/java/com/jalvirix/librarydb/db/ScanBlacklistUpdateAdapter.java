package com.jalvirix.librarydb.db;

import androidx.room.g_2;

import org.jetbrains.annotations.NotNull;

import q3.d_2;

public final class ScanBlacklistUpdateAdapter extends g_2 {
  ScanBlacklistUpdateAdapter() {
  }

  @java.lang.Override
  public void a(@NotNull()
  final d_2 statement, @NotNull()
  final Object entity) {
    bindUpdate(statement, (ScanBlacklistEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String b() {
    // key is both matched and written. Both bind getKey(), so the key itself never changes here.
    return "UPDATE `scan_blacklist` SET `key` = ?,`size` = ?,`mtime` = ?,`reason` = ?,`at` = ? WHERE `key` = ?";
  }

  protected void bindUpdate(@NotNull()
  final d_2 statement, @NotNull()
  final ScanBlacklistEntity entity) {
      statement.M(1, (String) entity.getKey());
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
      // Placeholder 6 is the WHERE key and must equal the stored key for any row to update.
      statement.M(6, (String) entity.getKey());
  }
}
