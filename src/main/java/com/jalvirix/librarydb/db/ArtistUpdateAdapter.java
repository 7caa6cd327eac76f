/*
 * Supplies the UPDATE for artist rows, rewriting all six columns of the row whose artist_key
 * equals the entity's; it is the update half of the artist upsert.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityDeleteOrUpdateAdapter;

import androidx.sqlite.SQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ArtistUpdateAdapter extends EntityDeleteOrUpdateAdapter {
  ArtistUpdateAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void bind(SQLiteStatement statement, Object entity) {
    bind(statement, (ArtistEntity) entity);
  }

  @Override
  protected String createQuery() {
    return "UPDATE `artist` SET `artist_key` = ?,`display_name` = ?,`artist_sort` = ?,`letter` = ?,`track_count` = ?,`album_count` = ? WHERE `artist_key` = ?";
  }

  protected void bind(SQLiteStatement statement, ArtistEntity entity) {
    statement.bindText(1, entity.getArtistKey());
    statement.bindText(2, entity.getDisplayName());
    statement.bindText(3, entity.getArtistSort());
    statement.bindText(4, entity.getLetter());
    statement.bindLong(5, entity.getTrackCount());
    statement.bindLong(6, entity.getAlbumCount());
    // Position 7 is the WHERE match. It binds the same key as position 1, so the row keeps its key
    // while every other column is overwritten.
    statement.bindText(7, entity.getArtistKey());
  }
}
