package com.jalvirix.librarydb.db;

import androidx.room.i_2;

import q3.d_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ArtistAlbumInsertionAdapter extends i_2 {
  ArtistAlbumInsertionAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void a(d_2 statement, Object entity) {
    bind(statement, (ArtistAlbumEntity) entity);
  }

  @Override
  protected String b() {
    // With OR REPLACE, a unique-key conflict replaces the old link row, so writing the same link
    // twice leaves one row.
    return "INSERT OR REPLACE INTO `artist_album` (`artist_key`,`album_canon`) VALUES (?,?)";
  }

  protected void bind(d_2 statement, ArtistAlbumEntity entity) {
    statement.M(1, entity.getArtistKey());
    statement.M(2, entity.getAlbumCanon());
  }
}
