package com.jalvirix.librarydb.db;

import androidx.room.i_2;

import q3.d_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GenreInsertionAdapter extends i_2 {
  GenreInsertionAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void a(d_2 statement, Object entity) {
    bind(statement, (GenreEntity) entity);
  }

  @Override
  protected String b() {
    // Plain INSERT with no conflict clause; bind numbers follow this column order.
    return "INSERT INTO `genre` (`genre_key`,`display_name`,`track_count`) VALUES (?,?,?)";
  }

  protected void bind(d_2 statement, GenreEntity entity) {
    statement.M(1, entity.getGenreKey());
    statement.M(2, entity.getDisplayName());
    statement.b(3, entity.getTrackCount());
  }
}
