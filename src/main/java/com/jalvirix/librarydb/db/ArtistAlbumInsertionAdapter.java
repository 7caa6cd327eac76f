/*
 * Binds one artist-to-album link, artist_key and then album_canon, into an INSERT OR REPLACE on
 * artist_album, so a link that clashes with an existing unique key replaces the stored row instead
 * of failing.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;

import androidx.sqlite.SQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ArtistAlbumInsertionAdapter extends EntityInsertAdapter {
  ArtistAlbumInsertionAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void bind(SQLiteStatement statement, Object entity) {
    bind(statement, (ArtistAlbumEntity) entity);
  }

  @Override
  protected String createQuery() {
    return "INSERT OR REPLACE INTO `artist_album` (`artist_key`,`album_canon`) VALUES (?,?)";
  }

  protected void bind(SQLiteStatement statement, ArtistAlbumEntity entity) {
    statement.bindText(1, entity.getArtistKey());
    statement.bindText(2, entity.getAlbumCanon());
  }
}
