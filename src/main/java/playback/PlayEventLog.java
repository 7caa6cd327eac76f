package playback;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvirix.librarydb.db.LibraryStore;

/**
 * The play history (table play_event). Old events are pruned when the library opens; the newest
 * ones are always kept, however old they are.
 */
public final class PlayEventLog {
    public static final Companion Companion = new Companion();

    private PlayEventLog() {
    }

    public static final class Companion {
        /** Events older than this are pruned. */
        public static final long MAX_AGE_MS = 180L * 24 * 60 * 60 * 1000;
        /** This many of the newest events survive any prune (a backup keeps as many). */
        public static final int KEEP_NEWEST = 1000;

        private Companion() {
        }

        /**
         * Bits 1, 2 and 3 of mask select the defaults for now (the wall clock), maxAgeMs and
         * keepNewest.
         */
        public static int pruneOldEventsDefault(Companion companion, LibraryStore store, long now, long maxAgeMs, int keepNewest, int mask, Object unused) {
            if ((mask & 2) != 0) {
                now = System.currentTimeMillis();
            }
            if ((mask & 4) != 0) {
                maxAgeMs = MAX_AGE_MS;
            }
            if ((mask & 8) != 0) {
                keepNewest = KEEP_NEWEST;
            }
            return companion.pruneOldEvents(store, now, maxAgeMs, keepNewest);
        }

        /** Deletes the events started before now - maxAgeMs, except the keepNewest newest; returns how many went. */
        public final int pruneOldEvents(LibraryStore store, long now, long maxAgeMs, int keepNewest) {
            final long cutoff = now - maxAgeMs;
            final int keep = Math.max(keepNewest, 0);
            return (Integer) store.getMutationHub().write(tx -> {
                SupportSQLiteStatement delete = tx.getDatabase().getOpenHelper().getWritableDatabase().compileStatement(
                        "DELETE FROM play_event WHERE started_at < ? AND id NOT IN (SELECT id FROM play_event ORDER BY started_at DESC, id DESC LIMIT ?)");
                try {
                    delete.bindLong(1, cutoff);
                    delete.bindLong(2, keep);
                    return delete.executeUpdateDelete();
                } finally {
                    try {
                        delete.close();
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }
}
