package com.jalvirix.librarydb.db;

import androidx.room.g_2;

import q3.d_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AlbumUpdateAdapter extends g_2 {
  AlbumUpdateAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void a(d_2 statement, Object entity) {
    bind(statement, (AlbumEntity) entity);
  }

  @Override
  protected String b() {
    // SET also writes album_key, but with the same value the WHERE matches, so an update never
    // moves a row to a new key.
    return "UPDATE `album` SET `album_key` = ?,`title` = ?,`title_key` = ?,`display_artist` = ?,`multiple_artists` = ?,`year` = ?,`track_count` = ?,`duration_ms` = ?,`cover_track_id` = ?,`artist_sort` = ?,`title_sort` = ?,`title_letter` = ?,`first_added_at` = ?,`genre` = ?,`genre_sort` = ?,`last_added_at` = ? WHERE `album_key` = ?";
  }

  // Parameters 1 to 16 follow the SET order exactly, with the same null branches as
  // AlbumInsertionAdapter.
  protected void bind(d_2 statement, AlbumEntity entity) {
    statement.M(1, entity.getAlbumKey());
    statement.M(2, entity.getTitle());
    statement.M(3, entity.getTitleKey());
    statement.M(4, entity.getDisplayArtist());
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
    // Parameter 17 is the WHERE key. It must stay last and reuse getAlbumKey.
    statement.M(17, entity.getAlbumKey());
  }
}
