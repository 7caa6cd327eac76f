package app.library.sync;

import com.jalvirix.librarydb.db.LibraryStore;

// TEMP: lets LibraryBridge compile until the real class in src/pending (which needs LibraryTrackSync)
// comes into the build and replaces this file. Same check as the real needsUpgrade.
public final class SortKeyMigrator {
    public static final SortKeyMigrator INSTANCE = new SortKeyMigrator();

    private SortKeyMigrator() {
    }

    public final boolean needsUpgrade(LibraryStore libraryStore) {
        Long l = libraryStore.getDatabase().metaDao().getLong("sort_key_version");
        return (l != null ? l.longValue() : 0L) != 3;
    }
}
