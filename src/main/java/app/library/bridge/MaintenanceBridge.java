/*
 * Runs the track repair pass for a bridge call and returns its counters as a JS object.
 * runMaintenance builds a MediaStoreResolver from the stored Context and passes it to TrackRepair
 * with the force flag. It then copies seven RepairResult fields into the reply.
 */
package app.library.bridge;

import android.content.Context;

import com.jalvirix.librarydb.db.LibraryStore;
import com.getcapacitor.JSObject;

import org.json.JSONObject;

import app.library.sync.RepairResult;
import app.library.sync.TrackRepair;

/**
 * The bridge body behind `runMaintenance`: runs the track repair pass and reports its counts.
 */
public final class MaintenanceBridge {
    private final Context context;
    private final TrackRepair maintenance;

    public MaintenanceBridge(Context context, LibraryStore store) {
        this.context = context;
        this.maintenance = new TrackRepair(store);
    }

    public final JSObject runMaintenance(JSONObject args) {
        // A new resolver is created for each call.
        MediaStoreResolver resolver = new MediaStoreResolver(this.context);
        // A missing force argument means false.
        RepairResult result = maintenance.repair(resolver, args.optBoolean("force", false));
        JSObject put = (new JSObject()).put("skipped", result.getSkipped()).put("legacy", result.getLegacy()).put("rekeyed", result.getRekeyed()).put("missing", result.getMissing()).put("unresolved", result.getUnresolved()).put("merged", result.getMerged()).put("done", result.getDone());
        return put;
    }
}
