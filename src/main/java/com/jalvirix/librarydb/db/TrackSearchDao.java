/*
 * Finds playable tracks whose search text contains a needle and whose source size and source name
 * both match, returning at most two id and user key pairs. queryItems runs the query through
 * Room's blocking helper on a read-only connection. queryItemsOnConnection binds the three values,
 * reads each row and closes the statement.
 */
package com.jalvirix.librarydb.db;

import androidx.room.RoomDatabase;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

import androidx.sqlite.SQLiteStatement;

public final class TrackSearchDao extends LibraryQuery {

    public static final Companion Companion = new Companion();
    private final RoomDatabase db;

    private static final List queryItemsOnConnection(String sql, String needle, long sourceSize, String name, androidx.sqlite.SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare(sql);
        try {
            // Bind indexes follow the placeholder order in the SQL: needle, size, then name.
            statement.bindText(1, needle);
            statement.bindLong(2, sourceSize);
            statement.bindText(3, name);
            List items = new ArrayList();
            while (statement.step()) {
                String id = statement.getText(0);
                String userKey = statement.getText(1);
                items.add(new TrackKeyRow(id, userKey));
            }
            return items;
        } finally {
            statement.close();
        }
    }

    public TrackSearchDao(RoomDatabase db) {
        this.db = db;
    }

    @Override
    public List queryItems(String needle, String name, long sourceSize) {
        // instr does a case-sensitive substring match, while the name comparison ignores case.
        // INDEXED BY makes preparing the statement fail if that index is missing.
        String sql = "SELECT id, user_key FROM track WHERE id IN (SELECT id FROM track INDEXED BY index_track_playable_search_text_title_search_artist_album_search_title_sort_id WHERE playable = 1 AND instr(search_text, ?) > 0) AND source_size = ? AND source_name = ? COLLATE NOCASE LIMIT 2";
        Object result = androidx.room.util.DBUtil.performBlocking(this.db, true, false, connection -> queryItemsOnConnection(sql, needle, sourceSize, name, (androidx.sqlite.SQLiteConnection) connection));
        return (List) result;
    }

    public static final class Companion {
        private Companion() {
        }

        public final List<kotlin.reflect.KClass<?>> getRequiredConverters() {
            return CollectionsKt.emptyList();
        }
    }
}
