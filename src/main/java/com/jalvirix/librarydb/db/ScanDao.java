package com.jalvirix.librarydb.db;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract data access for the library tables. The final helpers below pass each list from
 * CollectionsKt.chunked(..., 900) to a protected per-call query or delete, so they all share the 900 limit and
 * should change together.
 */
public abstract class ScanDao {
    public abstract List getBlacklist();

    public static final Companion Companion = new Companion();

    public abstract void insertVolume(VolumeEntity volumeEntity);

    public abstract int countBlacklist();

    public abstract void clearBlacklist();

    public abstract int countInflight();

    public abstract List getFirstPage(long limit);

    public abstract List getFolderPage(String folder, int limit);

    public abstract List getVolumePage(String volume, String cursor, int limit);

    protected abstract void deleteInflightByKeys(List list);

    protected abstract List getScanRowsByIds(List list);

    public static final class Companion {
        private Companion() {
        }
    }

    public abstract List getInflight();

    public abstract void insertScanJob(ScanJobEntity scanJobEntity);

    public abstract List getVolumes();

    public abstract void updateVolumes(List list);

    public abstract List getTrackIdsForVolume(String volumeId);

    protected abstract List queryByKeys(List list);

    public abstract int countByVolume(String volume);

    public abstract int countByFolder(String folder);

    public abstract List loadBySourceName(String sourceName);

    // Keys are queried in chunks of 900 per statement.
    public final List getByKeysChunked(List keys) {
        Iterable chunks = CollectionsKt.chunked(keys, 900);
        ArrayList result = new ArrayList();
        for (List list : (Iterable<List>) chunks) {
            CollectionsKt.addAll(result, queryByKeys(list));
        }
        return result;
    }

    public abstract VolumeEntity getVolume(String id);

    public abstract ScanJobEntity getLatestScanJob();

    public abstract List getScanJobs();

    public abstract void deleteScanJobs(List list);

    public abstract long insertScanJobId(ScanJobEntity scanJobEntity);

    public abstract List getFolderOrder(String folder);

    /**
     * Unlike the other helpers, ids go through CollectionsKt.U before being split. The same volumeId is
     * bound in every per-chunk query.
     */
    public final List getByIdsInVolume(String volumeId, List ids) {
        Iterable chunks = CollectionsKt.chunked(CollectionsKt.distinct(ids), 900);
        ArrayList result = new ArrayList();
        for (List list : (Iterable<List>) chunks) {
            CollectionsKt.addAll(result, queryByIdsInVolume(volumeId, list));
        }
        return result;
    }

    protected abstract List queryByIdsInVolume(String volumeId, List ids);

    /**
     * Runs one getScanRowsByIds call per chunk and gathers each result into one list, in chunk order.
     */
    public final List getScanRowsByIdsChunked(List ids) {
        Iterable chunks = CollectionsKt.chunked(ids, 900);
        ArrayList result = new ArrayList();
        for (List list : (Iterable<List>) chunks) {
            CollectionsKt.addAll(result, getScanRowsByIds(list));
        }
        return result;
    }

    /**
     * Each chunk is deleted by its own call, and nothing here wraps the calls together. If a later
     * chunk fails, the earlier deletions stay unless the caller holds a transaction.
     */
    public final void deleteInflightByKeysChunked(List keys) {
        Iterator iterator = CollectionsKt.chunked(keys, 900).iterator();
        while (iterator.hasNext()) {
            deleteInflightByKeys((List) iterator.next());
        }
    }

    /**
     * Same chunking as deleteInflightByKeysChunked, but for keys.
     */
    public final void deleteByKeysChunked(List keys) {
        Iterator iterator = CollectionsKt.chunked(keys, 900).iterator();
        while (iterator.hasNext()) {
            deleteByKeys((List) iterator.next());
        }
    }

    protected abstract void deleteByKeys(List keys);

    public abstract void deleteAllInflight();

    // Blacklist entries of the scanner (RetryPolicy reasons), inserted or replaced by key.
    public abstract void upsertBlacklist(List<ScanBlacklistEntity> entries);

    // Scan rows of the stored tracks with these user keys (LibraryTrackSync.importNewSources).
    public abstract List<ScanRow> findByUserKeys(List<String> userKeys);
}
