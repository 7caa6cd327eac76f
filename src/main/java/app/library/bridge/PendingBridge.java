/*
 * Exposes the pending-operation queue to the JavaScript side. list returns queued operations as
 * JSON, while markSent, markFailed and drop pass a validated id on to PendingOps and answer {"ok":
 * true}. list pairs each operation with its server's provider, using a map built from all servers
 * on every call. Argument checks go through Helpers and PageArgs.Companion.fail, which throws, so
 * a rejected call never reaches PendingOps.
 */
package app.library.bridge;

import android.util.Log;

import app.sync2.PendingOps;

import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.PendingOpEntity;
import com.jalvirix.librarydb.db.ServerEntity;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.KotlinNothingValueException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PendingBridge {
    public static final Helpers helpers = new Helpers(null);
    private final LibraryStore store;
    private final PendingOps ops;

    public PendingBridge(LibraryStore store, PendingOps ops) {
        Intrinsics.checkNotNullParameter(store, "store");
        Intrinsics.checkNotNullParameter(ops, "ops");
        this.store = store;
        this.ops = ops;
    }

    /**
     * When bit 2 of the mask is set, the given ops is ignored and a new PendingOps over the same
     * store is used.
     */
    public PendingBridge(LibraryStore libraryStore, PendingOps pendingOps, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(libraryStore, (i & 2) != 0 ? new PendingOps(libraryStore) : pendingOps);
    }

    private final JSObject ok() {
        return new JSObject().put("ok", true);
    }

    /**
     * The limit defaults to 50 and must lie in 1..200 inclusive: null gives 50, while 0 and 201
     * are both rejected before any database read.
     */
    public final JSObject list(Integer limitOrNull) {
        int iIntValue = limitOrNull != null ? limitOrNull.intValue() : 50;
        // PageArgs.Companion.fail never returns; it rejects the call by throwing
        if (iIntValue < 1) {
            PageArgs.Companion.fail("limit must be >= 1");
            throw new KotlinNothingValueException();
        }
        if (iIntValue > 200) {
            PageArgs.Companion.fail("limit must be <= 200");
            throw new KotlinNothingValueException();
        }
        Iterable serversList = store.getDatabase().sourceDao().servers();
        // server id -> provider
        LinkedHashMap linkedHashMap = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(serversList, 10)), 16));
        Iterator it = serversList.iterator();
        while (it.hasNext()) {
            ServerEntity serverEntity = (ServerEntity) it.next();
            Pair pairTo = TuplesKt.to(serverEntity.getId(), serverEntity.getProvider());
            linkedHashMap.put(pairTo.getFirst(), pairTo.getSecond());
        }
        JSONArray jSONArrayValueOf2 = new JSArray();
        // The limit goes in as the second argument; the list starts from the first op.
        for (PendingOpEntity pendingOpEntity : (List<PendingOpEntity>) this.ops.list(0L, iIntValue)) {
            JSObject jSObject = new JSObject();
            jSObject.put("id", pendingOpEntity.getId());
            jSObject.put("serverId", pendingOpEntity.getServerId());
            // An operation whose server is not in the map gets provider "" rather than null.
            String str = (String) linkedHashMap.get(pendingOpEntity.getServerId());
            if (str == null) {
                str = "";
            }
            // The payload is parsed back into an object; text that cannot be read as a JSON object
            // becomes an empty object.
            JSObject jSObjectPut = jSObject.put("provider", str).put("kind", pendingOpEntity.getKind()).put("remoteId", pendingOpEntity.getRemoteId()).put("payload", helpers.parsePayload(pendingOpEntity.getPayload())).put("attempts", pendingOpEntity.getAttempts());
            jSONArrayValueOf2.put(jSObjectPut);
        }
        JSObject jSObjectPut2 = new JSObject().put("items", jSONArrayValueOf2);
        Intrinsics.checkNotNullExpressionValue(jSObjectPut2, "put(...)");
        return jSObjectPut2;
    }

    /**
     * The id is checked before anything is passed on, so an invalid id records nothing.
     */
    public final JSObject markFailed(Long id, String error) {
        // Error text is cut to its first 500 characters and null passes through as null.
        this.ops.markFailed(helpers.requireId(id), error != null ? StringsKt.take(error, 500) : null);
        return ok();
    }

    public final JSObject markSent(Long id) {
        this.ops.markSent(helpers.requireId(id));
        return ok();
    }

    /**
     * The reason is cut to 500 characters, and a null reason is logged as "-". The log line is
     * written before the drop is attempted, so it appears even if the drop throws.
     */
    public final JSObject drop(Long id, String reason) {
        long jRequireId = helpers.requireId(id);
        if (reason == null || (reason = StringsKt.take(reason, 500)) == null) {
            reason = "-";
        }
        Log.i("PendingBridge", "pending op " + jRequireId + " dropped: " + reason);
        this.ops.drop(jRequireId);
        return ok();
    }

    public static final class Helpers {
        private Helpers() {
        }

        public Helpers(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Null, zero and negative ids are all rejected with the same message; only values of 1 and
         * above pass.
         */
        public final long requireId(Long value) {
            if (value == null || value.longValue() < 1) {
                PageArgs.Companion.fail("id is required");
                throw new KotlinNothingValueException();
            }
            return value.longValue();
        }

        /**
         * Null or blank text gives an empty object. Anything else is parsed and reserialized, and
         * any failure, such as malformed text or a JSON array, also gives an empty object, so one
         * bad payload cannot fail the whole list.
         */
        public final JSObject parsePayload(String raw) {
            try {
                return (raw == null || StringsKt.isBlank(raw)) ? new JSObject() : new JSObject(new JSONObject(raw).toString());
            } catch (Exception unused) {
                return new JSObject();
            }
        }
    }
}
