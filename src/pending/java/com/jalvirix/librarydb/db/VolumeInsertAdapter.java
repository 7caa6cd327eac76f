package com.jalvirix.librarydb.db;

import androidx.room.i_2;

import org.jetbrains.annotations.NotNull;

import q3.d_2;

/**
 * Plain INSERT, so a volume that conflicts on a unique column makes the statement fail rather than
 * overwrite.
 */
public final class VolumeInsertAdapter extends i_2 {
  VolumeInsertAdapter() {
  }

  @java.lang.Override
  public void a(@NotNull()
  final d_2 statement, @NotNull()
  final Object entity) {
    bindInsert(statement, (VolumeEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String b() {
    return "INSERT INTO `volume` (`id`,`label`,`removable`,`state`,`last_seen_at`,`ms_version`,`ms_generation`) VALUES (?,?,?,?,?,?,?)";
  }

  protected void bindInsert(@NotNull()
  final d_2 statement, @NotNull()
  final VolumeEntity entity) {
      // Placeholder order must match the column list: id, label, removable, state, last_seen_at,
      // ms_version, ms_generation.
      statement.M(1, (String) entity.getId());
    String label = entity.getLabel();
    if (label == null) {
      statement.c(2);
    } else {
      statement.M(2, (String) label);
    }
      // removable is stored as 1 or 0.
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
  }
}
