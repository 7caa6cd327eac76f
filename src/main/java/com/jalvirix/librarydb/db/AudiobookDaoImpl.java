package com.jalvirix.librarydb.db;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import static androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow;

/**
 * Reads the audiobook table. Each method prepares its statement inside the callback and closes it
 * in finally.
 */
public final class AudiobookDaoImpl extends AudiobookDao {
    public static final Companion Companion = new Companion(null);
    private final RoomDatabase __db;

    public AudiobookDaoImpl(RoomDatabase __db) {
        Intrinsics.checkNotNullParameter(__db, "__db");
        this.__db = __db;
    }

    @Override
    public AudiobookEntity book(final String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        final String _sql = "SELECT * FROM audiobook WHERE id = ?";
        return (AudiobookEntity) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                _stmt.bindText(1, id);
                return _stmt.step() ? readAudiobook(_stmt) : null;
            } finally {
                _stmt.close();
            }
        });
    }

    /** Reads the current row of a SELECT * over audiobook, resolving the columns by name. */
    private static AudiobookEntity readAudiobook(SQLiteStatement _stmt) {
        final int _id = getColumnIndexOrThrow(_stmt, "id");
        final int _source = getColumnIndexOrThrow(_stmt, "source");
        final int _sourceId = getColumnIndexOrThrow(_stmt, "source_id");
        final int _sourceUri = getColumnIndexOrThrow(_stmt, "source_uri");
        final int _sourceTreeUri = getColumnIndexOrThrow(_stmt, "source_tree_uri");
        final int _remoteScope = getColumnIndexOrThrow(_stmt, "remote_scope");
        final int _title = getColumnIndexOrThrow(_stmt, "title");
        final int _author = getColumnIndexOrThrow(_stmt, "author");
        final int _description = getColumnIndexOrThrow(_stmt, "description");
        final int _language = getColumnIndexOrThrow(_stmt, "language");
        final int _year = getColumnIndexOrThrow(_stmt, "year");
        final int _numSections = getColumnIndexOrThrow(_stmt, "num_sections");
        final int _totalDurationMs = getColumnIndexOrThrow(_stmt, "total_duration_ms");
        final int _coverUrl = getColumnIndexOrThrow(_stmt, "cover_url");
        final int _addedAt = getColumnIndexOrThrow(_stmt, "added_at");
        final int _updatedAt = getColumnIndexOrThrow(_stmt, "updated_at");
        final int _lastChapterId = getColumnIndexOrThrow(_stmt, "last_chapter_id");
        final int _lastPositionMs = getColumnIndexOrThrow(_stmt, "last_position_ms");
        final int _lastPlayedAt = getColumnIndexOrThrow(_stmt, "last_played_at");
        final int _completed = getColumnIndexOrThrow(_stmt, "completed");
        final int _playbackSpeed = getColumnIndexOrThrow(_stmt, "playback_speed");
        final int _unavailable = getColumnIndexOrThrow(_stmt, "unavailable");
        final int _extraJson = getColumnIndexOrThrow(_stmt, "extra_json");
        return new AudiobookEntity(
                _stmt.getText(_id),
                _stmt.getText(_source),
                textOrNull(_stmt, _sourceId),
                textOrNull(_stmt, _sourceUri),
                textOrNull(_stmt, _sourceTreeUri),
                textOrNull(_stmt, _remoteScope),
                _stmt.getText(_title),
                textOrNull(_stmt, _author),
                textOrNull(_stmt, _description),
                textOrNull(_stmt, _language),
                textOrNull(_stmt, _year),
                (int) _stmt.getLong(_numSections),
                _stmt.getLong(_totalDurationMs),
                textOrNull(_stmt, _coverUrl),
                _stmt.getLong(_addedAt),
                _stmt.getLong(_updatedAt),
                textOrNull(_stmt, _lastChapterId),
                _stmt.getLong(_lastPositionMs),
                _stmt.getLong(_lastPlayedAt),
                _stmt.getLong(_completed) != 0,
                _stmt.isNull(_playbackSpeed) ? null : _stmt.getDouble(_playbackSpeed),
                _stmt.isNull(_unavailable) ? null : _stmt.getLong(_unavailable) != 0,
                textOrNull(_stmt, _extraJson));
    }

    private static String textOrNull(SQLiteStatement _stmt, int index) {
        return _stmt.isNull(index) ? null : _stmt.getText(index);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final List getRequiredConverters() {
            return kotlin.collections.CollectionsKt.emptyList();
        }
    }
}
