/*
 * Bridges scanning to the JavaScript side: starting and cancelling scans through ScanCoordinator,
 * changing scan rules, and reporting permission, library folders, volumes and a combined
 * scan-state snapshot. The nested Json helper converts progress, summaries and scan job rows into
 * JSObject, writing JSONObject.NULL for most absent values so their keys stay present.
 * getScanState reads live coordinator state together with the scan DAO, and setScanOptions reuses
 * it to echo the options after an update. listVolumes merges volumes reported by the system with
 * those stored in the database.
 */
package app.library.bridge;

import android.content.Context;

import app.scan.SafHelper;
import app.scan.ScanProgress;
import app.scan.ScanRequest;
import app.scan.ScanSummary;
import app.scan.StorageVolumeSource;
import app.scan.VolumeInfo;

import com.jalvirix.librarydb.db.ScanDao;
import com.jalvirix.librarydb.db.ScanJobEntity;
import com.jalvirix.librarydb.db.VolumeEntity;
import com.jalvirix.librarydb.scanner.ScanCoordinator;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScanBridge {
    private final Context context;
    public static final Json json = new Json(null);
    private final ScanCoordinator scanner;

    public ScanBridge(ScanCoordinator scanner, Context context) {
        Intrinsics.checkNotNullParameter(scanner, "scanner");
        Intrinsics.checkNotNullParameter(context, "context");
        this.scanner = scanner;
        this.context = context;
    }

    public static final class Json {
        private Json() {
        }

        public Json(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * libraryId is left out entirely when null, unlike the absent fields in resultToJson and
         * jobToJson, which are written as JSON null.
         */
        public final JSObject progressToJson(ScanProgress p) {
            Intrinsics.checkNotNullParameter(p, "p");
            JSObject jSObjectPut = new JSObject().put("phase", p.getPhase()).put("done", p.getDone()).put("total", p.getTotal()).put("source", p.getSource()).put("seqs", new JSArray(p.getSeqs()));
            String libraryId = p.getLibraryId();
            if (libraryId != null) {
                jSObjectPut.put("libraryId", libraryId);
            }
            Intrinsics.checkNotNullExpressionValue(jSObjectPut, "apply(...)");
            return jSObjectPut;
        }

        /**
         * error becomes JSON null when absent, so the key is always present; the id, library and
         * sequence collections are wrapped as JSON arrays.
         */
        public final JSObject resultToJson(ScanSummary s) {
            Intrinsics.checkNotNullParameter(s, "s");
            JSObject jSObjectPut = new JSObject().put("ok", s.isOk()).put("cancelled", s.isCancelled()).put("kind", s.getKind());
            Object error = s.getError();
            if (error == null) {
                error = JSONObject.NULL;
            }
            JSObject jSObjectPut2 = jSObjectPut.put("error", error).put("added", s.getAdded()).put("updated", s.getUpdated()).put("relocated", s.getRelocated()).put("missing", s.getMissing()).put("unavailable", s.getUnavailable()).put("restored", s.getRestored()).put("readFailed", s.getReadFailed()).put("blacklisted", s.getBlacklisted()).put("read", s.getRead()).put("total", s.getTotal()).put("permission", s.isPermission()).put("durationMs", s.getDurationMs()).put("addedIds", new JSArray(s.getAddedIds())).put("libraries", new JSArray(s.getLibraries())).put("excluded", s.getExcluded()).put("seqs", new JSArray(s.getSeqs()));
            Intrinsics.checkNotNullExpressionValue(jSObjectPut2, "put(...)");
            return jSObjectPut2;
        }

        /**
         * Nullable phase, finishedAt and error become JSON null, so every job object carries the
         * same keys.
         */
        public final JSObject jobToJson(ScanJobEntity j) {
            Intrinsics.checkNotNullParameter(j, "j");
            JSObject jSObjectPut = new JSObject().put("id", j.getId()).put("kind", j.getKind()).put("state", j.getState());
            Object phase = j.getPhase();
            if (phase == null) {
                phase = JSONObject.NULL;
            }
            JSObject jSObjectPut2 = jSObjectPut.put("phase", phase).put("startedAt", j.getStartedAt());
            Object finishedAt = j.getFinishedAt();
            if (finishedAt == null) {
                finishedAt = JSONObject.NULL;
            }
            JSObject jSObjectPut3 = jSObjectPut2.put("finishedAt", finishedAt).put("done", j.getDone()).put("total", j.getTotal()).put("written", j.getWritten());
            Object error = j.getError();
            if (error == null) {
                error = JSONObject.NULL;
            }
            JSObject jSObjectPut4 = jSObjectPut3.put("error", error);
            Intrinsics.checkNotNullExpressionValue(jSObjectPut4, "put(...)");
            return jSObjectPut4;
        }
    }

    /**
     * Reports whether read permission is currently granted, together with the permission's short
     * name.
     */
    public final JSObject permissionStatus() {
        SafHelper safHelper = SafHelper.INSTANCE;
        JSObject jSObjectGranted = new JSObject().put("granted", safHelper.hasReadPermission(this.context));
        // short permission name: the part after the last '.', or the whole name if there is none
        String permissionName = safHelper.readPermissionName();
        JSObject jSObjectPut = jSObjectGranted.put("permission", StringsKt.substringAfterLast(permissionName, '.', permissionName));
        Intrinsics.checkNotNullExpressionValue(jSObjectPut, "put(...)");
        return jSObjectPut;
    }

    /**
     * Answers ok after asking the coordinator to cancel; the reply does not say whether a scan was
     * running.
     */
    public final JSObject cancelScan() {
        this.scanner.cancelScan();
        JSObject jSObjectPut = new JSObject().put("ok", true);
        Intrinsics.checkNotNullExpressionValue(jSObjectPut, "put(...)");
        return jSObjectPut;
    }

    public final JSObject listLibraryFolders() {
        // Lists folders only for the volumes the coordinator reports as enabled.
        JSObject jSObjectPut = new JSObject().put("items", this.scanner.getLibraryManager().forVolumes(this.scanner.getEnabledVolumeNames()));
        Intrinsics.checkNotNullExpressionValue(jSObjectPut, "put(...)");
        return jSObjectPut;
    }

    public final JSObject removeLibraryFolder(String id) {
        // The id must be given; the coordinator's reply is returned as it is.
        return this.scanner.removeLibraryFolder(PageArgs.Companion.requireString("id", id));
    }

    /**
     * Each option changes only when its key is present and not null; otherwise null goes to
     * updateScanRules for it. Seconds become rounded milliseconds: 2.5 gives 2500 and 0.0004 gives
     * 0. The reply is the options section of a fresh getScanState, so it shows the values in
     * effect afterwards.
     */
    public final JSObject setScanOptions(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        Long lValueOf = a.has("minDurationSec") && !a.isNull("minDurationSec") ? Long.valueOf(Math.round(a.optDouble("minDurationSec", 0.0d) * 1000)) : null;
        this.scanner.updateScanRules(lValueOf, a.has("respectNomedia") && !a.isNull("respectNomedia") ? Boolean.valueOf(a.optBoolean("respectNomedia")) : null);
        JSObject jSObjectOptJSObject = getScanState().getJSObject("options");
        return jSObjectOptJSObject == null ? new JSObject() : jSObjectOptJSObject;
    }

    /**
     * A non-blank libraryId limits the scan to that one library; otherwise the library set is
     * null. full and forceFolders default to false, and mediaStore defaults to true only when its
     * key is missing. The returned seq comes from submitScan and identifies this submission.
     */
    public final JSObject startScanWith(JSONObject a) {
        String strValueOf;
        Intrinsics.checkNotNullParameter(a, "a");
        Object objOpt = a.opt("libraryId");
        String str = objOpt instanceof String ? (String) objOpt : null;
        if (str == null || StringsKt.isBlank(str)) {
            strValueOf = null;
        } else {
            strValueOf = str;
        }
        boolean zOptBoolean = a.optBoolean("full", false);
        boolean zOptBoolean2 = a.has("mediaStore") ? a.optBoolean("mediaStore") : true;
        Set<String> set = strValueOf != null ? SetsKt.setOf(strValueOf) : null;
        ScanRequest scanRequest = new ScanRequest(zOptBoolean, zOptBoolean2, set, a.optBoolean("forceFolders", false));
        ScanCoordinator.ScheduledScan scheduledScanSubmitScan = this.scanner.submitScan(scanRequest);
        JSObject jSObjectPut = new JSObject().put("started", true).put("kind", scanRequest.getMode()).put("seq", scheduledScanSubmitScan.getSeq());
        Intrinsics.checkNotNullExpressionValue(jSObjectPut, "put(...)");
        return jSObjectPut;
    }

    /**
     * Combines live coordinator state with the latest scan job row and the blacklist count from
     * the database.
     */
    public final JSObject getScanState() {
        ScanDao scanDao = this.scanner.getStore().getDatabase().scanDao();
        JSObject jSObject = new JSObject();
        jSObject.put("running", this.scanner.hasActiveRequest());
        ScanRequest activeRequest = this.scanner.getActiveRequest();
        if (activeRequest != null) {
            jSObject.put("kind", activeRequest.getMode());
        }
        ScanProgress progress = this.scanner.getProgress();
        // Progress is reported only while a request is active, so values left over from a finished
        // scan are not shown.
        if (progress != null && this.scanner.hasActiveRequest()) {
            jSObject.put("progress", json.progressToJson(progress));
        }
        ScanSummary lastResult = this.scanner.getLastResult();
        if (lastResult != null) {
            jSObject.put("last", json.resultToJson(lastResult));
        }
        jSObject.put("currentSeqs", new JSArray(this.scanner.getCurrentSeqs()));
        jSObject.put("queuedSeqs", new JSArray(this.scanner.getPendingSeqs()));
        jSObject.put("migrationDone", this.scanner.isMigrationReady());
        ScanJobEntity latestScanJob = scanDao.getLatestScanJob();
        if (latestScanJob != null) {
            jSObject.put("lastJob", json.jobToJson(latestScanJob));
        }
        jSObject.put("audioPermission", SafHelper.INSTANCE.hasReadPermission(this.context));
        jSObject.put("blacklisted", scanDao.countBlacklist());
        // Milliseconds are turned back into seconds, so a stored 2500 reads as 2.5, matching what
        // setScanOptions accepts.
        jSObject.put("options", new JSObject().put("minDurationSec", this.scanner.getMinDurationMs() / 1000.0d).put("respectNomedia", this.scanner.respectsNomedia()));
        return jSObject;
    }

    /**
     * Builds id-keyed maps of system volumes and stored volumes, then emits one entry per id in
     * their union: ids from the database come first in their stored order, followed by ids known
     * only to the system.
     */
    public final JSObject listVolumes() {
        Iterable iterableList = new StorageVolumeSource(this.context).listVolumes();
        LinkedHashMap linkedHashMap = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(iterableList, 10)), 16));
        Iterator it = iterableList.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            linkedHashMap.put(((VolumeInfo) next).getId(), next);
        }
        JSONArray jSONArrayValueOf = new JSArray();
        Iterable volumes = this.scanner.getStore().getDatabase().scanDao().getVolumes();
        LinkedHashMap linkedHashMap2 = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(volumes, 10)), 16));
        Iterator it2 = volumes.iterator();
        while (it2.hasNext()) {
            Object next2 = it2.next();
            linkedHashMap2.put(((VolumeEntity) next2).getId(), next2);
        }
        // every volume known either from the database or from the system
        Iterator it3 = CollectionsKt.toList(SetsKt.plus(linkedHashMap2.keySet(), linkedHashMap.keySet())).iterator();
        while (it3.hasNext()) {
            String str = (String) it3.next();
            VolumeEntity volumeEntity = (VolumeEntity) linkedHashMap2.get(str);
            VolumeInfo volumeInfo = (VolumeInfo) linkedHashMap.get(str);
            JSObject jSObjectPut = new JSObject().put("id", str);
            // The label comes from the system first, then from the stored row, and is JSON null
            // when neither has one.
            Object objLabel = volumeInfo != null ? volumeInfo.getLabel() : null;
            if (objLabel == null) {
                objLabel = volumeEntity != null ? volumeEntity.getLabel() : null;
                if (objLabel == null) {
                    objLabel = JSONObject.NULL;
                }
            }
            // A stored state wins; a volume with no stored state is "mounted" only when the system
            // reports it mounted, and "unavailable" otherwise.
            String state = volumeEntity != null ? volumeEntity.getState() : null;
            if (state == null) {
                state = (volumeInfo == null || !volumeInfo.isMounted()) ? "unavailable" : "mounted";
            }
            // removable prefers the system's value, then the stored one, then false. mounted comes
            // only from the system, and lastSeenAt is 0 for a volume never stored.
            JSObject jSObjectPut2 = jSObjectPut.put("label", objLabel).put("removable", volumeInfo != null ? volumeInfo.isRemovable() : volumeEntity != null ? volumeEntity.getRemovable() : false).put("mounted", volumeInfo != null && volumeInfo.isMounted()).put("state", state).put("lastSeenAt", volumeEntity != null ? volumeEntity.getLastSeenAt() : 0L);
            String mediaStoreName = volumeInfo != null ? volumeInfo.getMediaStoreName() : null;
            // mediaStore is true only when the system volume has a MediaStore name.
            jSONArrayValueOf.put(jSObjectPut2.put("mediaStore", mediaStoreName != null));
        }
        JSObject jSObjectPut3 = new JSObject().put("items", jSONArrayValueOf);
        Intrinsics.checkNotNullExpressionValue(jSObjectPut3, "put(...)");
        return jSObjectPut3;
    }
}
