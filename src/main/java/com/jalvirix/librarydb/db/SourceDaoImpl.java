/*
 * Implements the source lookups and writes over Room's connection API. Each public method hands a
 * lambda to DBUtil.performBlocking, which runs it on a connection from the database and returns
 * its result. Single-row lookups reuse the list readers queryServers and queryLibraries and take
 * the first element. Writes go through three insert adapters built once in the constructor, and
 * deletes go through deleteById. The adapters' bind methods and the readers must keep the column
 * order of their SQL strings, because values are placed and read by position.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import static com.jalvirix.librarydb.db.Binding.bindTextOrNull;
import static com.jalvirix.librarydb.db.Binding.textOrNull;

/**
 * server, sync_state and external_library. Each table has a single-column primary key, and each
 * upsert is an INSERT OR REPLACE on it. Queries pass true, false before the lambda and writes
 * false, true, as in LibraryDaoImpl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SourceDaoImpl extends SourceDao {
  // Its getRequiredConverters returns an empty list, so this DAO declares no type converters.
  public static final Companion Companion = new Companion();

  private final RoomDatabase __db;

  // Built once in the constructor and reused by every upsertServer call; the other two adapters
  // work the same way for their tables.
  private final EntityInsertAdapter __insertAdapterOfServerEntity;

  private final EntityInsertAdapter __insertAdapterOfSyncStateEntity;

  private final EntityInsertAdapter __insertAdapterOfExternalLibraryEntity;

  public SourceDaoImpl(RoomDatabase __db) {
    super();
    this.__db = __db;
    this.__insertAdapterOfServerEntity = new EntityInsertAdapter<ServerEntity>() {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `server` (`id`,`provider`,`name`,`base_url`,`config_json`,`created_at`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SQLiteStatement s, ServerEntity e) {
        // Positions 1 to 6 follow the column list in createQuery. id and provider go through
        // bindText, while the optional columns go through bindTextOrNull.
        s.bindText(1, e.getId());
        s.bindText(2, e.getProvider());
        bindTextOrNull(s, 3, e.getName());
        bindTextOrNull(s, 4, e.getBaseUrl());
        bindTextOrNull(s, 5, e.getConfigJson());
        s.bindLong(6, e.getCreatedAt());
      }
    };
    this.__insertAdapterOfSyncStateEntity = new EntityInsertAdapter<SyncStateEntity>() {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `sync_state` (`server_id`,`last_sync_at`,`last_error`,`fingerprint`,`track_count`,`playlist_count`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SQLiteStatement s, SyncStateEntity e) {
        s.bindText(1, e.getServerId());
        s.bindLong(2, e.getLastSyncAt());
        bindTextOrNull(s, 3, e.getLastError());
        bindTextOrNull(s, 4, e.getFingerprint());
        // The int counts are widened to the long that bindLong takes, and syncState narrows them
        // back when it reads.
        s.bindLong(5, e.getTrackCount());
        s.bindLong(6, e.getPlaylistCount());
      }
    };
    this.__insertAdapterOfExternalLibraryEntity = new EntityInsertAdapter<ExternalLibraryEntity>() {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `external_library` (`id`,`name`,`tree_uri`,`last_scan_at`,`track_count`,`status`,`allow_delete`,`auto_rescan`,`extra_json`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SQLiteStatement s, ExternalLibraryEntity e) {
        s.bindText(1, e.getId());
        s.bindText(2, e.getName());
        s.bindText(3, e.getTreeUri());
        s.bindLong(4, e.getLastScanAt());
        s.bindLong(5, e.getTrackCount());
        bindTextOrNull(s, 6, e.getStatus());
        // The two flags are stored as 1 or 0. queryLibraries turns any nonzero stored value back
        // into true.
        s.bindLong(7, e.getAllowDelete() ? 1L : 0L);
        s.bindLong(8, e.getAutoRescan() ? 1L : 0L);
        bindTextOrNull(s, 9, e.getExtraJson());
      }
    };
  }

  @Override
  public ServerEntity server(final String id) {
    final String _sql = "SELECT id, provider, name, base_url, config_json, created_at FROM server WHERE id = ?";
    // Reads every matching row into a list through the shared reader; an empty list becomes null
    // and otherwise the first row is returned.
    final List<ServerEntity> rows = (List<ServerEntity>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return queryServers((SQLiteConnection) __connection, _sql, id);});
    return rows.isEmpty() ? null : rows.get(0);
  }

  // Oldest server first; id settles equal creation times.
  @Override
  public List<ServerEntity> servers() {
    final String _sql = "SELECT id, provider, name, base_url, config_json, created_at FROM server ORDER BY created_at, id";
    return (List<ServerEntity>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return queryServers((SQLiteConnection) __connection, _sql, null);});
  }

  @Override
  public void upsertServer(final ServerEntity server) {
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      // INSERT OR REPLACE removes any row that clashes on a unique key before inserting. An upsert
      // therefore rewrites every column, created_at included, from the given entity.
      __insertAdapterOfServerEntity.insert((SQLiteConnection) __connection, server);
      return Unit.INSTANCE;});
  }

  @Override
  public void deleteServer(final String id) {
    deleteById("DELETE FROM server WHERE id = ?", id);
  }

  @Override
  public SyncStateEntity syncState(final String serverId) {
    final String _sql = "SELECT server_id, last_sync_at, last_error, fingerprint, track_count, playlist_count FROM sync_state WHERE server_id = ?";
    return (SyncStateEntity) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // Reads the row directly instead of through a list helper. One step either yields the row or
      // reports no match, and no match becomes null.
      final SQLiteStatement _stmt = ((SQLiteConnection) __connection).prepare(_sql);
      try {
        _stmt.bindText(1, serverId);
        if (!_stmt.step()) {
          return null;
        }
        // track_count and playlist_count come back as longs and are cast to int, so a stored value
        // outside int range would wrap.
        return new SyncStateEntity(_stmt.getText(0), _stmt.getLong(1), textOrNull(_stmt, 2), textOrNull(_stmt, 3),
            (int) _stmt.getLong(4), (int) _stmt.getLong(5));
      } finally {
        // Closing in finally releases the statement even when binding or stepping throws.
        _stmt.close();
      }});
  }

  @Override
  public void upsertSyncState(final SyncStateEntity state) {
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __insertAdapterOfSyncStateEntity.insert((SQLiteConnection) __connection, state);
      return Unit.INSTANCE;});
  }

  @Override
  public void deleteSyncState(final String serverId) {
    deleteById("DELETE FROM sync_state WHERE server_id = ?", serverId);
  }

  @Override
  public List<ExternalLibraryEntity> externalLibraries() {
    // Sorted by name, with id as the tie-breaker for libraries that share a name.
    final String _sql = "SELECT id, name, tree_uri, last_scan_at, track_count, status, allow_delete, auto_rescan, extra_json FROM external_library ORDER BY name, id";
    return (List<ExternalLibraryEntity>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return queryLibraries((SQLiteConnection) __connection, _sql, null);});
  }

  @Override
  public ExternalLibraryEntity externalLibrary(final String id) {
    final String _sql = "SELECT id, name, tree_uri, last_scan_at, track_count, status, allow_delete, auto_rescan, extra_json FROM external_library WHERE id = ?";
    final List<ExternalLibraryEntity> rows = (List<ExternalLibraryEntity>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return queryLibraries((SQLiteConnection) __connection, _sql, id);});
    // A missing id gives an empty list and so null.
    return rows.isEmpty() ? null : rows.get(0);
  }

  @Override
  public void upsertExternalLibrary(final ExternalLibraryEntity library) {
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __insertAdapterOfExternalLibraryEntity.insert((SQLiteConnection) __connection, library);
      return Unit.INSTANCE;});
  }

  @Override
  public void deleteExternalLibrary(final String id) {
    deleteById("DELETE FROM external_library WHERE id = ?", id);
  }

  // Shared by the three deletes. The SQL must have exactly one placeholder, and the id is bound to
  // it as text. An id with no row deletes nothing and raises no error.
  private void deleteById(final String _sql, final String id) {
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      final SQLiteStatement _stmt = ((SQLiteConnection) __connection).prepare(_sql);
      try {
        _stmt.bindText(1, id);
        // A single step runs the DELETE, which returns no rows to read.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }});
  }

  // A null id runs the statement without parameters.
  private static List<ServerEntity> queryServers(final SQLiteConnection _connection, final String _sql, final String id) {
    // Columns are read by position 0 to 5, so each SELECT passed in must list them in the order
    // the ServerEntity constructor takes them.
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      if (id != null) {
        _stmt.bindText(1, id);
      }
      final List<ServerEntity> _result = new ArrayList<ServerEntity>();
      while (_stmt.step()) {
        _result.add(new ServerEntity(_stmt.getText(0), _stmt.getText(1), textOrNull(_stmt, 2), textOrNull(_stmt, 3),
            textOrNull(_stmt, 4), _stmt.getLong(5)));
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  // Works like queryServers, but for external_library. Callers pass a SELECT with the nine columns
  // in the order read below, and a null id for the unfiltered list.
  private static List<ExternalLibraryEntity> queryLibraries(final SQLiteConnection _connection, final String _sql, final String id) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      if (id != null) {
        _stmt.bindText(1, id);
      }
      final List<ExternalLibraryEntity> _result = new ArrayList<ExternalLibraryEntity>();
      while (_stmt.step()) {
        // track_count is narrowed from long to int, and the two flag columns read as true for any
        // nonzero value.
        _result.add(new ExternalLibraryEntity(_stmt.getText(0), _stmt.getText(1), _stmt.getText(2), _stmt.getLong(3),
            (int) _stmt.getLong(4), textOrNull(_stmt, 5), _stmt.getLong(6) != 0L, _stmt.getLong(7) != 0L,
            textOrNull(_stmt, 8)));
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
