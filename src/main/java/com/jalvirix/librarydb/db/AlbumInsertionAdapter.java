/*
 * Supplies the plain INSERT for album rows and binds an AlbumEntity's sixteen fields to its
 * placeholders in column order. LibraryDaoImpl pairs it with AlbumUpdateAdapter inside an
 * EntityUpsertAdapter, so an insert that hits a unique-key conflict falls back to that update.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;

import androidx.sqlite.SQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AlbumInsertionAdapter extends EntityInsertAdapter {
  AlbumInsertionAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void bind(SQLiteStatement statement, Object entity) {
    bind(statement, (AlbumEntity) entity);
  }

  @Override
  protected String createQuery() {
    // There is no OR REPLACE here. A conflicting row must raise the constraint error, because that
    // error is what makes the upsert wrapper run the update statement instead.
    return "INSERT INTO `album` (`album_key`,`title`,`title_key`,`display_artist`,`multiple_artists`,`year`,`track_count`,`duration_ms`,`cover_track_id`,`artist_sort`,`title_sort`,`title_letter`,`first_added_at`,`genre`,`genre_sort`,`last_added_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  protected void bind(SQLiteStatement statement, AlbumEntity entity) {
    statement.bindText(1, entity.getAlbumKey());
    statement.bindText(2, entity.getTitle());
    statement.bindText(3, entity.getTitleKey());
    statement.bindText(4, entity.getDisplayArtist());
    // SQLite has no boolean type, so multiple_artists is stored as 1 for true and 0 for false. The
    // DAO readers turn any nonzero value back into true.
    final int _tmp = entity.getMultipleArtists() ? 1 : 0;
    statement.bindLong(5, _tmp);
    // Each nullable field gets an explicit bindNull, because unboxing a null Integer or Long for
    // bindLong would throw. Positions must follow the column list in createQuery one for one.
    if (entity.getYear() == null) {
      statement.bindNull(6);
    } else {
      statement.bindLong(6, entity.getYear());
    }
    statement.bindLong(7, entity.getTrackCount());
    statement.bindLong(8, entity.getDurationMs());
    if (entity.getCoverTrackId() == null) {
      statement.bindNull(9);
    } else {
      statement.bindText(9, entity.getCoverTrackId());
    }
    statement.bindText(10, entity.getArtistSort());
    statement.bindText(11, entity.getTitleSort());
    statement.bindText(12, entity.getTitleLetter());
    if (entity.getFirstAddedAt() == null) {
      statement.bindNull(13);
    } else {
      statement.bindLong(13, entity.getFirstAddedAt());
    }
    if (entity.getGenre() == null) {
      statement.bindNull(14);
    } else {
      statement.bindText(14, entity.getGenre());
    }
    if (entity.getGenreSort() == null) {
      statement.bindNull(15);
    } else {
      statement.bindText(15, entity.getGenreSort());
    }
    if (entity.getLastAddedAt() == null) {
      statement.bindNull(16);
    } else {
      statement.bindLong(16, entity.getLastAddedAt());
    }
  }
}
