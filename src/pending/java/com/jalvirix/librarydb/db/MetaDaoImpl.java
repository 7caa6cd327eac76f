package com.jalvirix.librarydb.db;

import androidx.room.f0_2;
import androidx.room.i_2;

import f8.q_2;

import java.util.ArrayList;
import java.util.List;

import o3.b_2;
import o3.p_2;

import q3.d_2;

import v8.g_2;
import v8.l_2;

/**
 * Reads and writes the meta key/value table and the pending_recompute table. Each method prepares
 * its statement inside the callback and closes it in finally, so a failing step still closes the
 * statement.
 */
public final class MetaDaoImpl extends MetaDao {
    public static final Companion Companion = new Companion(null);
    private final f0_2 __db;
    private final i_2 __insertAdapterOfPendingRecomputeEntity;

    public MetaDaoImpl(f0_2 __db) {
        l_2.g(__db, "__db");
        this.__db = __db;
        this.__insertAdapterOfPendingRecomputeEntity = new PendingRecomputeBinder();
    }

    @Override
    protected void deleteBatch(String kind, final List<String> keys) {
        l_2.g(kind, "kind");
        l_2.g(keys, "keys");
        StringBuilder __sql = new StringBuilder();
        // The statement takes keys.size() + 1 parameters: kind first, then the keys in list order.
        // For example, 900 keys give 901 parameters.
        __sql.append("DELETE FROM pending_recompute WHERE kind = ").append("?").append(" AND `key` IN (");
        // one placeholder per key
        p_2.a(__sql, keys.size());
        __sql.append(")");
        String __query = __sql.toString();
        l_2.f(__query, "toString(...)");
        final String _sql = __query;
        b_2.d(this.__db, false, true, _connection -> {
            l_2.g(_connection, "_connection");
            d_2 _stmt = _connection.L0(_sql);
            try {
                int _argIndex = 1;
                _stmt.M(_argIndex, kind);
                _argIndex = 2;
                for (String _item : keys) {
                    _stmt.M(_argIndex, _item);
                    ++_argIndex;
                }
                _stmt.G0();
                return q_2.a;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public int count() {
        // COUNT(*) returns one row even on an empty table, so the else branch only covers a
        // missing row. The long is narrowed to int, so a count beyond Integer.MAX_VALUE would
        // wrap.
        final String _sql = "SELECT COUNT(*) FROM pending_recompute";
        return ((Number) b_2.d(this.__db, true, false, _connection -> {
            l_2.g(_connection, "_connection");
            d_2 _stmt = _connection.L0(_sql);
            try {
                int _result;
                if (_stmt.G0()) {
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
        l_2.g(prefix, "prefix");
        // This is a prefix match through substr, not LIKE, so % and _ in the prefix match
        // literally. The prefix is bound twice, once for length(?) and once for the comparison. An
        // empty prefix matches every non-null key and clears the table.
        final String _sql = "DELETE FROM meta WHERE substr(`key`, 1, length(?)) = ?";
        b_2.d(this.__db, false, true, _connection -> {
            l_2.g(_connection, "_connection");
            d_2 _stmt = _connection.L0(_sql);
            try {
                int _argIndex = 1;
                _stmt.M(_argIndex, prefix);
                _argIndex = 2;
                _stmt.M(_argIndex, prefix);
                _stmt.G0();
                return q_2.a;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public List<String> listKeys(String kind) {
        l_2.g(kind, "kind");
        // Keys come back sorted. An unknown kind gives an empty list, not null.
        final String _sql = "SELECT `key` FROM pending_recompute WHERE kind = ? ORDER BY `key`";
        return (List) b_2.d(this.__db, true, false, _connection -> {
            l_2.g(_connection, "_connection");
            d_2 _stmt = _connection.L0(_sql);
            try {
                int _argIndex = 1;
                _stmt.M(_argIndex, kind);
                List<String> _result = new ArrayList();
                while (_stmt.G0()) {
                    String _item;
                    _item = _stmt.j0(0);
                    _result.add(_item);
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    protected String getText(String prefix) {
        l_2.g(prefix, "prefix");
        // This selects the key itself, not its value. It returns the smallest key that starts with
        // the prefix, or null when nothing matches.
        final String _sql = "SELECT `key` FROM meta WHERE substr(`key`, 1, length(?)) = ? ORDER BY `key` LIMIT 1";
        return (String) b_2.d(this.__db, true, false, _connection -> {
            l_2.g(_connection, "_connection");
            d_2 _stmt = _connection.L0(_sql);
            try {
                int _argIndex = 1;
                _stmt.M(_argIndex, prefix);
                _argIndex = 2;
                _stmt.M(_argIndex, prefix);
                String _result;
                if (_stmt.G0()) {
                    String _tmp;
                    if (_stmt.isNull(0)) {
                        _tmp = null;
                    } else {
                        _tmp = _stmt.j0(0);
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
        l_2.g(prefix, "prefix");
        // With several matches, the value of the smallest matching key is returned. Null means
        // either no match or a stored NULL.
        final String _sql = "SELECT value FROM meta WHERE substr(`key`, 1, length(?)) = ? ORDER BY `key` LIMIT 1";
        return (Long) b_2.d(this.__db, true, false, _connection -> {
            l_2.g(_connection, "_connection");
            d_2 _stmt = _connection.L0(_sql);
            try {
                int _argIndex = 1;
                _stmt.M(_argIndex, prefix);
                _argIndex = 2;
                _stmt.M(_argIndex, prefix);
                Long _result;
                if (_stmt.G0()) {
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
        l_2.g(key, "key");
        // This is an exact-key lookup. Null covers both a missing row and a stored NULL, and
        // callers cannot tell the two apart.
        final String _sql = "SELECT value FROM meta WHERE `key` = ?";
        return (Long) b_2.d(this.__db, true, false, _connection -> {
            l_2.g(_connection, "_connection");
            d_2 _stmt = _connection.L0(_sql);
            try {
                int _argIndex = 1;
                _stmt.M(_argIndex, key);
                Long _result;
                if (_stmt.G0()) {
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
    protected void ensureRow(String key) {
        l_2.g(key, "key");
        // This only bumps an existing row. An absent key updates nothing and no row is inserted. A
        // NULL value stays NULL, because NULL + 1 is NULL.
        final String _sql = "UPDATE meta SET value = value + 1 WHERE `key` = ?";
        b_2.d(this.__db, false, true, _connection -> {
            l_2.g(_connection, "_connection");
            d_2 _stmt = _connection.L0(_sql);
            try {
                int _argIndex = 1;
                _stmt.M(_argIndex, key);
                _stmt.G0();
                return q_2.a;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void insertRecomputes(final List<PendingRecomputeEntity> rows) {
        l_2.g(rows, "rows");
        // Rows go through PendingRecomputeBinder's INSERT OR IGNORE, so a row that would break a
        // constraint is skipped rather than failing the whole list.
        b_2.d(this.__db, false, true, _connection -> {
            l_2.g(_connection, "_connection");
            __insertAdapterOfPendingRecomputeEntity.c(_connection, rows);
            return q_2.a;
        });
    }

    @Override
    public void putLong(String key, final long value) {
        l_2.g(key, "key");
        // On a uniqueness conflict, REPLACE deletes the old row and inserts this one, so the last
        // write for a key wins.
        final String _sql = "INSERT OR REPLACE INTO meta(`key`, value) VALUES (?, ?)";
        b_2.d(this.__db, false, true, _connection -> {
            l_2.g(_connection, "_connection");
            d_2 _stmt = _connection.L0(_sql);
            try {
                int _argIndex = 1;
                _stmt.M(_argIndex, key);
                _argIndex = 2;
                _stmt.b(_argIndex, value);
                _stmt.G0();
                return q_2.a;
            } finally {
                _stmt.close();
            }
        });
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }

        public final List getRequiredConverters() {
            return g8.p_2.k();
        }
    }
}
