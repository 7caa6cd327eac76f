/*
 * Supplies the UPDATE for genre rows. The three columns are rewritten, and the fourth placeholder,
 * bound to the same genre_key, picks the row to change. The upsert reaches this statement only
 * after an insert conflict, and a key with no stored row updates nothing.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityDeleteOrUpdateAdapter;

import androidx.sqlite.SQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GenreUpdateAdapter extends EntityDeleteOrUpdateAdapter {
  GenreUpdateAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void bind(SQLiteStatement statement, Object entity) {
    bind(statement, (GenreEntity) entity);
  }

  @Override
  protected String createQuery() {
    return "UPDATE `genre` SET `genre_key` = ?,`display_name` = ?,`track_count` = ? WHERE `genre_key` = ?";
  }

  protected void bind(SQLiteStatement statement, GenreEntity entity) {
    statement.bindText(1, entity.getGenreKey());
    statement.bindText(2, entity.getDisplayName());
    statement.bindLong(3, entity.getTrackCount());
    statement.bindText(4, entity.getGenreKey());
  }
}
