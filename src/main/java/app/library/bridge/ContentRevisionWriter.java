/*
 * Attaches a content revision to a read result so that the revision matches the data the supplier
 * actually read. readWithContentRevision first makes optimistic reads outside any transaction. It
 * samples the store revision and content revision, invokes the supplier, and keeps the body only
 * if the store revision is unchanged afterwards. If every attempt sees a change, it does one final
 * read inside a write transaction through withContentRevision, where the data and the revision
 * come from the same transaction.
 */
package app.library.bridge;

import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.Transaction;
import com.getcapacitor.JSObject;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

/** Adds the content revision that matches the data that was read. */
public abstract class ContentRevisionWriter {
    /** Retries the read while the revision changes, then reads inside a write transaction. */
    public static final JSObject readWithContentRevision(LibraryStore lib, Function0 supplier) {
        Intrinsics.checkNotNullParameter(lib, "store");
        Intrinsics.checkNotNullParameter(supplier, "read");
        // There are three attempts at most. Any attempt whose read overlaps a revision change
        // discards its body and tries again.
        for (int attempt = 0; attempt < 3; ++attempt) {
            long before = lib.getRevision();
            long contentRev = lib.getContentRevision();
            JSObject body = (JSObject) supplier.invoke();
            if (lib.getRevision() == before) {
                JSObject put = body.put("contentRevision", contentRev);
                Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                return put;
            }
        }
        Object transactionResult = lib.getMutationHub().write(tx -> {
            return withContentRevision(supplier, lib, (Transaction) tx);
        });
        Intrinsics.checkNotNullExpressionValue(transactionResult, "write(...)");
        return (JSObject) transactionResult;
    }

    /**
     * Runs inside the write transaction, so no other writer can change the revision between the
     * supplier call and the content revision lookup.
     */
    private static final JSObject withContentRevision(Function0 supplier, LibraryStore lib, Transaction it) {
        Intrinsics.checkNotNullParameter(it, "it");
        JSObject jSObject = (JSObject) supplier.invoke();
        return jSObject.put("contentRevision", lib.getContentRevision());
    }
}
