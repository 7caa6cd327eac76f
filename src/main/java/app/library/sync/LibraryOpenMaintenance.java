package app.library.sync;

import com.jalvirix.librarydb.db.LibraryStore;

// TEMP: lets LibraryStore compile until the real class in src/pending (which needs LibraryTrackSync)
// comes into the build and replaces this file.
public final class LibraryOpenMaintenance {
    public static final LibraryOpenMaintenance instance = new LibraryOpenMaintenance();

    private LibraryOpenMaintenance() {
    }

    public final void startAsync(final LibraryStore store) {
    }
}
