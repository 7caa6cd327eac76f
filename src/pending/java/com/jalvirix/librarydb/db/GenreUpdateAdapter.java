package com.jalvirix.librarydb.db;

import androidx.room.g_2;

import q3.d_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GenreUpdateAdapter extends g_2 {
  GenreUpdateAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void a(d_2 statement, Object entity) {
    bind(statement, (GenreEntity) entity);
  }

  @Override
  protected String b() {
    // SET writes genre_key with the same value the WHERE matches, so an update keeps the row's
    // key.
    return "UPDATE `genre` SET `genre_key` = ?,`display_name` = ?,`track_count` = ? WHERE `genre_key` = ?";
  }

  protected void bind(d_2 statement, GenreEntity entity) {
    statement.M(1, entity.getGenreKey());
    statement.M(2, entity.getDisplayName());
    statement.b(3, entity.getTrackCount());
    // Parameter 4 is the WHERE key; it repeats getGenreKey.
    statement.M(4, entity.getGenreKey());
  }
}
