/*
 * Maps a VolumeEntity onto a plain INSERT into volume, binding seven placeholders in createQuery's
 * column order.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;

import org.jetbrains.annotations.NotNull;

import androidx.sqlite.SQLiteStatement;

public final class VolumeInsertAdapter extends EntityInsertAdapter {
  VolumeInsertAdapter() {
  }

  @java.lang.Override
  public void bind(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final Object entity) {
    bindInsert(statement, (VolumeEntity) entity);
  }

  @NotNull()
  @java.lang.Override
  protected String createQuery() {
    // This is a plain INSERT, so an existing id follows the table's conflict rule rather than
    // being replaced.
    return "INSERT INTO `volume` (`id`,`label`,`removable`,`state`,`last_seen_at`,`ms_version`,`ms_generation`) VALUES (?,?,?,?,?,?,?)";
  }

  protected void bindInsert(@NotNull()
  final SQLiteStatement statement, @NotNull()
  final VolumeEntity entity) {
      statement.bindText(1, (String) entity.getId());
    String label = entity.getLabel();
    if (label == null) {
      statement.bindNull(2);
    } else {
      statement.bindText(2, (String) label);
    }
      // The boolean removable is stored as an integer: true binds 1 and false binds 0.
      statement.bindLong(3, (long) (entity.getRemovable() ? 1 : 0));
      statement.bindText(4, (String) entity.getState());
      statement.bindLong(5, (long) entity.getLastSeenAt());
    // label, ms_version and ms_generation are nullable and go in as SQL NULL when missing, while
    // id, state and last_seen_at are always bound.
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
  }
}
