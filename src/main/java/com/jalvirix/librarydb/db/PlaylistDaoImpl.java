/*
 * Room data access for playlists, their ordered items and imported playlist files, built on
 * blocking connection calls. Reads go through query, which prepares the SQL, binds text arguments
 * and hands the statement to a row mapper; single-argument deletes go through runWrite. Inserts
 * and the playlist update reuse adapters built once in the constructor. deletePlaylist,
 * deletePlaylistByServerId and replaceItems wrap the base class logic in one write transaction, so
 * the protected deletes and inserts it calls run while that transaction is open.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import static androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow;
import static com.jalvirix.librarydb.db.Binding.bindTextOrNull;
import static com.jalvirix.librarydb.db.Binding.textOrNull;

/**
 * Reads and writes playlist, playlist_item and imported_playlist_file. Queries pass true, false as
 * the two flags before the lambda, writes false, true. Each statement is closed in finally.
 */
@SuppressWarnings("unchecked")
public final class PlaylistDaoImpl extends PlaylistDao {
    /**
     * Static companion whose getRequiredConverters returns an empty list.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * The database from which every read and write in this class takes its connection through
     * DBUtil.performBlocking.
     */
    private final RoomDatabase __db;
    // The insert adapters use INSERT OR REPLACE: a row with an existing primary key replaces it.
    private final EntityInsertAdapter<PlaylistEntity> __insertAdapterOfPlaylistEntity;
    private final EntityInsertAdapter<PlaylistItemEntity> __insertAdapterOfPlaylistItemEntity;
    private final EntityInsertAdapter<ImportedPlaylistFileEntity> __insertAdapterOfImportedPlaylistFileEntity;
    /**
     * UPDATE OR ABORT: a statement that breaks a constraint fails, and its changes to the row are
     * undone.
     */
    private final EntityDeleteOrUpdateAdapter<PlaylistEntity> __updateAdapterOfPlaylistEntity;

    public PlaylistDaoImpl(RoomDatabase __db) {
        Intrinsics.checkNotNullParameter(__db, "__db");
        this.__db = __db;
        this.__insertAdapterOfPlaylistEntity = new EntityInsertAdapter<PlaylistEntity>() {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `playlist` (`id`,`kind`,`name`,`server_id`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SQLiteStatement statement, PlaylistEntity entity) {
                // Placeholders 1 to 6 follow the column list in the SQL. Only server_id may be
                // null, so it alone goes through bindTextOrNull.
                statement.bindText(1, entity.getId());
                statement.bindText(2, entity.getKind());
                statement.bindText(3, entity.getName());
                bindTextOrNull(statement, 4, entity.getServerId());
                statement.bindLong(5, entity.getCreatedAt());
                statement.bindLong(6, entity.getUpdatedAt());
            }
        };
        this.__insertAdapterOfPlaylistItemEntity = new EntityInsertAdapter<PlaylistItemEntity>() {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `playlist_item` (`playlist_id`,`position`,`user_key`) VALUES (?,?,?)";
            }

            @Override
            protected void bind(SQLiteStatement statement, PlaylistItemEntity entity) {
                statement.bindText(1, entity.getPlaylistId());
                // position is an int widened to long for SQLite's integer binding; queryItems
                // narrows it back with an int cast.
                statement.bindLong(2, (long) entity.getPosition());
                statement.bindText(3, entity.getUserKey());
            }
        };
        this.__insertAdapterOfImportedPlaylistFileEntity = new EntityInsertAdapter<ImportedPlaylistFileEntity>() {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `imported_playlist_file` (`source_key`,`playlist_id`,`name`,`imported_at`,`extra_json`) VALUES (?,?,?,?,?)";
            }

            @Override
            protected void bind(SQLiteStatement statement, ImportedPlaylistFileEntity entity) {
                // source_key and imported_at are always bound as values; playlist_id, name and
                // extra_json may be null.
                statement.bindText(1, entity.getSourceKey());
                bindTextOrNull(statement, 2, entity.getPlaylistId());
                bindTextOrNull(statement, 3, entity.getName());
                statement.bindLong(4, entity.getImportedAt());
                bindTextOrNull(statement, 5, entity.getExtraJson());
            }
        };
        this.__updateAdapterOfPlaylistEntity = new EntityDeleteOrUpdateAdapter<PlaylistEntity>() {
            @Override
            protected String createQuery() {
                return "UPDATE OR ABORT `playlist` SET `id` = ?,`kind` = ?,`name` = ?,`server_id` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SQLiteStatement statement, PlaylistEntity entity) {
                // Index 7 binds the id again for the WHERE clause. The row is found by the
                // entity's own id, and setting id to that same value leaves the key unchanged.
                statement.bindText(1, entity.getId());
                statement.bindText(2, entity.getKind());
                statement.bindText(3, entity.getName());
                bindTextOrNull(statement, 4, entity.getServerId());
                statement.bindLong(5, entity.getCreatedAt());
                statement.bindLong(6, entity.getUpdatedAt());
                statement.bindText(7, entity.getId());
            }
        };
    }

    // ── playlist ────────────────────────────────────────────────────────────────────────────

    @Override
    public List<PlaylistEntity> getAllPlaylists() {
        // A null args array binds nothing. With no ORDER BY, rows come back in whatever order
        // SQLite yields them.
        return queryPlaylists("SELECT * FROM playlist", null);
    }

    @Override
    public List<PlaylistEntity> playlistsOfKind(String kind) {
        // Playlists of one kind, oldest first ("otg" has a single one under the id "otg").
        Intrinsics.checkNotNullParameter(kind, "kind");
        // The id tiebreak gives a fixed order when two playlists share a created_at value.
        return queryPlaylists("SELECT * FROM playlist WHERE kind = ? ORDER BY created_at, id", new String[]{kind});
    }

    @Override
    public List<PlaylistEntity> getPlaylists(String prefix) {
        // A prefix match through substr, so % and _ in the prefix match literally.
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        // The prefix is bound twice, once for length and once for the comparison. For prefix "ab",
        // length is 2, so substr(id, 1, 2) must equal "ab": "abc" matches, while "a" and "xab" do
        // not.
        return queryPlaylists("SELECT * FROM playlist WHERE substr(id, 1, length(?)) = ? ORDER BY id", new String[]{prefix, prefix});
    }

    @Override
    public PlaylistEntity getPlaylist(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        // The first row is returned if there is one; with no match the result is null.
        List<PlaylistEntity> rows = queryPlaylists("SELECT * FROM playlist WHERE id = ?", new String[]{id});
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<PlaylistEntity> getItemsByServerId(String serverId) {
        Intrinsics.checkNotNullParameter(serverId, "serverId");
        // A bound text never equals a NULL column, so playlists without a server_id never appear
        // here.
        return queryPlaylists("SELECT * FROM playlist WHERE server_id = ?", new String[]{serverId});
    }

    @Override
    public void insertPlaylist(final PlaylistEntity playlistEntity) {
        Intrinsics.checkNotNullParameter(playlistEntity, "playlistEntity");
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            __insertAdapterOfPlaylistEntity.insert((SQLiteConnection) _connection, playlistEntity);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void update(final PlaylistEntity playlist) {
        Intrinsics.checkNotNullParameter(playlist, "playlist");
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            // handle runs the UPDATE for this entity. If no row has its id, nothing changes.
            __updateAdapterOfPlaylistEntity.handle((SQLiteConnection) _connection, playlist);
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void deletePlaylistRow(String id) {
        // Deletes the playlist row itself (deletePlaylist calls this after deleteItems).
        Intrinsics.checkNotNullParameter(id, "id");
        runWrite("DELETE FROM playlist WHERE id = ?", id);
    }

    @Override
    protected void deletePlaylistRowsByServer(String serverId) {
        Intrinsics.checkNotNullParameter(serverId, "serverId");
        // Removes every playlist whose server_id equals the argument; rows with a NULL server_id
        // are untouched.
        runWrite("DELETE FROM playlist WHERE server_id = ?", serverId);
    }

    @Override
    public void deletePlaylist(final String id) {
        // Runs the base implementation inside one write transaction; the call has to go through
        // super, a plain call would re-enter this override.
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            PlaylistDaoImpl.super.deletePlaylist(id);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void deletePlaylistByServerId(final String serverId) {
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            // Same pattern as deletePlaylist: the base implementation is reached through super and
            // runs inside one write transaction, so its deletes commit together.
            PlaylistDaoImpl.super.deletePlaylistByServerId(serverId);
            return Unit.INSTANCE;
        });
    }

    private List<PlaylistEntity> queryPlaylists(final String _sql, final String[] args) {
        return query(_sql, args, _stmt -> {
            // Columns are looked up by name once, before stepping, so SELECT * keeps working if
            // the table's column order changes; getColumnIndexOrThrow throws if a column is
            // missing.
            final int _id = getColumnIndexOrThrow(_stmt, "id");
            final int _kind = getColumnIndexOrThrow(_stmt, "kind");
            final int _name = getColumnIndexOrThrow(_stmt, "name");
            final int _serverId = getColumnIndexOrThrow(_stmt, "server_id");
            final int _createdAt = getColumnIndexOrThrow(_stmt, "created_at");
            final int _updatedAt = getColumnIndexOrThrow(_stmt, "updated_at");
            List<PlaylistEntity> _result = new ArrayList<>();
            while (_stmt.step()) {
                // server_id goes through textOrNull so that a NULL column becomes null.
                _result.add(new PlaylistEntity(_stmt.getText(_id), _stmt.getText(_kind), _stmt.getText(_name),
                        textOrNull(_stmt, _serverId), _stmt.getLong(_createdAt), _stmt.getLong(_updatedAt)));
            }
            return _result;
        });
    }

    // ── playlist_item ───────────────────────────────────────────────────────────────────────

    @Override
    protected void deleteItems(String playlistId) {
        Intrinsics.checkNotNullParameter(playlistId, "playlistId");
        // Removes the playlist's items but leaves the playlist row in place.
        runWrite("DELETE FROM playlist_item WHERE playlist_id = ?", playlistId);
    }

    @Override
    protected void deleteItemsByServerId(String serverId) {
        Intrinsics.checkNotNullParameter(serverId, "serverId");
        // This has to run while the server's playlist rows still exist. Once
        // deletePlaylistRowsByServer has removed them, the subquery finds no ids and no items are
        // deleted.
        runWrite("DELETE FROM playlist_item WHERE playlist_id IN (SELECT id FROM playlist WHERE server_id = ?)", serverId);
    }

    @Override
    protected void insertItems(final List<PlaylistItemEntity> entityList) {
        Intrinsics.checkNotNullParameter(entityList, "entityList");
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            // Inserts the list's entities in order through the shared adapter. An item whose key
            // already exists replaces the old one.
            __insertAdapterOfPlaylistItemEntity.insert((SQLiteConnection) _connection, entityList);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void replaceItems(final String playlistId, final List<String> userKeys) {
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            // The base class's replacement runs inside one write transaction, so all its steps
            // commit together.
            PlaylistDaoImpl.super.replaceItems(playlistId, userKeys);
            return Unit.INSTANCE;
        });
    }

    @Override
    public List<String> getItemKeys(String playlistId) {
        Intrinsics.checkNotNullParameter(playlistId, "playlistId");
        // Reads column 0 by position because the SELECT names a single column; keys come back in
        // position order.
        return query("SELECT user_key FROM playlist_item WHERE playlist_id = ? ORDER BY position", new String[]{playlistId}, _stmt -> {
            List<String> _result = new ArrayList<>();
            while (_stmt.step()) {
                _result.add(_stmt.getText(0));
            }
            return _result;
        });
    }

    @Override
    public List<PlaylistItemEntity> listByPlaylistKey(String playlistId) {
        Intrinsics.checkNotNullParameter(playlistId, "playlistId");
        return queryItems("SELECT * FROM playlist_item WHERE playlist_id = ? ORDER BY position", new String[]{playlistId});
    }

    @Override
    public List<PlaylistItemEntity> getAllItems() {
        // Ordering by playlist_id and then position keeps each playlist's items together and in
        // order.
        return queryItems("SELECT * FROM playlist_item ORDER BY playlist_id, position", null);
    }

    private List<PlaylistItemEntity> queryItems(final String _sql, final String[] args) {
        return query(_sql, args, _stmt -> {
            final int _playlistId = getColumnIndexOrThrow(_stmt, "playlist_id");
            final int _position = getColumnIndexOrThrow(_stmt, "position");
            final int _userKey = getColumnIndexOrThrow(_stmt, "user_key");
            List<PlaylistItemEntity> _result = new ArrayList<>();
            while (_stmt.step()) {
                // position is read as a long and cast to int, the reverse of the widening in the
                // insert adapter.
                _result.add(new PlaylistItemEntity(_stmt.getText(_playlistId), (int) _stmt.getLong(_position), _stmt.getText(_userKey)));
            }
            return _result;
        });
    }

    @Override
    public List<PlaylistItemRef> itemRefs(String playlistId) {
        // trackId is the smallest id of the tracks with the item's user key, or null when none has
        // it; originKind comes from the user row and is null without one.
        Intrinsics.checkNotNullParameter(playlistId, "playlistId");
        // The LEFT JOIN keeps items that have no track_user row. The MIN subquery gives one value
        // per item, even when several tracks share the user key.
        final String _sql = "SELECT pi.user_key, (SELECT MIN(t.id) FROM track t WHERE t.user_key = pi.user_key), u.origin_kind FROM playlist_item pi LEFT JOIN track_user u ON u.user_key = pi.user_key WHERE pi.playlist_id = ? ORDER BY pi.position";
        return query(_sql, new String[]{playlistId}, _stmt -> {
            List<PlaylistItemRef> _result = new ArrayList<>();
            while (_stmt.step()) {
                // Columns 1 and 2 may be NULL and are read with textOrNull; the user key in column
                // 0 is read directly.
                _result.add(new PlaylistItemRef(_stmt.getText(0), textOrNull(_stmt, 1), textOrNull(_stmt, 2)));
            }
            return _result;
        });
    }

    @Override
    public List<PlaylistTrackCount> countTracksByPlaylist() {
        // The rule of getPage: items joined on user key to playable or hidden tracks. A playlist
        // with no such item gets no row.
        final String _sql = "SELECT pi.playlist_id, COUNT(*) FROM playlist_item pi CROSS JOIN track t ON t.user_key = pi.user_key WHERE (t.playable = 1 OR t.media_kind = 'hidden') GROUP BY pi.playlist_id";
        return query(_sql, null, _stmt -> {
            List<PlaylistTrackCount> _result = new ArrayList<>();
            while (_stmt.step()) {
                // COUNT(*) is read as a long and narrowed to int.
                _result.add(new PlaylistTrackCount(_stmt.getText(0), (int) _stmt.getLong(1)));
            }
            return _result;
        });
    }

    @Override
    public List<TrackEntity> getPage(final String playlistId, final int limit, final int offset) {
        // One page of the playlist's tracks in position order. Bind order is playlistId, then
        // limit, then offset.
        Intrinsics.checkNotNullParameter(playlistId, "playlistId");
        final String _sql = "SELECT t.* FROM playlist_item pi JOIN track t ON t.user_key = pi.user_key WHERE pi.playlist_id = ? AND (t.playable = 1 OR t.media_kind = 'hidden') ORDER BY pi.position LIMIT ? OFFSET ?";
        // Read-only and outside a transaction, like query. It binds its own statement because
        // limit and offset must be integers, and query binds only text. With limit 50 and offset
        // 100, the third page of 50 comes back.
        return (List<TrackEntity>) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                _stmt.bindText(1, playlistId);
                _stmt.bindLong(2, (long) limit);
                _stmt.bindLong(3, (long) offset);
                // readTracks consumes every row before finally closes the statement.
                return readTracks(_stmt);
            } finally {
                _stmt.close();
            }
        });
    }

    // ── imported_playlist_file ──────────────────────────────────────────────────────────────

    @Override
    public ImportedPlaylistFileEntity getImportedFile(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        // Looked up by source_key; the first matching row is returned, or null when none matches.
        List<ImportedPlaylistFileEntity> rows = queryFiles("SELECT * FROM imported_playlist_file WHERE source_key = ?", new String[]{id});
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<ImportedPlaylistFileEntity> getAllFiles() {
        return queryFiles("SELECT * FROM imported_playlist_file", null);
    }

    @Override
    public void insertImportedFile(final ImportedPlaylistFileEntity importedPlaylistFileEntity) {
        Intrinsics.checkNotNullParameter(importedPlaylistFileEntity, "importedPlaylistFileEntity");
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            // A file whose key already exists is replaced as a whole, including its playlist_id
            // and extra_json.
            __insertAdapterOfImportedPlaylistFileEntity.insert((SQLiteConnection) _connection, importedPlaylistFileEntity);
            return Unit.INSTANCE;
        });
    }

    private List<ImportedPlaylistFileEntity> queryFiles(final String _sql, final String[] args) {
        return query(_sql, args, _stmt -> {
            final int _sourceKey = getColumnIndexOrThrow(_stmt, "source_key");
            final int _playlistId = getColumnIndexOrThrow(_stmt, "playlist_id");
            final int _name = getColumnIndexOrThrow(_stmt, "name");
            final int _importedAt = getColumnIndexOrThrow(_stmt, "imported_at");
            final int _extraJson = getColumnIndexOrThrow(_stmt, "extra_json");
            List<ImportedPlaylistFileEntity> _result = new ArrayList<>();
            while (_stmt.step()) {
                // source_key and imported_at are read directly; the three nullable columns go
                // through textOrNull.
                _result.add(new ImportedPlaylistFileEntity(_stmt.getText(_sourceKey), textOrNull(_stmt, _playlistId),
                        textOrNull(_stmt, _name), _stmt.getLong(_importedAt), textOrNull(_stmt, _extraJson)));
            }
            return _result;
        });
    }

    // ── shared helpers ──────────────────────────────────────────────────────────────────────

    /** Runs a read with [args] bound as text from index 1 (none when null) and maps it with [reader]. */
    private <R> R query(final String _sql, final String[] args, final Function1<SQLiteStatement, R> reader) {
        return (R) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        _stmt.bindText(i + 1, args[i]);
                    }
                }
                // The reader runs while the statement is open and must step through every row it
                // needs. The statement is closed in finally, so the reader's result must not rely
                // on it afterwards.
                return reader.invoke(_stmt);
            } finally {
                _stmt.close();
            }
        });
    }

    /**
     * Executes one write statement with a single text argument inside a write transaction. One
     * step is enough because DELETE returns no rows.
     */
    private void runWrite(final String _sql, final String arg) {
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                _stmt.bindText(1, arg);
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        });
    }

    /** Reads every row of a SELECT t.* over track; columns are resolved by name before the first row. */
    private static List<TrackEntity> readTracks(SQLiteStatement _stmt) {
        // The index array is resolved once and reused by TrackRows.read for every row.
        final int[] idx = TrackRows.columns(_stmt);
        List<TrackEntity> _result = new ArrayList<>();
        while (_stmt.step()) {
            _result.add(TrackRows.read(_stmt, idx));
        }
        return _result;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Takes an unused marker and delegates to the private constructor; the static Companion
         * field is built through this constructor with null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns a raw empty list.
         */
        public final List getRequiredConverters() {
            return kotlin.collections.CollectionsKt.emptyList();
        }
    }
}
