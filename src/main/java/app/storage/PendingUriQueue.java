/*
 * Collects URI strings in a process-wide queue of at most 200 entries, guarded by a shared lock. A
 * producer calls enqueueUris and a consumer later calls drainUris, which takes every pending entry
 * at once. After each non-empty batch, the optional listener is notified so the consumer knows to
 * drain.
 */
package app.storage;

import kotlin.text.StringsKt;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class PendingUriQueue {
    public static final PendingUriQueue instance = new PendingUriQueue();
    private static volatile Runnable listener;
    private static final Object lock = new Object();
    private static final ArrayList pendingUris = new ArrayList();

    private PendingUriQueue() {
    }

    public final void setListener(Runnable listener2) {
        listener = listener2;
    }

    public static final void enqueueUris(List uris) {
        Intrinsics.checkNotNullParameter(uris, "uris");
        List sourceUris = uris;
        Collection trimmedUris = new ArrayList(CollectionsKt.collectionSizeOrDefault(sourceUris, 10));
        for (Object item : sourceUris) {
            trimmedUris.add(StringsKt.trim((String) item).toString());
        }
        List trimmedList = (List) trimmedUris;
        Collection validUris = new ArrayList();
        for (Object element : trimmedList) {
            String it = (String) element;
            if (it.length() > 0) {
                validUris.add(element);
            }
        }
        // Blank entries are gone by this point. Duplicates within the call are removed first, then
        // at most 50 are kept, so 60 distinct inputs admit only the first 50.
        List batch = CollectionsKt.take(CollectionsKt.distinct((List) validUris), 50);
        if (!batch.isEmpty()) {
            Object monitor = lock;
            synchronized (monitor) {
                Iterable<Object> batchItems = batch;
                for (Object uri : batchItems) {
                    ArrayList pendingUris2 = pendingUris;
                    // Entries already queued are skipped. Once the queue holds 200, any further
                    // URIs in the batch are dropped without notice.
                    if (!pendingUris2.contains(uri) && pendingUris2.size() < 200) {
                        pendingUris2.add(uri);
                    }
                }
                Unit unit = Unit.INSTANCE;
            }
            // The listener runs outside the lock, so it can call drainUris without contention. It
            // fires for any non-empty batch, even when every URI was already queued.
            Runnable pendingListener = listener;
            if (pendingListener != null) {
                pendingListener.run();
            }
        }
    }

    /**
     * Copies and clears under the same lock, so a concurrent enqueue lands either in this result
     * or in the next drain, never in neither.
     */
    public static final List drainUris() {
        List drained;
        Object obj = lock;
        synchronized (obj) {
            ArrayList arrayList = pendingUris;
            drained = CollectionsKt.toList(arrayList);
            arrayList.clear();
        }
        return drained;
    }
}
