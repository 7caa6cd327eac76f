/*
 * Maps a VolumeEntity onto an UPDATE of volume that rewrites all seven columns of the row matched
 * by id.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityDeleteOrUpdateAdapter;

import org.jetbrains.annotations.NotNull;

import androidx.sqlite.SQLiteStatement;

public final class VolumeUpdateAdapter extends EntityDeleteOrUpdateAdapter {
  VolumeUpdateAdapter() {
  }

  @java.lang.Override
  public void bind(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final Object entity) {
    bindUpdate(statement, (VolumeEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String createQuery() {
    return "UPDATE `volume` SET `id` = ?,`label` = ?,`removable` = ?,`state` = ?,`last_seen_at` = ?,`ms_version` = ?,`ms_generation` = ? WHERE `id` = ?";
  }

  protected void bindUpdate(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final VolumeEntity entity) {
      statement.bindText(1, (String) entity.getId());
    String label = entity.getLabel();
    if (label == null) {
      statement.bindNull(2);
    } else {
      statement.bindText(2, (String) label);
    }
      // removable goes in as 1 for true and 0 for false, the same encoding that
      // VolumeInsertAdapter uses.
      statement.bindLong(3, (long) (entity.getRemovable() ? 1 : 0));
      statement.bindText(4, (String) entity.getState());
      statement.bindLong(5, (long) entity.getLastSeenAt());
    // A null msVersion or msGeneration clears that column to NULL rather than leaving the stored
    // value.
    String msVersion = entity.getMsVersion();
    if (msVersion == null) {
      statement.bindNull(6);
    } else {
      statement.bindText(6, (String) msVersion);
    }
    Long msGeneration = entity.getMsGeneration();
    if (msGeneration == null) {
      statement.bindNull(7);
    } else {
      statement.bindLong(7, (long) msGeneration);
    }
      // Placeholder 8 repeats the id for WHERE, so the row keeps its id, and an unknown id updates
      // no row.
      statement.bindText(8, (String) entity.getId());
  }
}
