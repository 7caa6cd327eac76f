/*
 * Records and reports verification of the local migration in the meta key-value store.
 * markVerified first checks that the posted counts hold a non-negative number for every name in
 * COUNT_TABLES, and that the migration is marked done. Inside a write transaction it then stores
 * each count under "local_migration_verified_" plus the name, and the time under
 * "local_migration_verified". verificationStatus reads those same keys back, and a missing or
 * non-positive time means not verified.
 */
package app.library.bridge;

import kotlin.ranges.RangesKt;

import com.jalvirix.librarydb.bridge.BridgeException;
import com.jalvirix.librarydb.db.LocalMigrations;
import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.MetaDao;
import com.jalvirix.librarydb.db.Transaction;
import com.getcapacitor.JSObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.KotlinNothingValueException;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/** Records the posted counts once the migration is marked done and reports the verification state. */
public final class MigrationVerifier {
    public static final MigrationVerifier INSTANCE = new MigrationVerifier();

    public final JSObject verificationStatus(LibraryStore lib) {
        Intrinsics.checkNotNullParameter(lib, "store");
        MetaDao m = lib.getDatabase().metaDao();
        // A zero or negative timestamp means not verified, which matches the check in
        // verifyMigration.
        Long at = m.getLong("local_migration_verified");
        if (at == null || at <= 0) {
            JSObject put = new JSObject().put("verified", false);
            Intrinsics.checkNotNullExpressionValue(put, "put(...)");
            return put;
        }
        JSObject counts = new JSObject();
        // A table whose count key is absent is left out of counts rather than reported as 0.
        for (String t : (List<String>) COUNT_TABLES) {
            Number it = m.getLong("local_migration_verified_" + t);
            if (it != null) {
                counts.put(t, it.longValue());
            }
        }
        JSObject put2 = new JSObject().put("verified", true).put("at", at).put("counts", counts);
        Intrinsics.checkNotNullExpressionValue(put2, "put(...)");
        return put2;
    }

    public final JSObject markVerified(LibraryStore lib, JSONObject a, long now) {
        try {
            Intrinsics.checkNotNullParameter(lib, "store");
            Intrinsics.checkNotNullParameter(a, "a");
            // Validation runs in this order: the counts object, then each listed table, then the
            // migration state. A bad count is reported before a migration that is not done. Posted
            // keys not in COUNT_TABLES are ignored.
            JSONObject posted = a.optJSONObject("counts");
            if (posted == null) {
                PageArgs.Companion.fail("counts is required");
                throw new KotlinNothingValueException();
            }
            Iterable tables = COUNT_TABLES;
            // A LinkedHashMap keeps the COUNT_TABLES order, so counts are stored in that order.
            Map counts = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(tables, 10)), 16));
            for (Object element : tables) {
                String t = (String) element;
                Object opt = posted.opt(t);
                // Only JSON numbers are accepted; a quoted "5" is rejected. Fractions are
                // truncated by longValue, so 3.9 becomes 3.
                Number number = opt instanceof Number ? (Number) opt : null;
                if (number == null) {
                    PageArgs.Companion.fail("counts." + t + " is required");
                    throw new KotlinNothingValueException();
                }
                long count = number.longValue();
                if (count < 0) {
                    PageArgs.Companion.fail("counts." + t + " must be >= 0");
                    throw new KotlinNothingValueException();
                }
                counts.put(t, Long.valueOf(count));
            }
            // This is checked after validation and outside the write transaction.
            if (!LocalMigrations.INSTANCE.isLocalMigrationDone(lib)) {
                throw new BridgeException("INVALID_ARGUMENT", "the migration is not marked done");
            }
            Object m = lib.getMutationHub().write(tx -> {
                return verifyMigration(counts, now, (Transaction) tx);
            });
            // The transaction returns either the newly stored time or the earlier verification
            // time.
            long at = ((Number) m).longValue();
            JSObject put = new JSObject()
                    .put("verified", true)
                    .put("at", at);
            Intrinsics.checkNotNullExpressionValue(put, "put(...)");
            return put;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Stores the counts only once; later calls return the first verification time. */
    private static final long verifyMigration(Map counts, long now, Transaction it) {
        Intrinsics.checkNotNullParameter(it, "tx");
        MetaDao m = it.getDatabase().metaDao();
        Number verifiedAt = m.getLong("local_migration_verified");
        // A stored value that is not positive is treated as unset, so the counts get written.
        if (verifiedAt == null || verifiedAt.longValue() <= 0) {
            verifiedAt = null;
        }
        // An earlier verification wins. The new counts are discarded, so repeated calls return the
        // same time and leave the stored counts unchanged.
        if (verifiedAt != null) {
            return verifiedAt.longValue();
        }
        for (Map.Entry entry : (Set<Map.Entry>) counts.entrySet()) {
            String t = (String) entry.getKey();
            long expected = ((Number) entry.getValue()).longValue();
            m.putLong("local_migration_verified_" + t, expected);
        }
        // now is raised to at least 1 so the stored time always passes the greater-than-zero
        // check. For example, a now of 0 is stored and returned as 1.
        m.putLong("local_migration_verified", RangesKt.coerceAtLeast(now, 1L));
        return RangesKt.coerceAtLeast(now, 1L);
    }

    private MigrationVerifier() {
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Names that must appear in the posted counts and that verificationStatus reports. Their order
     * here sets the order of storage and reporting.
     */
    private static final List COUNT_TABLES = CollectionsKt.listOf(new String[]{"tracks", "playlists", "playlistItems", "playStats", "ratings", "favorites", "onTheGo"});
}
