/*
 * Supplies the plain INSERT for genre rows, binding genre_key, display_name and track_count in
 * that order. As the insert half of the genre upsert, it must let a key conflict fail so that the
 * update runs.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;

import androidx.sqlite.SQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GenreInsertionAdapter extends EntityInsertAdapter {
  GenreInsertionAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void bind(SQLiteStatement statement, Object entity) {
    bind(statement, (GenreEntity) entity);
  }

  @Override
  protected String createQuery() {
    return "INSERT INTO `genre` (`genre_key`,`display_name`,`track_count`) VALUES (?,?,?)";
  }

  protected void bind(SQLiteStatement statement, GenreEntity entity) {
    statement.bindText(1, entity.getGenreKey());
    statement.bindText(2, entity.getDisplayName());
    statement.bindLong(3, entity.getTrackCount());
  }
}
