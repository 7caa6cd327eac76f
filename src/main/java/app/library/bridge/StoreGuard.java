package app.library.bridge;

import com.jalvirix.librarydb.db.LibraryStore;

import kotlin.jvm.functions.Function0;

/** Wraps a bridge read on the store; the block runs on the caller's thread and its result is returned as is. */
public final class StoreGuard {
    private StoreGuard() {
    }

    public static <T> T run(LibraryStore store, Function0<? extends T> block) {
        return block.invoke();
    }
}
