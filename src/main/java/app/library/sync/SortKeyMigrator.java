/*
 * Reads the stored sort-key version and, when it is not 3, walks the tracks in batches through
 * LibraryTrackSync until it reports no further cursor. It then runs
 * LibraryOpenMaintenance.recomputeUntilStable, and in one write transaction it stores version 3
 * and deletes the cursor. The version is written only at that last step, so an interrupted run
 * leaves needsSortKeyUpgrade true. The next call starts again, from the saved cursor when one
 * tagged with version 3 exists.
 */
package app.library.sync;

import android.util.Log;

import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.Transaction;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

// Resumable, batched upgrade of the stored sort keys to version 3. The reached version and a
// resume cursor are kept through the meta DAO.
public final class SortKeyMigrator {
    public static final SortKeyMigrator INSTANCE = new SortKeyMigrator();

    private SortKeyMigrator() {
    }

    /**
     * Bit 2 of mask means batchSize was omitted, so 500 is used.
     */
    public static /* synthetic */ int upgradeSortKeysDefaults(SortKeyMigrator sortKeyMigrator, LibraryStore libraryStore, int batchSize, int mask, Object unused) {
        if ((mask & 2) != 0) {
            batchSize = 500;
        }
        return sortKeyMigrator.upgradeSortKeys(libraryStore, batchSize);
    }

    // Records the reached version and drops the resume cursor.
    private static final Unit recordSortKeyVersion(long version, Transaction tx) {
        Intrinsics.checkNotNullParameter(tx, "tx");
        tx.getDatabase().metaDao().putLong("sort_key_version", version);
        tx.getDatabase().metaDao().delete("sort_key_cursor:");
        return Unit.INSTANCE;
    }

    public final boolean needsSortKeyUpgrade(LibraryStore libraryStore) {
        Intrinsics.checkNotNullParameter(libraryStore, "store");
        Long l = libraryStore.getDatabase().metaDao().getLong("sort_key_version");
        // A missing version counts as 0, so any stored value other than 3, higher ones included,
        // means an upgrade is needed.
        return (l != null ? l.longValue() : 0L) != 3;
    }

    public final boolean needsUpgrade(LibraryStore libraryStore) {
        Intrinsics.checkNotNullParameter(libraryStore, "store");
        return needsSortKeyUpgrade(libraryStore);
    }

    public final int upgradeSortKeys(LibraryStore libraryStore, int batchSize) {
        Intrinsics.checkNotNullParameter(libraryStore, "store");
        if (!needsSortKeyUpgrade(libraryStore)) {
            // Returns 0 without writing anything when already at version 3, which is the same
            // value as a pass that needed no batches.
            return 0;
        }
        LibraryTrackSync sync = new LibraryTrackSync(libraryStore);
        Pair saved = libraryStore.getDatabase().metaDao().findCursor("sort_key_cursor:");
        String cursor = "";
        if (saved != null) {
            // A cursor saved by a pass for another version is not resumed.
            if (((Number) saved.getSecond()).longValue() == 3L) {
                String first = (String) saved.getFirst();
                if (first != null) {
                    cursor = first;
                }
            }
        }
        if (cursor.length() > 0) {
            Log.i("LibrarySortKeys", "resuming the v" + 3L + " pass");
        }
        String tailCursor = cursor;
        int batches = 0;
        while (true) {
            // A non-null result is the cursor to continue after, and null means no tracks are
            // left. Example: returns "a", then "b", then null give batches = 2.
            String nextCursor = sync.reprocessTracksAfter(tailCursor, batchSize, 3L);
            if (nextCursor == null) {
                // Runs before the version is recorded, so an interruption here still leaves the
                // upgrade pending.
                LibraryOpenMaintenance.instance.recomputeUntilStable(libraryStore, 80L);
                libraryStore.getMutationHub().write(tx -> recordSortKeyVersion(3L, (Transaction) tx));
                Log.i("LibrarySortKeys", "sort keys upgraded to v3 (" + batches + " batches)");
                return batches;
            }
            batches++;
            tailCursor = nextCursor;
        }
    }
}
