/*
 * Runs maintenance when the library is opened, on a daemon thread when started through startAsync:
 * the sort-key upgrade, two rule migrations that each queue album titles for rebuild once,
 * draining any queued browse recompute, pruning old play events, and filling missing folders. Each
 * step has its own try/catch that only logs, so one failing step does not stop the later ones. The
 * migrations run before the drain so that the keys they queue are rebuilt during the same startup.
 */
package app.library.sync;

import android.util.Log;

import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.MetaDao;
import com.jalvirix.librarydb.db.Transaction;

import folders.FolderBackfill;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

import playback.PlayEventLog;

public final class LibraryOpenMaintenance {
    public static final LibraryOpenMaintenance instance = new LibraryOpenMaintenance();

    /**
     * Queues the album titles returned by getRemoteAlbumTitleKeys and records the rule as version
     * 1 in the same write, so runStartupTasks skips this step at later opens.
     */
    private static final Unit migrateRemoteCoverRule(MetaDao metaDao, LibraryStore store, Transaction transaction) {
        Intrinsics.checkNotNullParameter(transaction, "<unused var>");
        metaDao.enqueueRecompute("album_title", store.getDatabase().trackDao().getRemoteAlbumTitleKeys());
        metaDao.putLong("remote_cover_rule", 1L);
        return Unit.INSTANCE;
    }

    /**
     * Same pattern for the titles from getDuplicateSlotAlbumTitleKeys, recorded under
     * duplicate_slot_rule.
     */
    private static final Unit migrateDuplicateSlotRule(MetaDao metaDao, LibraryStore store, Transaction transaction) {
        Intrinsics.checkNotNullParameter(transaction, "<unused var>");
        metaDao.enqueueRecompute("album_title", store.getDatabase().trackDao().getDuplicateSlotAlbumTitleKeys());
        metaDao.putLong("duplicate_slot_rule", 1L);
        return Unit.INSTANCE;
    }

    /**
     * Reads batchLimit at call time, so a limit changed by recomputeUntilStable between passes
     * applies to the next write.
     */
    private static final boolean recomputeBatch(LibraryTrackSync libraryTrackSync, Ref.LongRef batchLimit, Transaction tx) {
        Intrinsics.checkNotNullParameter(tx, "tx");
        return libraryTrackSync.recomputeStaleBatch(tx, batchLimit.element);
    }

    private static final void runStartupTasksOnThread(LibraryStore store) {
        instance.runStartupTasks(store);
    }

    private LibraryOpenMaintenance() {
    }

    /**
     * A daemon thread does not keep the process alive, and this call returns at once.
     */
    public final void startAsync(final LibraryStore store) {
        Intrinsics.checkNotNullParameter(store, "store");
        Thread thread = new Thread(() -> LibraryOpenMaintenance.runStartupTasksOnThread(store), "librarydb-open-maint");
        thread.setDaemon(true);
        thread.start();
    }

    public final void runStartupTasks(LibraryStore store) {
        Intrinsics.checkNotNullParameter(store, "store");
        try {
            SortKeyMigrator.upgradeSortKeysDefaults(SortKeyMigrator.INSTANCE, store, 0, 2, null);
        } catch (Throwable t) {
            Log.w("LibraryOpenMaint", "sort key upgrade" + " failed; retried at next open", t);
        }
        try {
            final MetaDao metaDao = store.getDatabase().metaDao();
            Long coverRuleVersion = metaDao.getLong("remote_cover_rule");
            // A missing value or one below 1 means the migration has not been recorded; if the
            // write fails the flag stays unset and the step runs again at the next open.
            if (coverRuleVersion == null || ((Number) coverRuleVersion).longValue() < 1) {
                store.getMutationHub().write(tx -> {
                    return LibraryOpenMaintenance.migrateRemoteCoverRule(metaDao, store, (Transaction) tx);
                });
            }
        } catch (Throwable t2) {
            Log.w("LibraryOpenMaint", "remote cover rule" + " failed; retried at next open", t2);
        }
        try {
            final MetaDao metaDao2 = store.getDatabase().metaDao();
            Long slotRuleVersion = metaDao2.getLong("duplicate_slot_rule");
            if (slotRuleVersion == null || ((Number) slotRuleVersion).longValue() < 1) {
                store.getMutationHub().write(tx2 -> {
                    return LibraryOpenMaintenance.migrateDuplicateSlotRule(metaDao2, store, (Transaction) tx2);
                });
            }
        } catch (Throwable t3) {
            Log.w("LibraryOpenMaint", "duplicate slot rule" + " failed; retried at next open", t3);
        }
        try {
            int countPasses = recomputeUntilStableDefault(instance, store, 0L, 2, null);
            if (countPasses > 0) {
                Log.i("LibraryOpenMaint", "resumed a pending rebuild (" + countPasses + " passes)");
            }
        } catch (Throwable t4) {
            Log.w("LibraryOpenMaint", "pending recompute" + " failed; retried at next open", t4);
        }
        try {
            int removedCount = PlayEventLog.Companion.pruneOldEventsDefault(PlayEventLog.Companion, store, 0L, 0L, 0, 14, null);
            if (removedCount > 0) {
                Log.i("LibraryOpenMaint", "pruned " + removedCount + " old play events");
            }
        } catch (Throwable t5) {
            Log.w("LibraryOpenMaint", "play_event prune" + " failed; retried at next open", t5);
        }
        try {
            int fixedCount = FolderBackfill.INSTANCE.fillMissingFolders(store);
            if (fixedCount > 0) {
                Log.i("LibraryOpenMaint", "filled the folder of " + fixedCount + " rows");
            }
        } catch (Throwable t6) {
            Log.w("LibraryOpenMaint", "folder backfill" + " failed; retried at next open", t6);
        }
    }

    /**
     * When bit 2 of mask is set, startBatch is replaced by 80.
     */
    public static int recomputeUntilStableDefault(LibraryOpenMaintenance maintenance, LibraryStore libraryStore, long startBatch, int mask, Object unused) {
        if ((mask & 2) != 0) {
            startBatch = 80;
        }
        return maintenance.recomputeUntilStable(libraryStore, startBatch);
    }

    /**
     * Repeats write-locked recompute passes until nothing is pending or progress stalls, and
     * returns the number of passes; 0 means the queue count was already zero and nothing ran. The
     * limit starts at startBatch (at least 1), goes back to it after any pass that lowers the
     * queue count, and doubles up to 5000 after a pass that does not. Example from 80 with no
     * progress: 160, 320, 640, 1280, 2560, 5000, then the next stalled pass ends the loop.
     */
    public final int recomputeUntilStable(LibraryStore store, long startBatch) {
        Intrinsics.checkNotNullParameter(store, "store");
        int previousCount = store.getDatabase().metaDao().count();
        if (previousCount == 0) {
            return 0;
        }
        final LibraryTrackSync libraryTrackSync = new LibraryTrackSync(store);
        // A LongRef lets the lambda given to write see the updated limit on each pass.
        Ref.LongRef batchLimit = new Ref.LongRef();
        batchLimit.element = RangesKt.coerceAtLeast(startBatch, 1L);
        int passes = 0;
        while (true) {
            passes++;
            boolean pending = ((Boolean) store.getMutationHub().write(tx -> {
                return LibraryOpenMaintenance.recomputeBatch(libraryTrackSync, batchLimit, (Transaction) tx);
            })).booleanValue();
            int currentCount = store.getDatabase().metaDao().count();
            if (!pending || currentCount == 0) {
                break;
            } else if (currentCount < previousCount) {
                batchLimit.element = RangesKt.coerceAtLeast(startBatch, 1L);
            } else if (batchLimit.element >= 5000) {
                break;
            } else {
                // no progress: double the batch, capped at 5000
                batchLimit.element = RangesKt.coerceAtMost(batchLimit.element * 2, 5000L);
            }
            previousCount = currentCount;
        }
        return passes;
    }
}
