/*
 * Maps the three audiobook tables to and from their entity classes through Room's connection API.
 * Every read prepares SQL on the connection that DBUtil.performBlocking supplies, binds its
 * parameters, steps through the rows and hands each row to readAudiobook, readChapter or
 * readBookmark, which find columns by name. The statement is closed in finally whether or not
 * reading throws. Upserts go through three insert adapters built once in the constructor, and
 * deletes share the execute helper. Reads run read-only outside a transaction, while every write
 * runs on a writable connection inside one.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import static androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow;
import static com.jalvirix.librarydb.db.Binding.bindTextOrNull;
import static com.jalvirix.librarydb.db.Binding.textOrNull;

/**
 * Reads and writes the audiobook, audiobook_chapter and audiobook_bookmark tables. Each method
 * prepares its statement inside the callback and closes it in finally.
 */
public final class AudiobookDaoImpl extends AudiobookDao {
    /**
     * Single shared instance, created with a null marker when the class loads.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * The database through which every method obtains its connection; it is set once in the
     * constructor and shared by all calls.
     */
    private final RoomDatabase __db;
    private final EntityInsertAdapter<AudiobookEntity> __insertAdapterOfAudiobookEntity;
    /**
     * Adapter for chapter upserts; unlike the other two, it is handed a whole list, in
     * upsertChapters.
     */
    private final EntityInsertAdapter<AudiobookChapterEntity> __insertAdapterOfAudiobookChapterEntity;
    private final EntityInsertAdapter<AudiobookBookmarkEntity> __insertAdapterOfAudiobookBookmarkEntity;

    public AudiobookDaoImpl(RoomDatabase __db) {
        // Fails with a NullPointerException before any adapter is built if the database is null.
        Intrinsics.checkNotNullParameter(__db, "__db");
        this.__db = __db;
        this.__insertAdapterOfAudiobookEntity = new EntityInsertAdapter<AudiobookEntity>() {
            @Override
            protected String createQuery() {
                // INSERT OR REPLACE makes this an upsert: on a key conflict SQLite deletes the old
                // row and inserts the new one. Every column is therefore overwritten, including
                // with NULL where the entity field is null. The twenty-three placeholders line up
                // one-for-one with the columns listed.
                return "INSERT OR REPLACE INTO `audiobook` (`id`,`source`,`source_id`,`source_uri`,`source_tree_uri`,`remote_scope`,`title`,`author`,`description`,`language`,`year`,`num_sections`,`total_duration_ms`,`cover_url`,`added_at`,`updated_at`,`last_chapter_id`,`last_position_ms`,`last_played_at`,`completed`,`playback_speed`,`unavailable`,`extra_json`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SQLiteStatement statement, AudiobookEntity entity) {
                // Parameter indexes are 1-based and follow the column list in createQuery, so a
                // column inserted mid-list shifts every index after it.
                statement.bindText(1, entity.getId());
                statement.bindText(2, entity.getSource());
                bindTextOrNull(statement, 3, entity.getSourceId());
                bindTextOrNull(statement, 4, entity.getSourceUri());
                bindTextOrNull(statement, 5, entity.getSourceTreeUri());
                bindTextOrNull(statement, 6, entity.getRemoteScope());
                statement.bindText(7, entity.getTitle());
                bindTextOrNull(statement, 8, entity.getAuthor());
                bindTextOrNull(statement, 9, entity.getDescription());
                bindTextOrNull(statement, 10, entity.getLanguage());
                bindTextOrNull(statement, 11, entity.getYear());
                statement.bindLong(12, entity.getNumSections());
                statement.bindLong(13, entity.getTotalDurationMs());
                bindTextOrNull(statement, 14, entity.getCoverUrl());
                statement.bindLong(15, entity.getAddedAt());
                statement.bindLong(16, entity.getUpdatedAt());
                bindTextOrNull(statement, 17, entity.getLastChapterId());
                statement.bindLong(18, entity.getLastPositionMs());
                statement.bindLong(19, entity.getLastPlayedAt());
                statement.bindLong(20, entity.getCompleted() ? 1 : 0);
                // Speed and unavailability are boxed, so null is bound as SQL NULL rather than as
                // a number; readAudiobook checks isNull to turn it back into null.
                if (entity.getPlaybackSpeed() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindDouble(21, entity.getPlaybackSpeed());
                }
                if (entity.getUnavailable() == null) {
                    statement.bindNull(22);
                } else {
                    // true is stored as 1 and false as 0, while a null, handled above, stays NULL,
                    // giving three distinct states.
                    statement.bindLong(22, entity.getUnavailable() ? 1 : 0);
                }
                bindTextOrNull(statement, 23, entity.getExtraJson());
            }
        };
        this.__insertAdapterOfAudiobookChapterEntity = new EntityInsertAdapter<AudiobookChapterEntity>() {
            @Override
            protected String createQuery() {
                // Same upsert rule as the book query: a chapter with an existing id replaces the
                // whole row.
                return "INSERT OR REPLACE INTO `audiobook_chapter` (`id`,`book_id`,`source_chapter_id`,`chapter_number`,`source_order`,`title`,`source_url`,`start_ms`,`end_ms`,`duration_ms`,`position_ms`,`completed`,`readers`,`local_document_id`,`extra_json`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SQLiteStatement statement, AudiobookChapterEntity entity) {
                statement.bindText(1, entity.getId());
                statement.bindText(2, entity.getBookId());
                bindTextOrNull(statement, 3, entity.getSourceChapterId());
                statement.bindLong(4, entity.getChapterNumber());
                statement.bindLong(5, entity.getSourceOrder());
                statement.bindText(6, entity.getTitle());
                bindTextOrNull(statement, 7, entity.getSourceUrl());
                // A null start or end offset is written as NULL so that readChapter can tell it
                // apart from an offset of 0.
                if (entity.getStartMs() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, entity.getStartMs());
                }
                if (entity.getEndMs() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, entity.getEndMs());
                }
                statement.bindLong(10, entity.getDurationMs());
                statement.bindLong(11, entity.getPositionMs());
                // SQLite has no boolean type, so completed is stored as 1 or 0.
                statement.bindLong(12, entity.getCompleted() ? 1 : 0);
                bindTextOrNull(statement, 13, entity.getReaders());
                bindTextOrNull(statement, 14, entity.getLocalDocumentId());
                bindTextOrNull(statement, 15, entity.getExtraJson());
            }
        };
        this.__insertAdapterOfAudiobookBookmarkEntity = new EntityInsertAdapter<AudiobookBookmarkEntity>() {
            @Override
            protected String createQuery() {
                // Eight placeholders for eight columns; an existing bookmark id is replaced
                // wholesale.
                return "INSERT OR REPLACE INTO `audiobook_bookmark` (`id`,`book_id`,`chapter_id`,`position_ms`,`note`,`created_at`,`updated_at`,`extra_json`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SQLiteStatement statement, AudiobookBookmarkEntity entity) {
                statement.bindText(1, entity.getId());
                statement.bindText(2, entity.getBookId());
                // chapter_id and note are bound with bindText, not bindTextOrNull, matching
                // readBookmark, which reads both with getText.
                statement.bindText(3, entity.getChapterId());
                statement.bindLong(4, entity.getPositionMs());
                statement.bindText(5, entity.getNote());
                statement.bindLong(6, entity.getCreatedAt());
                statement.bindLong(7, entity.getUpdatedAt());
                bindTextOrNull(statement, 8, entity.getExtraJson());
            }
        };
    }

    @Override
    public AudiobookEntity book(final String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        final String _sql = "SELECT * FROM audiobook WHERE id = ?";
        // The true, false arguments ask Room for a read-only connection with no transaction, and
        // the lambda's return value becomes the method's result.
        return (AudiobookEntity) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                _stmt.bindText(1, id);
                // step() returns false when no row matches, which gives null; only the first
                // matching row is read.
                return _stmt.step() ? readAudiobook(_stmt) : null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public List<AudiobookEntity> books() {
        // Most recently played books come first. Books with the same last_played_at fall back to
        // the newer added_at, and id breaks any remaining tie so the order is stable. For example,
        // played times 900, 500 and 500, with added times 10 and 20 on the two 500s, list the 900
        // book first, then the one added at 20, then the one added at 10.
        final String _sql = "SELECT * FROM audiobook ORDER BY last_played_at DESC, added_at DESC, id";
        return (List<AudiobookEntity>) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                // A new list is returned even when no rows match, so callers get an empty list
                // rather than null.
                List<AudiobookEntity> _result = new ArrayList<>();
                while (_stmt.step()) {
                    _result.add(readAudiobook(_stmt));
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public List<String> bookIdsInScope(final String scope) {
        Intrinsics.checkNotNullParameter(scope, "scope");
        // The = comparison never matches a NULL remote_scope, so books saved without a scope are
        // never returned here.
        final String _sql = "SELECT id FROM audiobook WHERE remote_scope = ?";
        return (List<String>) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                _stmt.bindText(1, scope);
                List<String> _result = new ArrayList<>();
                while (_stmt.step()) {
                    // The query selects only id, so that column is always at index 0.
                    _result.add(_stmt.getText(0));
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void upsertBook(final AudiobookEntity book) {
        Intrinsics.checkNotNullParameter(book, "book");
        // The false, true arguments request a writable connection inside a transaction, so the
        // insert commits or rolls back as one unit.
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            __insertAdapterOfAudiobookEntity.insert((SQLiteConnection) _connection, book);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void deleteBook(final String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        // Deletes by id through the shared helper; an id that matches nothing deletes nothing and
        // raises no error.
        execute("DELETE FROM audiobook WHERE id = ?", id);
    }

    @Override
    public List<AudiobookChapterEntity> chapters(final String bookId) {
        Intrinsics.checkNotNullParameter(bookId, "bookId");
        final String _sql = "SELECT * FROM audiobook_chapter WHERE book_id = ? ORDER BY chapter_number, source_order";
        return (List<AudiobookChapterEntity>) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            // bookId is the only bound parameter; a book with no chapter rows yields an empty
            // list.
            try {
                _stmt.bindText(1, bookId);
                List<AudiobookChapterEntity> _result = new ArrayList<>();
                while (_stmt.step()) {
                    _result.add(readChapter(_stmt));
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public AudiobookChapterEntity chapter(final String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        final String _sql = "SELECT * FROM audiobook_chapter WHERE id = ?";
        return (AudiobookChapterEntity) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                _stmt.bindText(1, id);
                // Shares readChapter with chapters(), so both methods build their entities the
                // same way.
                return _stmt.step() ? readChapter(_stmt) : null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void upsertChapters(final List<AudiobookChapterEntity> chapters) {
        Intrinsics.checkNotNullParameter(chapters, "chapters");
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            // The whole list is inserted inside the one transaction that performBlocking opens, so
            // a failure on any chapter keeps none of the list; an empty list inserts nothing.
            __insertAdapterOfAudiobookChapterEntity.insert((SQLiteConnection) _connection, chapters);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void deleteChapters(final String bookId) {
        Intrinsics.checkNotNullParameter(bookId, "bookId");
        // One statement removes all of the book's chapter rows, however many there are.
        execute("DELETE FROM audiobook_chapter WHERE book_id = ?", bookId);
    }

    @Override
    public List<AudiobookBookmarkEntity> bookmarks(final String bookId) {
        Intrinsics.checkNotNullParameter(bookId, "bookId");
        // A bookmark whose chapter is gone sorts first (NULL chapter numbers sort low).
        final String _sql = "SELECT b.* FROM audiobook_bookmark AS b LEFT JOIN audiobook_chapter AS c ON c.id = b.chapter_id WHERE b.book_id = ? ORDER BY c.chapter_number, c.source_order, b.position_ms, b.created_at";
        // Rows are sorted by the joined chapter's number and source order, then by position, then
        // by creation time. For example, two bookmarks in the same chapter at 60000 and 30000 ms
        // come back with 30000 first, and two at the same position are ordered by created_at. Only
        // b.* is selected, so readBookmark's lookups by name cannot pick up the chapter's id or
        // extra_json columns of the same names.
        return (List<AudiobookBookmarkEntity>) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                _stmt.bindText(1, bookId);
                List<AudiobookBookmarkEntity> _result = new ArrayList<>();
                while (_stmt.step()) {
                    _result.add(readBookmark(_stmt));
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public AudiobookBookmarkEntity bookmark(final String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        // Plain select by id without the join; unlike bookmarks(), it does not consult the chapter
        // table.
        final String _sql = "SELECT * FROM audiobook_bookmark WHERE id = ?";
        return (AudiobookBookmarkEntity) DBUtil.performBlocking(this.__db, true, false, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                _stmt.bindText(1, id);
                return _stmt.step() ? readBookmark(_stmt) : null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void upsertBookmark(final AudiobookBookmarkEntity bookmark) {
        Intrinsics.checkNotNullParameter(bookmark, "bookmark");
        // Uses the same writable, transactional mode as the other upserts; an existing bookmark
        // with this id is replaced in full.
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            __insertAdapterOfAudiobookBookmarkEntity.insert((SQLiteConnection) _connection, bookmark);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void deleteBookmark(final String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        execute("DELETE FROM audiobook_bookmark WHERE id = ?", id);
    }

    @Override
    public void deleteBookmarks(final String bookId) {
        Intrinsics.checkNotNullParameter(bookId, "bookId");
        // Deletes every bookmark of the book in one statement, whatever chapter each one points
        // to.
        execute("DELETE FROM audiobook_bookmark WHERE book_id = ?", bookId);
    }

    /** Runs a write statement that takes one text parameter. */
    private void execute(final String _sql, final String arg) {
        // Writes go through a writable connection inside a transaction, as the upserts do.
        DBUtil.performBlocking(this.__db, false, true, _connection -> {
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = ((SQLiteConnection) _connection).prepare(_sql);
            try {
                _stmt.bindText(1, arg);
                // A DELETE produces no rows, so a single step runs it to completion and its return
                // value is not needed.
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                // Closing in finally releases the prepared statement even when binding or stepping
                // throws.
                _stmt.close();
            }
        });
    }

    /** Reads the current row of a SELECT * over audiobook, resolving the columns by name. */
    private static AudiobookEntity readAudiobook(SQLiteStatement _stmt) {
        // getColumnIndexOrThrow resolves each column by name, so the column order in the table
        // does not matter, but a missing column throws instead of reading the wrong slot.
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
        // Required columns use getText and getLong directly, while optional ones go through
        // textOrNull or an isNull check. The check is needed because SQLite returns 0 for a NULL
        // read as a number, which would turn an unset playback speed into 0.0. Booleans read as
        // true for any nonzero value, and num_sections is narrowed to int by a cast.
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

    /** Reads the current row of a SELECT * over audiobook_chapter, resolving the columns by name. */
    private static AudiobookChapterEntity readChapter(SQLiteStatement _stmt) {
        final int _id = getColumnIndexOrThrow(_stmt, "id");
        final int _bookId = getColumnIndexOrThrow(_stmt, "book_id");
        final int _sourceChapterId = getColumnIndexOrThrow(_stmt, "source_chapter_id");
        final int _chapterNumber = getColumnIndexOrThrow(_stmt, "chapter_number");
        final int _sourceOrder = getColumnIndexOrThrow(_stmt, "source_order");
        final int _title = getColumnIndexOrThrow(_stmt, "title");
        final int _sourceUrl = getColumnIndexOrThrow(_stmt, "source_url");
        final int _startMs = getColumnIndexOrThrow(_stmt, "start_ms");
        final int _endMs = getColumnIndexOrThrow(_stmt, "end_ms");
        final int _durationMs = getColumnIndexOrThrow(_stmt, "duration_ms");
        final int _positionMs = getColumnIndexOrThrow(_stmt, "position_ms");
        final int _completed = getColumnIndexOrThrow(_stmt, "completed");
        final int _readers = getColumnIndexOrThrow(_stmt, "readers");
        final int _localDocumentId = getColumnIndexOrThrow(_stmt, "local_document_id");
        final int _extraJson = getColumnIndexOrThrow(_stmt, "extra_json");
        // start_ms and end_ms are checked with isNull first, because getLong on NULL yields 0 and
        // would turn an absent offset into a real offset of 0; chapter_number and source_order are
        // narrowed to int.
        return new AudiobookChapterEntity(
                _stmt.getText(_id),
                _stmt.getText(_bookId),
                textOrNull(_stmt, _sourceChapterId),
                (int) _stmt.getLong(_chapterNumber),
                (int) _stmt.getLong(_sourceOrder),
                _stmt.getText(_title),
                textOrNull(_stmt, _sourceUrl),
                _stmt.isNull(_startMs) ? null : _stmt.getLong(_startMs),
                _stmt.isNull(_endMs) ? null : _stmt.getLong(_endMs),
                _stmt.getLong(_durationMs),
                _stmt.getLong(_positionMs),
                _stmt.getLong(_completed) != 0,
                textOrNull(_stmt, _readers),
                textOrNull(_stmt, _localDocumentId),
                textOrNull(_stmt, _extraJson));
    }

    /** Reads the current row of a SELECT * over audiobook_bookmark, resolving the columns by name. */
    private static AudiobookBookmarkEntity readBookmark(SQLiteStatement _stmt) {
        final int _id = getColumnIndexOrThrow(_stmt, "id");
        final int _bookId = getColumnIndexOrThrow(_stmt, "book_id");
        final int _chapterId = getColumnIndexOrThrow(_stmt, "chapter_id");
        final int _positionMs = getColumnIndexOrThrow(_stmt, "position_ms");
        final int _note = getColumnIndexOrThrow(_stmt, "note");
        final int _createdAt = getColumnIndexOrThrow(_stmt, "created_at");
        final int _updatedAt = getColumnIndexOrThrow(_stmt, "updated_at");
        final int _extraJson = getColumnIndexOrThrow(_stmt, "extra_json");
        // Only extra_json is read through textOrNull; every other column here is read as required
        // text or a long, mirroring how the bookmark adapter binds them.
        return new AudiobookBookmarkEntity(
                _stmt.getText(_id),
                _stmt.getText(_bookId),
                _stmt.getText(_chapterId),
                _stmt.getLong(_positionMs),
                _stmt.getText(_note),
                _stmt.getLong(_createdAt),
                _stmt.getLong(_updatedAt),
                textOrNull(_stmt, _extraJson));
    }

    /**
     * Static holder exposed as the Companion field; its only other member reports the type
     * converters this DAO needs.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Public constructor that the Companion field calls with null; it ignores the marker and
         * delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns an empty list, since every column maps to a String, long, int, double or boolean
         * without a converter.
         */
        public final List getRequiredConverters() {
            return kotlin.collections.CollectionsKt.emptyList();
        }
    }
}
