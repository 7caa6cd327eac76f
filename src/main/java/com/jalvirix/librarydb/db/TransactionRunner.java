/*
 * Runs library writes one at a time on a single thread named librarydb-writer. Each write runs
 * inside a database transaction that also advances revision counters through MetaDao, and
 * afterwards registered listeners are told what changed. write either runs the block inline when
 * it is already on that thread, or hands it to the executor and waits. perform opens a transaction
 * or joins the one already running. performInTransaction runs the block and bumps the revisions
 * before the commit.
 */
package com.jalvirix.librarydb.db;

import android.util.Log;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;

public final class TransactionRunner {
    public static final Companion Companion = new Companion();
    /**
     * Tables in this set never advance content_revision when they change.
     */
    private static final Set nonContentTables = SetsKt.setOf(new String[]{"ratings", "favorites", "user_data", "playlists", "lyrics", "sources", "artwork", "servers", "audiobooks", "audiobook_progress", "offline"});
    private final LibraryDatabase db;
    private final ExecutorService executor;
    /**
     * Copy-on-write lets listeners be added or removed while perform is iterating, because the
     * iteration sees a snapshot.
     */
    private final CopyOnWriteArrayList<kotlin.jvm.functions.Function1<? super LibraryChange, Unit>> listeners;
    /**
     * Longest perform duration seen so far, in nanoseconds. Updating it with max means it never
     * decreases.
     */
    private final AtomicLong maxDurationNanos;
    /**
     * Volatile because the thread factory sets it while write reads it from other threads. It
     * stays null until the first submit creates the thread.
     */
    private volatile Thread writerThread;
    /**
     * Only touched inside perform, which runs only on the writer thread, either from write or
     * through the executor.
     */
    private Transaction activeTracker;

    public static final class Companion {
        private Companion() {
        }
    }

    public TransactionRunner(LibraryDatabase db) {
        this.db = db;
        final TransactionRunner libraryWriter = this;
        ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public final Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "librarydb-writer");
                libraryWriter.writerThread = thread;
                return thread;
            }
        });
        this.executor = executorService;
        this.listeners = new CopyOnWriteArrayList<>();
        this.maxDurationNanos = new AtomicLong(0L);
    }

    private final <R> R perform(kotlin.jvm.functions.Function1<? super Transaction, ? extends R> block) {
        Transaction current = this.activeTracker;
        // A nested write on the writer thread joins the running transaction.
        if (current != null) {
            // The nested block's changes land on the outer transaction, so revisions and listeners
            // are handled once, when the outer perform finishes.
            return block.invoke(current);
        }
        Transaction transaction = new Transaction(db);
        this.activeTracker = transaction;
        // Holder so the transaction lambda can report the library revision that is later placed
        // into the LibraryChange.
        kotlin.jvm.internal.Ref.LongRef revision = new kotlin.jvm.internal.Ref.LongRef();
        long start = System.nanoTime();
        R result;
        try {
            TransactionRunner writer = this;
            result = db.runInTransaction(() -> performInTransaction(block, transaction, writer, revision));
        } finally {
            // Cleared in finally so that a failed transaction does not make later writes join a
            // stale tracker.
            this.activeTracker = null;
            long elapsed = System.nanoTime() - start;
            maxDurationNanos.accumulateAndGet(elapsed, (previous, next) -> Math.max(previous, next));
        }
        // Listeners run only after runInTransaction has returned normally. If the block throws,
        // the exception skips this step.
        if (transaction.libraryChanged() || transaction.userDataChanged()) {
            LibraryChange change = new LibraryChange(revision.element, CollectionsKt.toSet(transaction.getChangedTables()), CollectionsKt.toSet(transaction.getChangedKeys()), transaction.userDataChanged());
            Iterator<kotlin.jvm.functions.Function1<? super LibraryChange, Unit>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                kotlin.jvm.functions.Function1<? super LibraryChange, Unit> listener = iterator.next();
                try {
                    listener.invoke(change);
                } catch (Exception e) {
                    Log.w("TransactionRunner", "listener failed", e);
                }
            }
        }
        return result;
    }

    private static final <R> R performInTransaction(kotlin.jvm.functions.Function1<? super Transaction, ? extends R> block, Transaction transaction, TransactionRunner writer, kotlin.jvm.internal.Ref.LongRef revision) {
        // The revision updates below run in the same transaction as the block, so they are rolled
        // back together with it.
        R result = block.invoke(transaction);
        MetaDao meta = writer.db.metaDao();
        if (transaction.userDataChanged()) {
            meta.incrementRevision("user_data_revision");
        }
        // The new library revision if the library changed, otherwise the current stored value.
        revision.element = transaction.libraryChanged() ? meta.incrementRevision("library_revision") : meta.getLibraryRevision();
        if (transaction.libraryChanged()) {
            LinkedHashSet tables = transaction.getChangedTables();
            if (tables != null && tables.isEmpty()) {
                return result;
            }
            // The content revision moves only when a content table changed.
            for (Object table : tables) {
                // For changed tables {ratings, track}, ratings is skipped and track is not in the
                // set, so content_revision goes up once and the loop stops. {ratings, lyrics}
                // leaves it unchanged.
                if (!nonContentTables.contains(table)) {
                    meta.incrementRevision("content_revision");
                    break;
                }
            }
        }
        return result;
    }

    public final boolean addListener(kotlin.jvm.functions.Function1<? super LibraryChange, Unit> listener) {
        return listeners.add(listener);
    }

    public final boolean removeListener(kotlin.jvm.functions.Function1<? super LibraryChange, Unit> listener) {
        return listeners.remove(listener);
    }

    public final <R> Future<R> submit(kotlin.jvm.functions.Function1<? super Transaction, ? extends R> block) {
        // The single-thread executor runs submitted blocks one at a time in submission order.
        return executor.submit(() -> perform(block));
    }

    public final <R> R write(kotlin.jvm.functions.Function1<? super Transaction, ? extends R> block) {
        try {
            // On the writer thread, submitting and then waiting would block that thread on its own
            // queue, so the block runs inline instead.
            if (Thread.currentThread() == writerThread) {
                return perform(block);
            }
            try {
                return submit(block).get();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // Rethrows the block's own exception rather than the ExecutionException wrapper.
                throw cause != null ? cause : e;
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws. The throw statement only tells the compiler that this
            // path ends here.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the throwable is thrown as-is, including checked
        // exceptions.
        throw (T) thrown;
    }
}
