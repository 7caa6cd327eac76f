/*
 * Stores and reads per-user track data through Room's blocking connection API: ratings, counters
 * and overrides in track_user, lyrics, and play_event history, all addressed by a user key. Every
 * statement runs inside a DBUtil.performBlocking block. Inserts use three adapters built once in
 * the constructor; the other methods prepare, bind, step and close their own statement. Key moves
 * are one UPDATE per table, and renameUserKey, mergeUserKey and rekey wrap the UserDataStore
 * versions in a single transaction. Multi-key reads build an IN list with one placeholder per key
 * and share the row mappers queryUsers and queryLyrics.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import static androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow;
import static com.jalvirix.librarydb.db.Binding.bindLongOrNull;
import static com.jalvirix.librarydb.db.Binding.bindTextOrNull;
import static com.jalvirix.librarydb.db.Binding.intOrNull;
import static com.jalvirix.librarydb.db.Binding.textOrNull;

/**
 * Reads and writes track_user, lyrics and play_event, and moves user keys between rows. Queries
 * pass true, false as the two flags before the lambda, writes false, true. Each statement is
 * closed in finally.
 */
@SuppressWarnings("unchecked")
public final class UserDaoImpl extends UserDataStore {
    /**
     * Companion holder whose only member reports the type converters this DAO requires, which is
     * none.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Every call opens its connection through this database. Besides the three adapters it is the
     * only state held, so nothing carries over between calls.
     */
    private final RoomDatabase __db;
    // Both use INSERT OR REPLACE, so a row with an existing user key replaces the stored one.
    private final EntityInsertAdapter<TrackUserEntity> __insertAdapterOfTrackUserEntity;
    private final EntityInsertAdapter<LyricsEntity> __insertAdapterOfLyricsEntity;
    /**
     * play_event uses INSERT OR ABORT instead: binding the id of an existing event fails the
     * statement with a constraint error rather than replacing the row.
     */
    private final EntityInsertAdapter<PlayEventEntity> __insertAdapterOfPlayEventEntity;

    public UserDaoImpl(RoomDatabase __db) {
        Intrinsics.checkNotNullParameter(__db, "__db");
        this.__db = __db;
        this.__insertAdapterOfTrackUserEntity = new EntityInsertAdapter<TrackUserEntity>() {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `track_user` (`user_key`,`rating`,`favorite`,`play_count`,`last_played_at`,`position`,`skip_count`,`last_skipped_at`,`updated_at`,`origin_kind`,`match_key`,`duration_ms`,`title_override`,`artist_override`,`album_artist_override`,`album_override`,`genre_override`,`year_override`,`track_no_override`,`disc_no_override`,`composer_override`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SQLiteStatement statement, TrackUserEntity entity) {
                // Parameters follow the column list in createQuery one to one, from 1 to 21, so a
                // new column has to go into both at the same position.
                statement.bindText(1, entity.getUserKey());
                statement.bindLong(2, (long) entity.getRating());
                // Booleans are stored as 1 or 0, which matches the != 0 test used when rows are
                // read back.
                statement.bindLong(3, entity.getFavorite() ? 1L : 0L);
                statement.bindLong(4, (long) entity.getPlayCount());
                statement.bindLong(5, entity.getLastPlayedAt());
                statement.bindLong(6, entity.getPosition());
                statement.bindLong(7, (long) entity.getSkipCount());
                statement.bindLong(8, entity.getLastSkippedAt());
                statement.bindLong(9, entity.getUpdatedAt());
                // Only the nullable fields, 10 to 21, go through the OrNull binders.
                bindTextOrNull(statement, 10, entity.getOriginKind());
                bindTextOrNull(statement, 11, entity.getMatchKey());
                bindLongOrNull(statement, 12, entity.getDurationMs());
                bindTextOrNull(statement, 13, entity.getTitleOverride());
                bindTextOrNull(statement, 14, entity.getArtistOverride());
                bindTextOrNull(statement, 15, entity.getAlbumArtistOverride());
                bindTextOrNull(statement, 16, entity.getAlbumOverride());
                bindTextOrNull(statement, 17, entity.getGenreOverride());
                // The Int overrides are cast to long only when present, because unboxing a null
                // Integer in the cast would throw NullPointerException.
                bindLongOrNull(statement, 18, entity.getYearOverride() == null ? null : (long) entity.getYearOverride());
                bindLongOrNull(statement, 19, entity.getTrackNoOverride() == null ? null : (long) entity.getTrackNoOverride());
                bindLongOrNull(statement, 20, entity.getDiscNoOverride() == null ? null : (long) entity.getDiscNoOverride());
                bindTextOrNull(statement, 21, entity.getComposerOverride());
            }
        };
        this.__insertAdapterOfLyricsEntity = new EntityInsertAdapter<LyricsEntity>() {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `lyrics` (`user_key`,`json`,`user_edited`) VALUES (?,?,?)";
            }

            @Override
            protected void bind(SQLiteStatement statement, LyricsEntity entity) {
                // A second insert under the same user key replaces the whole lyrics row, so json
                // and user_edited are overwritten together.
                statement.bindText(1, entity.getUserKey());
                statement.bindText(2, entity.getJson());
                statement.bindLong(3, entity.getUserEdited() ? 1L : 0L);
            }
        };
        this.__insertAdapterOfPlayEventEntity = new EntityInsertAdapter<PlayEventEntity>() {
            @Override
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next id.
                return "INSERT OR ABORT INTO `play_event` (`id`,`user_key`,`track_id`,`started_at`,`listened_ms`,`duration_ms`,`completed`,`skipped`,`context`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SQLiteStatement statement, PlayEventEntity entity) {
                // Together with the nullif in the query, an id of 0 asks SQLite for a new row id.
                // For example, an event with id 0 gets the next id, while id 7 is stored as 7 and
                // aborts if an event 7 already exists.
                statement.bindLong(1, entity.getId());
                statement.bindText(2, entity.getUserKey());
                // track_id and duration_ms may be NULL; user_key is always bound as text.
                bindTextOrNull(statement, 3, entity.getTrackId());
                statement.bindLong(4, entity.getStartedAt());
                statement.bindLong(5, entity.getListenedMs());
                bindLongOrNull(statement, 6, entity.getDurationMs());
                statement.bindLong(7, entity.getCompleted() ? 1L : 0L);
                statement.bindLong(8, entity.getSkipped() ? 1L : 0L);
                bindTextOrNull(statement, 9, entity.getContext());
            }
        };
    }

    // ── user key moves ──────────────────────────────────────────────────────────────────────
    // track_user and lyrics have the user key as primary key: UPDATE OR IGNORE leaves a row under
    // oldKey when newKey already has one, and the callers delete or merge what stays.

    @Override
    protected void updateUserKey(String oldKey, String newKey) {
        // Because user_key is the primary key of track_user, at most one row moves.
        runKeyUpdate("UPDATE OR IGNORE track_user SET user_key = ? WHERE user_key = ?", oldKey, newKey);
    }

    /**
     * Same single-row move for the lyrics stored under oldKey.
     */
    @Override
    protected void updateLyricsKey(String oldKey, String newKey) {
        runKeyUpdate("UPDATE OR IGNORE lyrics SET user_key = ? WHERE user_key = ?", oldKey, newKey);
    }

    /**
     * A plain UPDATE, so every event recorded under oldKey moves, however many there are; an
     * oldKey with no events changes nothing.
     */
    @Override
    protected void updatePlayEventKey(String oldKey, String newKey) {
        runKeyUpdate("UPDATE play_event SET user_key = ? WHERE user_key = ?", oldKey, newKey);
    }

    /**
     * Repoints every track row that carries oldKey, so afterwards trackUserRows joins those tracks
     * to the newKey user row.
     */
    @Override
    protected void updateTrackKey(String oldKey, String newKey) {
        runKeyUpdate("UPDATE track SET user_key = ? WHERE user_key = ?", oldKey, newKey);
    }

    /**
     * Also a plain UPDATE, so all items under oldKey move at once.
     */
    @Override
    protected void updatePlaylistItemsKey(String oldKey, String newKey) {
        // Playlist items refer to tracks through their user key.
        runKeyUpdate("UPDATE playlist_item SET user_key = ? WHERE user_key = ?", oldKey, newKey);
    }

    /**
     * Shared by the five key moves. It prepares the given UPDATE, binds both keys and steps it
     * once inside a write transaction; a null key is rejected before the connection is used.
     */
    private void runKeyUpdate(final String _sql, final String oldKey, final String newKey) {
        Intrinsics.checkNotNullParameter(oldKey, "oldKey");
        Intrinsics.checkNotNullParameter(newKey, "newKey");
        // newKey is bound at 1 (SET), oldKey at 2 (WHERE).
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                _stmt.bindText(1, newKey);
                _stmt.bindText(2, oldKey);
                // One step runs the whole UPDATE. It returns no rows, so the result of step is not
                // checked.
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        });
    }

    /**
     * Wrapping the base call in one write transaction means everything it writes commits together,
     * or rolls back together if it throws.
     */
    @Override
    public void renameUserKey(final String oldKey, final String newKey) {
        // Runs the base implementation inside one write transaction; the call has to go through
        // super, a plain call would re-enter this override.
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            UserDaoImpl.super.renameUserKey(oldKey, newKey);
            return Unit.INSTANCE;
        });
    }

    /**
     * Same transactional wrapping as renameUserKey, applied to the base merge.
     */
    @Override
    public void mergeUserKey(final String oldKey, final String newKey) {
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            UserDaoImpl.super.mergeUserKey(oldKey, newKey);
            return Unit.INSTANCE;
        });
    }

    /**
     * Same transactional wrapping, applied to the base rekey.
     */
    @Override
    public void rekey(final String oldKey, final String newKey) {
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            UserDaoImpl.super.rekey(oldKey, newKey);
            return Unit.INSTANCE;
        });
    }

    // ── track_user ──────────────────────────────────────────────────────────────────────────

    @Override
    public void insertUser(final TrackUserEntity user) {
        // A row with the same user key is replaced whole, so each column takes the value of the
        // entity passed in, including defaults such as rating 0.
        Intrinsics.checkNotNullParameter(user, "user");
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            __insertAdapterOfTrackUserEntity.insert((SQLiteConnection) _connection, user);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void insertUsers(final List<TrackUserEntity> users) {
        // All rows go in under one transaction, so an exception partway through rolls back the
        // rows inserted before it.
        Intrinsics.checkNotNullParameter(users, "users");
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            __insertAdapterOfTrackUserEntity.insert((SQLiteConnection) _connection, users);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void deleteUser(final String userKey) {
        // Only the track_user row is removed; lyrics and play events under the same key stay, and
        // deleteLyrics handles lyrics.
        Intrinsics.checkNotNullParameter(userKey, "userKey");
        runKeyDelete("DELETE FROM track_user WHERE user_key = ?", userKey);
    }

    @Override
    public List<TrackUserEntity> getAllUsers() {
        // With null args nothing is bound, and every track_user row is mapped.
        return queryUsers("SELECT * FROM track_user", null);
    }

    @Override
    public int countUsers() {
        // queryCount falls back to 0 if the statement yields no row.
        return queryCount("SELECT COUNT(*) FROM track_user");
    }

    @Override
    public List<String> getAllUserKeys() {
        // Reads only the key column, at position 0, without the full row mapping of queryUsers.
        // The query has no ORDER BY, so the keys come in whatever order SQLite returns them.
        final String _sql = "SELECT user_key FROM track_user";
        return (List<String>) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                List<String> _result = new ArrayList<>();
                while (_stmt.step()) {
                    _result.add(_stmt.getText(0));
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public TrackUserEntity getUser(final String userKey) {
        Intrinsics.checkNotNullParameter(userKey, "userKey");
        // user_key is the primary key, so the list holds zero or one row, and zero rows give null.
        List<TrackUserEntity> rows = queryUsers("SELECT * FROM track_user WHERE user_key = ?", java.util.Collections.singletonList(userKey));
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    protected List<TrackUserEntity> queryUsersByKeys(final List<String> userKeys) {
        // One placeholder per key, bound in list order; three keys give IN (?,?,?). Keys with no
        // row are simply absent, so the result can be shorter than userKeys.
        return queryUsers(inQuery("SELECT * FROM track_user WHERE user_key IN (", userKeys.size()), userKeys);
    }

    @Override
    protected List<TrackUserEntity> queryByMatchKeys(final List<String> matchKeys) {
        // Same shape keyed on match_key. A row whose match_key is NULL never satisfies IN, so it
        // is never returned.
        return queryUsers(inQuery("SELECT * FROM track_user WHERE match_key IN (", matchKeys.size()), matchKeys);
    }

    @Override
    public List<TrackUserRow> trackUserRows() {
        // One row per track that has a user row; tracks sharing a user key each get their own.
        final String _sql = "SELECT t.id, u.rating, u.favorite, u.play_count, u.last_played_at, u.position FROM track t JOIN track_user u ON u.user_key = t.user_key";
        return (List<TrackUserRow>) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                List<TrackUserRow> _result = new ArrayList<>();
                while (_stmt.step()) {
                    // Columns are read by position in SELECT order: 0 id, 1 rating, 2 favorite
                    // (nonzero is true), 3 play_count, 4 last_played_at, 5 position. rating and
                    // play_count are narrowed to int.
                    _result.add(new TrackUserRow(_stmt.getText(0), (int) _stmt.getLong(1), _stmt.getLong(2) != 0,
                            (int) _stmt.getLong(3), _stmt.getLong(4), _stmt.getLong(5)));
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public List<TrackUserEntity> detachedUserRows() {
        // The complement of the join in trackUserRows: user rows whose key no track carries, such
        // as a user row whose track was deleted.
        return queryUsers("SELECT * FROM track_user u WHERE NOT EXISTS (SELECT 1 FROM track t WHERE t.user_key = u.user_key)", null);
    }

    /** Runs [_sql] with [args] bound as text from index 1 (none when null) and reads track_user rows. */
    private List<TrackUserEntity> queryUsers(final String _sql, final List<String> args) {
        // Column indices are looked up by name once, before stepping, so any SELECT that returns
        // every track_user column works, in any column order. A missing column makes
        // getColumnIndexOrThrow throw before any row is read.
        return (List<TrackUserEntity>) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                // Arguments must be bound before the first step.
                bindTexts(_stmt, args);
                final int _userKey = getColumnIndexOrThrow(_stmt, "user_key");
                final int _rating = getColumnIndexOrThrow(_stmt, "rating");
                final int _favorite = getColumnIndexOrThrow(_stmt, "favorite");
                final int _playCount = getColumnIndexOrThrow(_stmt, "play_count");
                final int _lastPlayedAt = getColumnIndexOrThrow(_stmt, "last_played_at");
                final int _position = getColumnIndexOrThrow(_stmt, "position");
                final int _skipCount = getColumnIndexOrThrow(_stmt, "skip_count");
                final int _lastSkippedAt = getColumnIndexOrThrow(_stmt, "last_skipped_at");
                final int _updatedAt = getColumnIndexOrThrow(_stmt, "updated_at");
                final int _originKind = getColumnIndexOrThrow(_stmt, "origin_kind");
                final int _matchKey = getColumnIndexOrThrow(_stmt, "match_key");
                final int _durationMs = getColumnIndexOrThrow(_stmt, "duration_ms");
                final int _titleOverride = getColumnIndexOrThrow(_stmt, "title_override");
                final int _artistOverride = getColumnIndexOrThrow(_stmt, "artist_override");
                final int _albumArtistOverride = getColumnIndexOrThrow(_stmt, "album_artist_override");
                final int _albumOverride = getColumnIndexOrThrow(_stmt, "album_override");
                final int _genreOverride = getColumnIndexOrThrow(_stmt, "genre_override");
                final int _yearOverride = getColumnIndexOrThrow(_stmt, "year_override");
                final int _trackNoOverride = getColumnIndexOrThrow(_stmt, "track_no_override");
                final int _discNoOverride = getColumnIndexOrThrow(_stmt, "disc_no_override");
                final int _composerOverride = getColumnIndexOrThrow(_stmt, "composer_override");
                List<TrackUserEntity> _result = new ArrayList<>();
                // Non-null columns are read directly, and favorite maps nonzero to true.
                // duration_ms is tested with isNull first so that NULL stays null instead of
                // reading as 0.
                while (_stmt.step()) {
                    _result.add(new TrackUserEntity(
                            _stmt.getText(_userKey),
                            (int) _stmt.getLong(_rating),
                            _stmt.getLong(_favorite) != 0,
                            (int) _stmt.getLong(_playCount),
                            _stmt.getLong(_lastPlayedAt),
                            _stmt.getLong(_position),
                            (int) _stmt.getLong(_skipCount),
                            _stmt.getLong(_lastSkippedAt),
                            _stmt.getLong(_updatedAt),
                            textOrNull(_stmt, _originKind),
                            textOrNull(_stmt, _matchKey),
                            _stmt.isNull(_durationMs) ? null : _stmt.getLong(_durationMs),
                            textOrNull(_stmt, _titleOverride),
                            textOrNull(_stmt, _artistOverride),
                            textOrNull(_stmt, _albumArtistOverride),
                            textOrNull(_stmt, _albumOverride),
                            textOrNull(_stmt, _genreOverride),
                            intOrNull(_stmt, _yearOverride),
                            intOrNull(_stmt, _trackNoOverride),
                            intOrNull(_stmt, _discNoOverride),
                            textOrNull(_stmt, _composerOverride)));
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    // ── lyrics ──────────────────────────────────────────────────────────────────────────────

    @Override
    public void insertLyrics(final LyricsEntity lyrics) {
        Intrinsics.checkNotNullParameter(lyrics, "lyrics");
        // Replaces any lyrics already stored under the same user key.
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            __insertAdapterOfLyricsEntity.insert((SQLiteConnection) _connection, lyrics);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void deleteLyrics(final String userKey) {
        Intrinsics.checkNotNullParameter(userKey, "userKey");
        // A key with no lyrics row deletes nothing.
        runKeyDelete("DELETE FROM lyrics WHERE user_key = ?", userKey);
    }

    @Override
    public LyricsEntity getLyrics(final String userKey) {
        Intrinsics.checkNotNullParameter(userKey, "userKey");
        // lyrics is keyed by user_key, so there is at most one row; none gives null.
        List<LyricsEntity> rows = queryLyrics("SELECT * FROM lyrics WHERE user_key = ?", java.util.Collections.singletonList(userKey));
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    protected List<LyricsEntity> queryLyricsByKeys(final List<String> userKeys) {
        // Same IN-list construction as queryUsersByKeys; keys with no lyrics are absent from the
        // result.
        return queryLyrics(inQuery("SELECT * FROM lyrics WHERE user_key IN (", userKeys.size()), userKeys);
    }

    private List<LyricsEntity> queryLyrics(final String _sql, final List<String> args) {
        // Built like queryUsers: bind, resolve the three column indices by name, then step.
        // user_edited is true when nonzero.
        return (List<LyricsEntity>) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                bindTexts(_stmt, args);
                final int _userKey = getColumnIndexOrThrow(_stmt, "user_key");
                final int _json = getColumnIndexOrThrow(_stmt, "json");
                final int _userEdited = getColumnIndexOrThrow(_stmt, "user_edited");
                List<LyricsEntity> _result = new ArrayList<>();
                while (_stmt.step()) {
                    _result.add(new LyricsEntity(_stmt.getText(_userKey), _stmt.getText(_json), _stmt.getLong(_userEdited) != 0));
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    // ── play_event ──────────────────────────────────────────────────────────────────────────

    @Override
    public long insertPlayEvent(final PlayEventEntity playEvent) {
        Intrinsics.checkNotNullParameter(playEvent, "playEvent");
        // Returns the row id of the new event.
        return ((Number) DBUtil.performBlocking(this.__db, false, true, _connection ->
                __insertAdapterOfPlayEventEntity.insertAndReturnId((SQLiteConnection) _connection, playEvent))).longValue();
    }

    @Override
    public int countPlayEvents() {
        // Counts events across all user keys.
        return queryCount("SELECT COUNT(*) FROM play_event");
    }

    // ── shared helpers ──────────────────────────────────────────────────────────────────────

    private void runKeyDelete(final String _sql, final String key) {
        // Shared by deleteUser and deleteLyrics. It binds the key at 1 and steps once, so a key
        // with no row deletes nothing and raises no error.
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                _stmt.bindText(1, key);
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        });
    }

    private int queryCount(final String _sql) {
        return ((Number) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                // COUNT(*) yields one row even for an empty table, so the 0 fallback only covers a
                // statement that returns no row at all.
                return _stmt.step() ? (int) _stmt.getLong(0) : 0;
            } finally {
                _stmt.close();
            }
        })).intValue();
    }

    /** [prefix] followed by [count] placeholders and a closing parenthesis. */
    private static String inQuery(String prefix, int count) {
        // For the prefix "... IN (" and a count of 2 this gives "... IN (?,?)". The placeholders
        // are anonymous, so bindTexts fills them by position.
        StringBuilder _sql = new StringBuilder(prefix);
        StringUtil.appendPlaceholders(_sql, count);
        _sql.append(")");
        return _sql.toString();
    }

    private static void bindTexts(SQLiteStatement _stmt, List<String> args) {
        // null means the query has no parameters, as in getAllUsers.
        if (args == null) return;
        // SQLite parameters are 1-based. The number of args must match the placeholders, which
        // inQuery guarantees by using the list's size.
        int _argIndex = 1;
        for (String _item : args) {
            _stmt.bindText(_argIndex, _item);
            _argIndex++;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Public constructor that takes Kotlin's default-argument marker, ignores it and delegates
         * to the private one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns an empty list: no type converters are reported for this DAO.
         */
        public final List getRequiredConverters() {
            return kotlin.collections.CollectionsKt.emptyList();
        }
    }
}
