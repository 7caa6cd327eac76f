package com.jalvirix.librarydb.db;

import androidx.room.i_2;

import q3.d_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ArtistInsertionAdapter extends i_2 {
  ArtistInsertionAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void a(d_2 statement, Object entity) {
    bind(statement, (ArtistEntity) entity);
  }

  @Override
  protected String b() {
    // Plain INSERT with no conflict clause. Parameter order follows this column list.
    return "INSERT INTO `artist` (`artist_key`,`display_name`,`artist_sort`,`letter`,`track_count`,`album_count`) VALUES (?,?,?,?,?,?)";
  }

  // Parameters 1 to 6 follow the INSERT column order; none of them has a null branch.
  protected void bind(d_2 statement, ArtistEntity entity) {
    statement.M(1, entity.getArtistKey());
    statement.M(2, entity.getDisplayName());
    statement.M(3, entity.getArtistSort());
    statement.M(4, entity.getLetter());
    statement.b(5, entity.getTrackCount());
    statement.b(6, entity.getAlbumCount());
  }
}
