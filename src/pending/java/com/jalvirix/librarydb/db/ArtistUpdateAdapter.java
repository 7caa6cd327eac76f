package com.jalvirix.librarydb.db;

import androidx.room.g_2;

import q3.d_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ArtistUpdateAdapter extends g_2 {
  ArtistUpdateAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void a(d_2 statement, Object entity) {
    bind(statement, (ArtistEntity) entity);
  }

  @Override
  protected String b() {
    // SET writes artist_key with the same value the WHERE matches, so an update cannot change an
    // artist's key.
    return "UPDATE `artist` SET `artist_key` = ?,`display_name` = ?,`artist_sort` = ?,`letter` = ?,`track_count` = ?,`album_count` = ? WHERE `artist_key` = ?";
  }

  protected void bind(d_2 statement, ArtistEntity entity) {
    statement.M(1, entity.getArtistKey());
    statement.M(2, entity.getDisplayName());
    statement.M(3, entity.getArtistSort());
    statement.M(4, entity.getLetter());
    statement.b(5, entity.getTrackCount());
    statement.b(6, entity.getAlbumCount());
    // Parameter 7 is the WHERE key and must stay last.
    statement.M(7, entity.getArtistKey());
  }
}
