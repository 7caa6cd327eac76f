/*
 * Implements SyncDao's queue, batch and staging operations with SQL written by hand over Room
 * connections. Each method passes a lambda to DBUtil.performBlocking, and most of them route
 * through the helpers at the end. execArgs and countArgs open the connection, exec, queryStrings
 * and queryOps run a prepared statement, and bindAll binds Object arguments by position. Methods
 * that take a list build their IN clause with withPlaceholders from the list's size, so the
 * placeholder count and the argument array always match. Inserts use six adapters built once in
 * the constructor; two of them share the track column string, the placeholder string and the
 * TrackRows binder.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import static com.jalvirix.librarydb.db.Binding.bindLongOrNull;
import static com.jalvirix.librarydb.db.Binding.bindTextOrNull;
import static com.jalvirix.librarydb.db.Binding.textOrNull;

/**
 * The pending_op queue and the server sync staging tables. Queries pass true, false before the
 * lambda and writes false, true, as in LibraryDaoImpl. Methods that take a list build one
 * placeholder per element; the chunked helpers of SyncDao keep those lists at 900 or fewer.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncDaoImpl extends SyncDao {
  public static final Companion Companion = new Companion();

  // The column order here must match the order in which TrackRows.bind fills positions, and
  // TRACK_VALUES must hold one placeholder per column. Both the track insert and the
  // remote_track_ready insert depend on this.
  private static final String TRACK_COLUMNS = "`id`,`origin`,`title`,`artist`,`album_artist`,`album`,`genre`,`year`,`track_no`,`disc_no`,`duration_ms`,`added_at`,`audio_path`,`source_uri`,`document_id`,`source_name`,`source_size`,`source_mtime`,`source_mime`,`fingerprint`,`external_library_id`,`external_status`,`server_id`,`remote_id`,`remote_album_id`,`remote_artist_id`,`remote_path`,`provider_extra`,`content_hash`,`codec`,`container`,`sample_rate`,`bit_depth`,`bitrate`,`channels`,`lossless`,`audio_mime`,`cover_hash`,`cover_url`,`sort_title`,`sort_artist`,`sort_album_artist`,`sort_album`,`compilation`,`composer`,`rg_track_gain`,`rg_track_peak`,`rg_album_gain`,`rg_album_peak`,`user_key`,`match_key`,`album_canon`,`album_key`,`album_title_key`,`artist_key`,`genre_key`,`composer_key`,`title_sort`,`artist_sort`,`album_sort`,`title_letter`,`search_text`,`playable`,`title_search`,`artist_album_search`,`display_title`,`display_artist`,`display_album_artist`,`display_album`,`display_genre`,`display_year`,`display_track_no`,`display_disc_no`,`display_composer`,`overrides_hash`,`extra_json`,`volume_id`,`mediastore_id`,`media_kind`,`folder_path`,`folder_key`,`track_artist_key`,`track_artist_sort`";

  private static final String TRACK_VALUES = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";

  // The adapter binds positions 1 to 10 in this order, and queryOps reads SELECT * columns 0 to 9
  // in the same sequence.
  private static final String PENDING_OP_COLUMNS = "`id`,`server_id`,`kind`,`remote_id`,`payload`,`created_at`,`attempts`,`next_attempt_at`,`last_error`,`replace_key`";

  private final RoomDatabase __db;

  // A second op with the same replace_key (unique index) replaces the first, so only the latest
  // rating or favorite of one remote item stays queued.
  private final EntityInsertAdapter __insertAdapterOfPendingOpEntity;

  private final EntityInsertAdapter __insertAdapterOfTrackEntity;

  private final EntityInsertAdapter __insertAdapterOfRemoteTrackReadyEntity;

  private final EntityInsertAdapter __insertAdapterOfPlaylistEntity;

  private final EntityInsertAdapter __insertAdapterOfRemoteTrackStagingEntity;

  private final EntityInsertAdapter __insertAdapterOfRemotePlaylistStagingEntity;

  public SyncDaoImpl(RoomDatabase __db) {
    super();
    this.__db = __db;
    this.__insertAdapterOfPendingOpEntity = new EntityInsertAdapter<PendingOpEntity>() {
      @Override
      protected String createQuery() {
        // nullif(?, 0): an id of 0 lets AUTOINCREMENT pick the id.
        return "INSERT OR REPLACE INTO `pending_op` (" + PENDING_OP_COLUMNS + ") VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SQLiteStatement s, PendingOpEntity op) {
        // Any id other than 0 is written as given, and INSERT OR REPLACE then overwrites the row
        // that already holds that id.
        s.bindLong(1, op.getId());
        s.bindText(2, op.getServerId());
        s.bindText(3, op.getKind());
        s.bindText(4, op.getRemoteId());
        bindTextOrNull(s, 5, op.getPayload());
        s.bindLong(6, op.getCreatedAt());
        s.bindLong(7, op.getAttempts());
        s.bindLong(8, op.getNextAttemptAt());
        bindTextOrNull(s, 9, op.getLastError());
        // When the op comes through enqueue, this is syncKey(op), which is null for kinds other
        // than rating and favorite. A SQLite unique index allows many NULLs, so ops of those other
        // kinds never replace one another.
        bindTextOrNull(s, 10, op.getSyncKey());
      }
    };
    this.__insertAdapterOfTrackEntity = new EntityInsertAdapter<TrackEntity>() {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `track` (" + TRACK_COLUMNS + ") VALUES (" + TRACK_VALUES + ")";
      }

      @Override
      protected void bind(SQLiteStatement s, TrackEntity t) {
        TrackRows.bind(s, t, 0);
      }
    };
    // remote_track_ready has exactly the columns of track, so the same binder fills it.
    this.__insertAdapterOfRemoteTrackReadyEntity = new EntityInsertAdapter<RemoteTrackReadyEntity>() {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `remote_track_ready` (" + TRACK_COLUMNS + ") VALUES (" + TRACK_VALUES + ")";
      }

      @Override
      protected void bind(SQLiteStatement s, RemoteTrackReadyEntity r) {
        TrackRows.bind(s, r.getTrack(), 0);
      }
    };
    this.__insertAdapterOfPlaylistEntity = new EntityInsertAdapter<PlaylistEntity>() {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `playlist` (`id`,`kind`,`name`,`server_id`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SQLiteStatement s, PlaylistEntity p) {
        s.bindText(1, p.getId());
        s.bindText(2, p.getKind());
        s.bindText(3, p.getName());
        bindTextOrNull(s, 4, p.getServerId());
        s.bindLong(5, p.getCreatedAt());
        s.bindLong(6, p.getUpdatedAt());
      }
    };
    this.__insertAdapterOfRemoteTrackStagingEntity = new EntityInsertAdapter<RemoteTrackStagingEntity>() {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `remote_track_staging` (`server_id`,`id`,`content_hash`,`payload`,`server_rating`,`user_key`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SQLiteStatement s, RemoteTrackStagingEntity r) {
        s.bindText(1, r.getServerId());
        s.bindText(2, r.getId());
        s.bindText(3, r.getContentHash());
        s.bindText(4, r.getPayload());
        bindLongOrNull(s, 5, r.getServerRating());
        bindTextOrNull(s, 6, r.getUserKey());
      }
    };
    this.__insertAdapterOfRemotePlaylistStagingEntity = new EntityInsertAdapter<RemotePlaylistStagingEntity>() {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `remote_playlist_staging` (`server_id`,`id`,`payload`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SQLiteStatement s, RemotePlaylistStagingEntity r) {
        s.bindText(1, r.getServerId());
        s.bindText(2, r.getId());
        s.bindText(3, r.getPayload());
      }
    };
  }

  // ---- pending_op ----

  @Override
  protected long insertRaw(final PendingOpEntity op) {
    // insertAndReturnId gives the row id of the inserted row. enqueue(op) always passes id 0, so
    // the result is a freshly assigned id, even when a replace_key clash removed an older op.
    return (Long) DBUtil.performBlocking(__db, false, true, (__connection) -> {
      return __insertAdapterOfPendingOpEntity.insertAndReturnId((SQLiteConnection) __connection, op);});
  }

  // Each op gets a new id and its replace key, as enqueue(op) gives them, all in one transaction.
  @Override
  public void enqueue(final List<PendingOpEntity> ops) {
    // The copies are built before the write starts, so the caller's ops are not mutated.
    final List<PendingOpEntity> rows = new ArrayList<PendingOpEntity>(ops.size());
    for (PendingOpEntity op : ops) {
      rows.add(new PendingOpEntity(0L, op.getServerId(), op.getKind(), op.getRemoteId(), op.getPayload(),
          op.getCreatedAt(), op.getAttempts(), op.getNextAttemptAt(), op.getLastError(), SyncDao.Companion.syncKey(op)));
    }
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      // Rows are inserted in list order inside one transaction. If two ops in the same list share
      // a replace key, the later one replaces the earlier. Example: two ratings for one remote
      // item leave only the second queued.
      __insertAdapterOfPendingOpEntity.insert((SQLiteConnection) __connection, rows);
      return Unit.INSTANCE;});
  }

  @Override
  public List<String> pendingKeys(final String kind) {
    // DISTINCT collapses several ops on one remote id, and the ids come back sorted as text.
    final String _sql = "SELECT DISTINCT remote_id FROM pending_op WHERE kind = ? ORDER BY remote_id";
    return (List<String>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return queryStrings((SQLiteConnection) __connection, _sql, kind);});
  }

  // A failed op stays queued with one more attempt counted.
  @Override
  public void markFailed(final List<Long> ids) {
    // Only attempts changes; next_attempt_at keeps its old value.
    execWithIds("UPDATE pending_op SET attempts = attempts + 1 WHERE id IN (", ids);
  }

  // A done op leaves the queue.
  @Override
  public void markDone(final List<Long> ids) {
    execWithIds("DELETE FROM pending_op WHERE id IN (", ids);
  }

  @Override
  protected void deleteChunk(final List<Long> ids) {
    // Same statement as markDone. SyncDao.deleteInChunks calls it with lists of at most 900 ids.
    execWithIds("DELETE FROM pending_op WHERE id IN (", ids);
  }

  @Override
  public List<PendingOpEntity> pendingPage(final long afterId, final int limit) {
    // Keyset paging: pass the last id of one page as afterId to get the next page. Example: with
    // limit 100, a page ending at id 412 continues with afterId 412. An afterId of 0 starts from
    // the beginning, since assigned ids are positive.
    final String _sql = "SELECT * FROM pending_op WHERE id > ? ORDER BY id LIMIT ?";
    return (List<PendingOpEntity>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return queryOps((SQLiteConnection) __connection, _sql, afterId, (long) limit);});
  }

  // Due order: the op whose next attempt comes first leads.
  @Override
  public List<PendingOpEntity> pendingForServer(final String serverId) {
    final String _sql = "SELECT * FROM pending_op WHERE server_id = ? ORDER BY next_attempt_at, id";
    return (List<PendingOpEntity>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return queryOps((SQLiteConnection) __connection, _sql, serverId);});
  }

  @Override
  public List<PendingOpEntity> findByServer(final String serverId) {
    final String _sql = "SELECT * FROM pending_op WHERE server_id = ? ORDER BY id";
    return (List<PendingOpEntity>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return queryOps((SQLiteConnection) __connection, _sql, serverId);});
  }

  @Override
  public List<PendingOpEntity> findByKindAndServer(final String kind, final String serverId) {
    final String _sql = "SELECT * FROM pending_op WHERE kind = ? AND server_id = ? ORDER BY id";
    return (List<PendingOpEntity>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return queryOps((SQLiteConnection) __connection, _sql, kind, serverId);});
  }

  @Override
  public void updateRemoteId(final long id, final long remoteId, final String serverId) {
    // Changes the remote id and server of one op in place. The row keeps its id, and replace_key
    // is not recomputed from the new values.
    final String _sql = "UPDATE pending_op SET remote_id = ?, server_id = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      // remote_id is a TEXT column: the number is stored as its decimal text.
      exec((SQLiteConnection) __connection, _sql, String.valueOf(remoteId), serverId, id);
      return Unit.INSTANCE;});
  }

  @Override
  public PendingOpEntity getById(final long id) {
    final String _sql = "SELECT * FROM pending_op WHERE id = ?";
    return (PendingOpEntity) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // Reuses queryOps and takes the first row; an id with no row gives null.
      final List<PendingOpEntity> rows = queryOps((SQLiteConnection) __connection, _sql, id);
      return rows.isEmpty() ? null : rows.get(0);});
  }

  @Override
  protected Long maxIdForChunk(final List<String> serverIds) {
    // SyncDao.maxIdForServers runs this once per chunk of up to 900 server ids and keeps the
    // largest non-null result.
    final String _sql = withPlaceholders("SELECT MAX(id) FROM pending_op WHERE server_id IN (", serverIds.size(), ")");
    return (Long) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      final SQLiteStatement _stmt = ((SQLiteConnection) __connection).prepare(_sql);
      try {
        bindAll(_stmt, serverIds.toArray());
        // MAX over no rows is one NULL row.
        return _stmt.step() && !_stmt.isNull(0) ? Long.valueOf(_stmt.getLong(0)) : null;
      } finally {
        _stmt.close();
      }});
  }

  // keys are server ids; the page continues after afterId in id order.
  @Override
  public List<PendingOpEntity> pendingAfter(final List<String> keys, final long afterId, final int limit) {
    // The server ids fill the IN placeholders first, then afterId and limit bind the two
    // placeholders that follow. For two keys the arguments are [k1, k2, afterId, limit].
    final String _sql = withPlaceholders("SELECT * FROM pending_op WHERE server_id IN (", keys.size(), ") AND id > ? ORDER BY id LIMIT ?");
    final ArrayList<Object> args = new ArrayList<Object>(keys);
    args.add(afterId);
    args.add((long) limit);
    return (List<PendingOpEntity>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return queryOps((SQLiteConnection) __connection, _sql, args.toArray());});
  }

  @Override
  protected List<PendingOpEntity> loadChunk(final List<Long> ids) {
    // Ids with no row are absent from the result. An id repeated in the list still yields its row
    // only once, because IN matches rows rather than list entries.
    final String _sql = withPlaceholders("SELECT * FROM pending_op WHERE id IN (", ids.size(), ") ORDER BY id");
    return (List<PendingOpEntity>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return queryOps((SQLiteConnection) __connection, _sql, ids.toArray());});
  }

  @Override
  protected void deleteFavoritesByServer(final String serverId) {
    // The literal kinds 'favorite' and 'rating' are the same two kinds that syncKey gives a
    // replace key.
    execArgs("DELETE FROM pending_op WHERE server_id = ? AND kind = 'favorite'", serverId);
  }

  @Override
  protected void deleteRatingsByServer(final String serverId) {
    execArgs("DELETE FROM pending_op WHERE server_id = ? AND kind = 'rating'", serverId);
  }

  @Override
  public void deleteByServer(final String serverId) {
    // Removes every op of the server, whatever its kind.
    execArgs("DELETE FROM pending_op WHERE server_id = ?", serverId);
  }

  @Override
  public void deleteById(final long id) {
    execArgs("DELETE FROM pending_op WHERE id = ?", id);
  }

  @Override
  public int countRatings(final String serverId) {
    // Counts only rating ops of the server, whatever their attempts.
    return countArgs("SELECT COUNT(*) FROM pending_op WHERE server_id = ? AND kind = 'rating'", serverId);
  }

  @Override
  public int countFavorites(final String serverId) {
    return countArgs("SELECT COUNT(*) FROM pending_op WHERE server_id = ? AND kind = 'favorite'", serverId);
  }

  // Ops of the server that have not failed yet.
  @Override
  public int countPending(final String serverId) {
    return countArgs("SELECT COUNT(*) FROM pending_op WHERE server_id = ? AND attempts = 0", serverId);
  }

  @Override
  public int countForKind(final String kind) {
    return countArgs("SELECT COUNT(*) FROM pending_op WHERE kind = ?", kind);
  }

  @Override
  public int countByServer(final String serverId) {
    return countArgs("SELECT COUNT(*) FROM pending_op WHERE server_id = ?", serverId);
  }

  // ---- tracks and playlists written by a sync batch ----

  @Override
  public void upsertTracks(final List<TrackEntity> tracks) {
    // Each track replaces any row with the same key as a whole, so every column is rewritten from
    // the entity; all rows go in one transaction.
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __insertAdapterOfTrackEntity.insert((SQLiteConnection) __connection, tracks);
      return Unit.INSTANCE;});
  }

  @Override
  public void upsertPlaylists(final List<PlaylistEntity> playlists) {
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __insertAdapterOfPlaylistEntity.insert((SQLiteConnection) __connection, playlists);
      return Unit.INSTANCE;});
  }

  @Override
  public void markPlayable(final List<String> ids) {
    // Tracks whose ids are not present in the table are skipped silently, and an empty list
    // updates nothing.
    execWithIds("UPDATE track SET playable = 1 WHERE id IN (", ids);
  }

  @Override
  public void markUnplayable(final List<String> ids) {
    execWithIds("UPDATE track SET playable = 0 WHERE id IN (", ids);
  }

  // ---- staging ----

  @Override
  public void upsertStaging(final List<RemoteTrackStagingEntity> rows) {
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __insertAdapterOfRemoteTrackStagingEntity.insert((SQLiteConnection) __connection, rows);
      return Unit.INSTANCE;});
  }

  @Override
  public void upsertReady(final List<RemoteTrackReadyEntity> rows) {
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __insertAdapterOfRemoteTrackReadyEntity.insert((SQLiteConnection) __connection, rows);
      return Unit.INSTANCE;});
  }

  @Override
  public void upsertPlaylistStaging(final List<RemotePlaylistStagingEntity> rows) {
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __insertAdapterOfRemotePlaylistStagingEntity.insert((SQLiteConnection) __connection, rows);
      return Unit.INSTANCE;});
  }

  @Override
  public void deleteReady(final List<String> ids) {
    // Matches on id alone, whatever the server of the ready row.
    execWithIds("DELETE FROM remote_track_ready WHERE id IN (", ids);
  }

  @Override
  public List<String> liveTrackIds(final String serverId) {
    final String _sql = "SELECT id FROM track WHERE server_id = ? ORDER BY id";
    return (List<String>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return queryStrings((SQLiteConnection) __connection, _sql, serverId);});
  }

  // The library track's own hashes; the overrides hash stands as both the key compared with the
  // new overrides and the value kept when they are equal.
  @Override
  public List<ReadyHashRow> libraryHashRows(final List<String> ids) {
    final String _sql = withPlaceholders("SELECT id, content_hash, overrides_hash, overrides_hash FROM track WHERE id IN (", ids.size(), ")");
    return (List<ReadyHashRow>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      final SQLiteStatement _stmt = ((SQLiteConnection) __connection).prepare(_sql);
      try {
        bindAll(_stmt, ids.toArray());
        final List<ReadyHashRow> _result = new ArrayList<ReadyHashRow>();
        while (_stmt.step()) {
          // id is read as non-null text, while the three hash columns may be NULL in track and
          // come back as null.
          _result.add(new ReadyHashRow(_stmt.getText(0), textOrNull(_stmt, 1), textOrNull(_stmt, 2), textOrNull(_stmt, 3)));
        }
        return _result;
      } finally {
        _stmt.close();
      }});
  }

  @Override
  public List<RemotePlaylistStagingEntity> playlistStaging(final String serverId) {
    // rowid order follows insertion. A playlist staged again through INSERT OR REPLACE gets a new
    // row and so moves later in the list.
    final String _sql = "SELECT server_id, id, payload FROM remote_playlist_staging WHERE server_id = ? ORDER BY rowid";
    return (List<RemotePlaylistStagingEntity>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      final SQLiteStatement _stmt = ((SQLiteConnection) __connection).prepare(_sql);
      try {
        _stmt.bindText(1, serverId);
        final List<RemotePlaylistStagingEntity> _result = new ArrayList<RemotePlaylistStagingEntity>();
        while (_stmt.step()) {
          _result.add(new RemotePlaylistStagingEntity(_stmt.getText(0), _stmt.getText(1), _stmt.getText(2)));
        }
        return _result;
      } finally {
        _stmt.close();
      }});
  }

  @Override
  public List<String> touchedKeys(final String serverId, final String kind) {
    // Not sorted, unlike pendingKeys, so callers must not rely on the order.
    final String _sql = "SELECT DISTINCT remote_id FROM pending_op WHERE server_id = ? AND kind = ?";
    return (List<String>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return queryStrings((SQLiteConnection) __connection, _sql, serverId, kind);});
  }

  @Override
  public void deleteTouchedKeys(final String serverId) {
    // Same statement as deleteByServer: every pending op of the server is removed, not only ops of
    // one kind.
    execArgs("DELETE FROM pending_op WHERE server_id = ?", serverId);
  }

  @Override
  public void deleteStaging(final String serverId) {
    // The three deletes share one performBlocking call and so one connection and, as a write, one
    // transaction. Either all three tables lose the server's rows, or none do if a delete throws.
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      final SQLiteConnection _connection = (SQLiteConnection) __connection;
      exec(_connection, "DELETE FROM remote_track_staging WHERE server_id = ?", serverId);
      exec(_connection, "DELETE FROM remote_track_ready WHERE server_id = ?", serverId);
      exec(_connection, "DELETE FROM remote_playlist_staging WHERE server_id = ?", serverId);
      return Unit.INSTANCE;});
  }

  @Override
  public List<TrackRef> goneKeys(final String serverId) {
    // NOT EXISTS keeps the server's library tracks that have no staging row with the same server
    // and id. Example: tracks a, b and c with only a and c staged give b.
    final String _sql = "SELECT t.id, t.album_title_key, t.artist_key, t.genre_key, t.match_key FROM track t WHERE t.server_id = ? AND NOT EXISTS (SELECT 1 FROM remote_track_staging s WHERE s.server_id = t.server_id AND s.id = t.id) ORDER BY t.id";
    return (List<TrackRef>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      final SQLiteStatement _stmt = ((SQLiteConnection) __connection).prepare(_sql);
      try {
        _stmt.bindText(1, serverId);
        final List<TrackRef> _result = new ArrayList<TrackRef>();
        while (_stmt.step()) {
          // id and album_title_key are read as non-null text, and the other three keys may be
          // null.
          _result.add(new TrackRef(_stmt.getText(0), _stmt.getText(1), textOrNull(_stmt, 2), textOrNull(_stmt, 3), textOrNull(_stmt, 4)));
        }
        return _result;
      } finally {
        _stmt.close();
      }});
  }

  @Override
  public int count(final String serverId) {
    return countArgs("SELECT COUNT(*) FROM track WHERE server_id = ?", serverId);
  }

  @Override
  public int countTracks(final String serverId) {
    return countArgs("SELECT COUNT(*) FROM track WHERE server_id = ?", serverId);
  }

  @Override
  public int countLive(final String serverId) {
    return countArgs("SELECT COUNT(*) FROM track WHERE server_id = ?", serverId);
  }

  @Override
  public int countReady(final String serverId) {
    // Counts the server's rows in remote_track_ready, the table the track binder fills.
    return countArgs("SELECT COUNT(*) FROM remote_track_ready WHERE server_id = ?", serverId);
  }

  @Override
  public int countStaged(final String serverId) {
    return countArgs("SELECT COUNT(*) FROM remote_track_staging WHERE server_id = ?", serverId);
  }

  @Override
  public int countUnprepared(final String serverId) {
    // The ready check matches on id alone, across servers, while the track check needs both id and
    // content_hash to match. Example: a staged row whose track exists with a different hash, and
    // that has no ready row, counts as unprepared.
    return countArgs("SELECT COUNT(*) FROM remote_track_staging s WHERE s.server_id = ? AND NOT EXISTS (SELECT 1 FROM remote_track_ready r WHERE r.id = s.id) AND NOT EXISTS (SELECT 1 FROM track t WHERE t.id = s.id AND t.content_hash = s.content_hash)", serverId);
  }

  // ---- shared helpers ----

  private void execArgs(final String _sql, final Object... args) {
    // Each call is its own performBlocking write with its own transaction. Statements that must
    // succeed or fail together need to share one lambda, as in deleteStaging.
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      exec((SQLiteConnection) __connection, _sql, args);
      return Unit.INSTANCE;});
  }

  private void execWithIds(final String head, final List<?> ids) {
    // An empty list yields IN (), which SQLite accepts and which matches no row.
    execArgs(withPlaceholders(head, ids.size(), ")"), ids.toArray());
  }

  private int countArgs(final String _sql, final Object... args) {
    return ((Number) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      final SQLiteStatement _stmt = ((SQLiteConnection) __connection).prepare(_sql);
      try {
        bindAll(_stmt, args);
        // COUNT(*) always produces one row, so the 0 fallback applies only if step finds none.
        return _stmt.step() ? (int) _stmt.getLong(0) : 0;
      } finally {
        _stmt.close();
      }})).intValue();
  }

  // Builds head, then count placeholders joined by commas, then tail. Example: head "WHERE id IN
  // (", count 3 and tail ")" give "WHERE id IN (?,?,?)"; a count of 0 adds no placeholders.
  private static String withPlaceholders(final String head, final int count, final String tail) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append(head);
    StringUtil.appendPlaceholders(_stringBuilder, count);
    _stringBuilder.append(tail);
    return _stringBuilder.toString();
  }

  private static void exec(final SQLiteConnection _connection, final String _sql, final Object... args) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      bindAll(_stmt, args);
      // One step runs an UPDATE or DELETE to completion, and any rows a SELECT would return are
      // not read.
      _stmt.step();
    } finally {
      _stmt.close();
    }
  }

  // Arguments are bound from 1 in order: strings as text, numbers as integers.
  private static void bindAll(final SQLiteStatement _stmt, final Object[] args) {
    int _argIndex = 1;
    for (Object arg : args) {
      if (arg == null) {
        // A null argument binds SQL NULL. Any argument that is neither null nor a String is cast
        // to Number, so another type throws ClassCastException.
        _stmt.bindNull(_argIndex);
      } else if (arg instanceof String) {
        _stmt.bindText(_argIndex, (String) arg);
      } else {
        _stmt.bindLong(_argIndex, ((Number) arg).longValue());
      }
      _argIndex++;
    }
  }

  private static List<String> queryStrings(final SQLiteConnection _connection, final String _sql, final Object... args) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      bindAll(_stmt, args);
      final List<String> _result = new ArrayList<String>();
      while (_stmt.step()) {
        // Only column 0 is read, as non-null text, so the SQL passed in must select a single text
        // column first.
        _result.add(_stmt.getText(0));
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  // Reads SELECT * FROM pending_op rows, whose columns come in schema order.
  private static List<PendingOpEntity> queryOps(final SQLiteConnection _connection, final String _sql, final Object... args) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      bindAll(_stmt, args);
      final List<PendingOpEntity> _result = new ArrayList<PendingOpEntity>();
      while (_stmt.step()) {
        // id, server_id, kind and remote_id are read as present values, attempts is narrowed to
        // int, and payload, last_error and replace_key may be null.
        _result.add(new PendingOpEntity(_stmt.getLong(0), _stmt.getText(1), _stmt.getText(2), _stmt.getText(3),
            textOrNull(_stmt, 4), _stmt.getLong(5), (int) _stmt.getLong(6), _stmt.getLong(7), textOrNull(_stmt, 8),
            textOrNull(_stmt, 9)));
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  // Its getRequiredConverters returns an empty list, so this DAO declares no type converters.
  public static final class Companion {
    private Companion() {
    }

    public final List<kotlin.reflect.KClass<?>> getRequiredConverters() {
      return kotlin.collections.CollectionsKt.emptyList();
    }
  }
}
