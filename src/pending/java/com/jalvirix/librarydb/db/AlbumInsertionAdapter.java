package com.jalvirix.librarydb.db;

import androidx.room.i_2;

import q3.d_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AlbumInsertionAdapter extends i_2 {
  AlbumInsertionAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void a(d_2 statement, Object entity) {
    bind(statement, (AlbumEntity) entity);
  }

  @Override
  protected String b() {
    // Plain INSERT with no conflict clause, unlike the link adapters. The column order here fixes
    // the parameter numbers used in bind.
    return "INSERT INTO `album` (`album_key`,`title`,`title_key`,`display_artist`,`multiple_artists`,`year`,`track_count`,`duration_ms`,`cover_track_id`,`artist_sort`,`title_sort`,`title_letter`,`first_added_at`,`genre`,`genre_sort`,`last_added_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  // Parameter n is column n of the INSERT list. Year, cover_track_id, first_added_at, genre,
  // genre_sort and last_added_at each have a null branch; the other fields are bound directly.
  protected void bind(d_2 statement, AlbumEntity entity) {
    statement.M(1, entity.getAlbumKey());
    statement.M(2, entity.getTitle());
    statement.M(3, entity.getTitleKey());
    statement.M(4, entity.getDisplayArtist());
    // Stored as 1 or 0; readers treat any non-zero value as true.
    final int _tmp = entity.getMultipleArtists() ? 1 : 0;
    statement.b(5, _tmp);
    if (entity.getYear() == null) {
      statement.c(6);
    } else {
      statement.b(6, entity.getYear());
    }
    statement.b(7, entity.getTrackCount());
    statement.b(8, entity.getDurationMs());
    if (entity.getCoverTrackId() == null) {
      statement.c(9);
    } else {
      statement.M(9, entity.getCoverTrackId());
    }
    statement.M(10, entity.getArtistSort());
    statement.M(11, entity.getTitleSort());
    statement.M(12, entity.getTitleLetter());
    if (entity.getFirstAddedAt() == null) {
      statement.c(13);
    } else {
      statement.b(13, entity.getFirstAddedAt());
    }
    if (entity.getGenre() == null) {
      statement.c(14);
    } else {
      statement.M(14, entity.getGenre());
    }
    if (entity.getGenreSort() == null) {
      statement.c(15);
    } else {
      statement.M(15, entity.getGenreSort());
    }
    if (entity.getLastAddedAt() == null) {
      statement.c(16);
    } else {
      statement.b(16, entity.getLastAddedAt());
    }
  }
}
