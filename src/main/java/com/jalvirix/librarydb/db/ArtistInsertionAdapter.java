/*
 * Supplies the plain INSERT for artist rows and binds an ArtistEntity's six fields in column
 * order; it is the insert half of the artist upsert built in LibraryDaoImpl.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;

import androidx.sqlite.SQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ArtistInsertionAdapter extends EntityInsertAdapter {
  ArtistInsertionAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void bind(SQLiteStatement statement, Object entity) {
    bind(statement, (ArtistEntity) entity);
  }

  @Override
  protected String createQuery() {
    // Without OR REPLACE, a key conflict raises the error that sends the upsert on to
    // ArtistUpdateAdapter.
    return "INSERT INTO `artist` (`artist_key`,`display_name`,`artist_sort`,`letter`,`track_count`,`album_count`) VALUES (?,?,?,?,?,?)";
  }

  protected void bind(SQLiteStatement statement, ArtistEntity entity) {
    statement.bindText(1, entity.getArtistKey());
    statement.bindText(2, entity.getDisplayName());
    statement.bindText(3, entity.getArtistSort());
    statement.bindText(4, entity.getLetter());
    statement.bindLong(5, entity.getTrackCount());
    statement.bindLong(6, entity.getAlbumCount());
  }
}
