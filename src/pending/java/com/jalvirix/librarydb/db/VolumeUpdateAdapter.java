package com.jalvirix.librarydb.db;

import androidx.room.g_2;

import org.jetbrains.annotations.NotNull;

import q3.d_2;

public final class VolumeUpdateAdapter extends g_2 {
  VolumeUpdateAdapter() {
  }

  @java.lang.Override
  public void a(@NotNull()
  final d_2 statement, @NotNull()
  final Object entity) {
    bindUpdate(statement, (VolumeEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String b() {
    // The row is found by id and id is also written back. Both come from getId(), so this never
    // changes a volume's id.
    return "UPDATE `volume` SET `id` = ?,`label` = ?,`removable` = ?,`state` = ?,`last_seen_at` = ?,`ms_version` = ?,`ms_generation` = ? WHERE `id` = ?";
  }

  protected void bindUpdate(@NotNull()
  final d_2 statement, @NotNull()
  final VolumeEntity entity) {
      statement.M(1, (String) entity.getId());
    String label = entity.getLabel();
    if (label == null) {
      statement.c(2);
    } else {
      statement.M(2, (String) label);
    }
      // removable uses the same 1 or 0 encoding as the insert.
      statement.b(3, (long) (entity.getRemovable() ? 1 : 0));
      statement.M(4, (String) entity.getState());
      statement.b(5, (long) entity.getLastSeenAt());
    String msVersion = entity.getMsVersion();
    if (msVersion == null) {
      statement.c(6);
    } else {
      statement.M(6, (String) msVersion);
    }
    Long msGeneration = entity.getMsGeneration();
    if (msGeneration == null) {
      statement.c(7);
    } else {
      statement.b(7, (long) msGeneration);
    }
      // Placeholder 8 feeds the WHERE clause. Any value other than the stored id updates another
      // row or none.
      statement.M(8, (String) entity.getId());
  }
}
