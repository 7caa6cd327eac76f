/*
 * Writes a whole TrackEntity back to its track row. Room's adapter base prepares the statement
 * from createQuery and calls bind for each entity it writes. bind casts the entity, has
 * TrackRows.bind fill the statement, then binds the track id as the WHERE key.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityDeleteOrUpdateAdapter;

import androidx.sqlite.SQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TrackUpdateAdapter extends EntityDeleteOrUpdateAdapter {
  // Package-private, so instances can only be made inside the db package.
  TrackUpdateAdapter() {
  }

  @Override
  public void bind(SQLiteStatement statement, Object entity) {
    // An entity that is not a TrackEntity fails here with ClassCastException before anything is
    // bound.
    final TrackEntity track = (TrackEntity) entity;
    TrackRows.bind(statement, track, 0);
    // Parameter 84 is the WHERE key and must stay last.
    statement.bindText(84, track.getId());
  }

  @Override
  protected String createQuery() {
    // The SET list has 83 placeholders with id first, so the WHERE key lands at 84. The row is
    // matched on id, and an id with no row updates nothing without raising an error.
    return "UPDATE `track` SET `id` = ?,`origin` = ?,`title` = ?,`artist` = ?,`album_artist` = ?,`album` = ?,`genre` = ?,`year` = ?,`track_no` = ?,`disc_no` = ?,`duration_ms` = ?,`added_at` = ?,`audio_path` = ?,`source_uri` = ?,`document_id` = ?,`source_name` = ?,`source_size` = ?,`source_mtime` = ?,`source_mime` = ?,`fingerprint` = ?,`external_library_id` = ?,`external_status` = ?,`server_id` = ?,`remote_id` = ?,`remote_album_id` = ?,`remote_artist_id` = ?,`remote_path` = ?,`provider_extra` = ?,`content_hash` = ?,`codec` = ?,`container` = ?,`sample_rate` = ?,`bit_depth` = ?,`bitrate` = ?,`channels` = ?,`lossless` = ?,`audio_mime` = ?,`cover_hash` = ?,`cover_url` = ?,`sort_title` = ?,`sort_artist` = ?,`sort_album_artist` = ?,`sort_album` = ?,`compilation` = ?,`composer` = ?,`rg_track_gain` = ?,`rg_track_peak` = ?,`rg_album_gain` = ?,`rg_album_peak` = ?,`user_key` = ?,`match_key` = ?,`album_canon` = ?,`album_key` = ?,`album_title_key` = ?,`artist_key` = ?,`genre_key` = ?,`composer_key` = ?,`title_sort` = ?,`artist_sort` = ?,`album_sort` = ?,`title_letter` = ?,`search_text` = ?,`playable` = ?,`title_search` = ?,`artist_album_search` = ?,`display_title` = ?,`display_artist` = ?,`display_album_artist` = ?,`display_album` = ?,`display_genre` = ?,`display_year` = ?,`display_track_no` = ?,`display_disc_no` = ?,`display_composer` = ?,`overrides_hash` = ?,`extra_json` = ?,`volume_id` = ?,`mediastore_id` = ?,`media_kind` = ?,`folder_path` = ?,`folder_key` = ?,`track_artist_key` = ?,`track_artist_sort` = ? WHERE `id` = ?";
  }
}
