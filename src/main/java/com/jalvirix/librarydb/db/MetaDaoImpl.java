/*
 * Room-style data access over two tables: meta, with text keys and long values, and
 * pending_recompute, with kind and key pairs. Each method prepares a statement inside
 * DBUtil.performBlocking, binds its arguments by 1-based index, steps the statement and closes it
 * in a finally block. Reads pass read-only true with no transaction. Writes pass read-only false
 * and ask for a transaction. Prefix lookups compare the start of each key literally, and pending
 * rows are inserted through PendingRecomputeBinder.
 */
package com.jalvirix.librarydb.db;

import androidx.room.RoomDatabase;
import androidx.room.EntityInsertAdapter;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.SQLiteStatement;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MetaDaoImpl extends MetaDao {
    public static final Companion Companion = new Companion(null);
    private final RoomDatabase __db;
    /**
     * One binder per DAO instance, reused by every insertRecomputes call.
     */
    private final EntityInsertAdapter __insertAdapterOfPendingRecomputeEntity;

    public MetaDaoImpl(RoomDatabase __db) {
        Intrinsics.checkNotNullParameter(__db, "__db");
        this.__db = __db;
        this.__insertAdapterOfPendingRecomputeEntity = new PendingRecomputeBinder();
    }

    @Override
    protected void deleteBatch(String kind, final List<String> keys) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(keys, "keys");
        StringBuilder __sql = new StringBuilder();
        __sql.append("DELETE FROM pending_recompute WHERE kind = ").append("?").append(" AND `key` IN (");
        // one placeholder per key
        StringUtil.appendPlaceholders(__sql, keys.size());
        __sql.append(")");
        String __query = __sql.toString();
        Intrinsics.checkNotNullExpressionValue(__query, "toString(...)");
        final String _sql = __query;
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindText(_argIndex, kind);
                // Keys start at index 2 because index 1 holds kind. For example, keys a, b and c
                // produce IN (?,?,?), with kind bound at 1 and a, b, c at 2, 3 and 4.
                _argIndex = 2;
                for (String _item : keys) {
                    _stmt.bindText(_argIndex, _item);
                    ++_argIndex;
                }
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public int count() {
        final String _sql = "SELECT COUNT(*) FROM pending_recompute";
        return ((Number) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _result;
                // COUNT(*) yields one row even on an empty table, so the else branch only serves
                // as a fallback that returns 0.
                if (_stmt.step()) {
                    // The 64-bit count is narrowed to int.
                    _result = (int) _stmt.getLong(0);
                } else {
                    _result = 0;
                }
                return _result;
            } finally {
                _stmt.close();
            }
        })).intValue();
    }

    @Override
    public void deleteByPrefix(final String prefix) {
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        // substr takes the first length(prefix) characters of each key and compares them to the
        // prefix, so % and _ are plain characters here, unlike in LIKE. For example, prefix art:
        // deletes art:1 and art: but not arts.
        final String _sql = "DELETE FROM meta WHERE substr(`key`, 1, length(?)) = ?";
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindText(_argIndex, prefix);
                _argIndex = 2;
                // The same prefix is bound twice: once for the length and once for the comparison.
                _stmt.bindText(_argIndex, prefix);
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public List<String> listKeys(String kind) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        // Rows are filtered only by kind and sorted by key in ascending order. When no row
        // matches, the result is an empty list, not null.
        final String _sql = "SELECT `key` FROM pending_recompute WHERE kind = ? ORDER BY `key`";
        return (List) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindText(_argIndex, kind);
                List<String> _result = new ArrayList();
                while (_stmt.step()) {
                    String _item;
                    _item = _stmt.getText(0);
                    _result.add(_item);
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    protected String firstKeyWithPrefix(String prefix) {
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        // ORDER BY with LIMIT 1 returns the lowest matching key in SQLite text order, which
        // compares character by character. With keys p2 and p10 and prefix p, it returns p10.
        final String _sql = "SELECT `key` FROM meta WHERE substr(`key`, 1, length(?)) = ? ORDER BY `key` LIMIT 1";
        return (String) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindText(_argIndex, prefix);
                _argIndex = 2;
                _stmt.bindText(_argIndex, prefix);
                String _result;
                if (_stmt.step()) {
                    String _tmp;
                    // The result is null both when no key matches and when the selected column is
                    // NULL.
                    if (_stmt.isNull(0)) {
                        _tmp = null;
                    } else {
                        _tmp = _stmt.getText(0);
                    }
                    _result = _tmp;
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    protected Long getNumber(String prefix) {
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        // Uses the same prefix match and order as firstKeyWithPrefix but returns the value of the
        // lowest matching key. It gives null both when no key matches and when that value is NULL.
        final String _sql = "SELECT value FROM meta WHERE substr(`key`, 1, length(?)) = ? ORDER BY `key` LIMIT 1";
        return (Long) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindText(_argIndex, prefix);
                _argIndex = 2;
                _stmt.bindText(_argIndex, prefix);
                Long _result;
                if (_stmt.step()) {
                    Long _tmp;
                    if (_stmt.isNull(0)) {
                        _tmp = null;
                    } else {
                        _tmp = (Long)_stmt.getLong(0);
                    }
                    _result = _tmp;
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public Long getLong(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Exact key match. An absent key and a NULL value both come back as null, so callers
        // cannot tell the two apart.
        final String _sql = "SELECT value FROM meta WHERE `key` = ?";
        return (Long) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindText(_argIndex, key);
                Long _result;
                if (_stmt.step()) {
                    Long _tmp;
                    if (_stmt.isNull(0)) {
                        _tmp = null;
                    } else {
                        _tmp = (Long)_stmt.getLong(0);
                    }
                    _result = _tmp;
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    protected void incrementValue(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // The UPDATE only touches a row that already exists: an absent key creates nothing and
        // changes nothing. Under SQL arithmetic a NULL value stays NULL after adding 1.
        final String _sql = "UPDATE meta SET value = value + 1 WHERE `key` = ?";
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindText(_argIndex, key);
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void insertRecomputes(final List<PendingRecomputeEntity> rows) {
        Intrinsics.checkNotNullParameter(rows, "rows");
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            // The whole list goes through the binder inside one performBlocking block. Rows that
            // hit a constraint conflict are skipped by INSERT OR IGNORE instead of aborting the
            // batch.
            __insertAdapterOfPendingRecomputeEntity.insert(_connection, rows);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void putLong(String key, final long value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // OR REPLACE deletes any row that conflicts with the new one before inserting. When key is
        // unique, this writes the value whether or not the key already exists.
        final String _sql = "INSERT OR REPLACE INTO meta(`key`, value) VALUES (?, ?)";
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindText(_argIndex, key);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, value);
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        });
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * No type converters are needed, so this returns an empty list.
         */
        public final List getRequiredConverters() {
            return kotlin.collections.CollectionsKt.emptyList();
        }
    }
}
