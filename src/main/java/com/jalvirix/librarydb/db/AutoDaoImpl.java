package com.jalvirix.librarydb.db;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.collections.CollectionsKt;

/**
 * autoDao: the two track reads of the car media browser. A remote track is offered only while the
 * remote source can serve it (its server_id is among the given ids) or it is downloaded (its id is
 * in offline_track, OfflineDaoImpl's visibility rule).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AutoDaoImpl extends AutoDao {
  public static final Companion Companion = new Companion();

  private final RoomDatabase __db;

  public AutoDaoImpl(RoomDatabase __db) {
    super();
    this.__db = __db;
  }

  private static String reachable(int servers) {
    final StringBuilder _stringBuilder = new StringBuilder("(t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o) OR t.server_id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, servers);
    return _stringBuilder.append("))").toString();
  }

  @Override
  public TrackEntity findTrack(final String trackId, final List serverIds) {
    final String _sql = "SELECT t.* FROM track t WHERE t.id = ? AND t.playable = 1 AND " + reachable(serverIds.size());
    final List<TrackEntity> _rows = (List<TrackEntity>) DBUtil.performBlocking(__db, true, false, (__connection) -> read((SQLiteConnection) __connection, _sql, trackId, serverIds, -1));
    return _rows.isEmpty() ? null : _rows.get(0);
  }

  // The most recently played reachable tracks, newest first.
  @Override
  public List queryItems(final int limit, final List keys) {
    final String _sql = "SELECT t.* FROM track_user u CROSS JOIN track t ON t.user_key = u.user_key WHERE u.last_played_at > 0 AND t.playable = 1 AND " + reachable(keys.size()) + " ORDER BY u.last_played_at DESC, t.id LIMIT ?";
    return (List) DBUtil.performBlocking(__db, true, false, (__connection) -> read((SQLiteConnection) __connection, _sql, null, keys, limit));
  }

  // Binds the optional id first, then the server ids, then the limit when it is not negative.
  private static List<TrackEntity> read(SQLiteConnection connection, String sql, String id, List servers, int limit) {
    final SQLiteStatement _stmt = connection.prepare(sql);
    try {
      int _argIndex = 1;
      if (id != null) {
        _stmt.bindText(_argIndex++, id);
      }
      for (Object server : servers) {
        if (server == null) {
          _stmt.bindNull(_argIndex++);
        } else {
          _stmt.bindText(_argIndex++, (String) server);
        }
      }
      if (limit >= 0) {
        _stmt.bindLong(_argIndex, limit);
      }
      final List<TrackEntity> _result = new ArrayList<>();
      int[] _columns = null;
      while (_stmt.step()) {
        if (_columns == null) _columns = TrackRows.columns(_stmt);
        _result.add(TrackRows.read(_stmt, _columns));
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  public static final class Companion {
    private Companion() {
    }

    public final List<kotlin.reflect.KClass<?>> getRequiredConverters() {
      return CollectionsKt.emptyList();
    }
  }
}
