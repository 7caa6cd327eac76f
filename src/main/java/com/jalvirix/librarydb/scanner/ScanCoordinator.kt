/*
 * Serializes library scans. submitScan queues a numbered request; drain starts runQueued on the
 * single executor when no run is active and the migration is done; runQueued takes every queued
 * request at once, merges them and runs one Scan. A Scan records a job row, refreshes the volume
 * table, reads each mounted volume's MediaStore rows, then walks the document-tree libraries.
 * Changed files are probed in write, and the resulting records and removals go to the ScanWriter.
 * Counts build up in one Counts object that becomes the ScanSummary. The volatile cancelled flag
 * is checked between volumes, libraries and files.
 */
package com.jalvirix.librarydb.scanner

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.util.Log
import app.library.bridge.EntityJsonMapper
import app.model.TrackRecord
import app.scan.DiscoveredFile
import app.scan.DocumentScanner
import app.scan.ExternalLibraryManager
import app.scan.FileSource
import app.scan.LibraryRef
import app.scan.LibraryScanner
import app.scan.MediaFileScanner
import app.scan.MediaStoreSource
import app.scan.MediaStoreStamp
import app.scan.PathFilter
import app.scan.RetryPolicy
import app.scan.SafHelper
import app.scan.SafListing
import app.scan.SafOptions
import app.scan.ScanConfig
import app.scan.ScanKeys
import app.scan.ScanListener
import app.scan.ScanProgress
import app.scan.ScanRequest
import app.scan.ScanSummary
import app.scan.StorageCallbacks
import app.scan.StorageVolumeSource
import app.scan.TrackInfo
import app.scan.TreePathChecker
import app.scan.VolumeInfo
import com.getcapacitor.JSObject
import com.jalvirix.librarydb.db.ExternalLibraryEntity
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.db.LocalMigrations
import com.jalvirix.librarydb.db.ScanBlacklistEntity
import com.jalvirix.librarydb.db.ScanJobEntity
import com.jalvirix.librarydb.db.ScanRow
import com.jalvirix.librarydb.db.TrackEntity
import com.jalvirix.librarydb.db.VolumeEntity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The library scanner: runs [ScanRequest]s one at a time on its own thread over the device's
 * MediaStore index (per mounted volume, incremental by generation and fingerprint) and the
 * library folders picked through the document tree, writes what changed to the track table, and
 * reports [ScanProgress] and the finished [ScanSummary] to its [ScanListener]s. Requests queued
 * while another runs are merged into the next run; scans wait until the local migration is done.
 */
internal class ScanCoordinator(
    private val context: Context,
    val store: LibraryStore,
    private val config: ScanConfig,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** A submitted request and the sequence number it is reported under. */
    class ScheduledScan(val seq: Long, val request: ScanRequest)

    companion object {
        private const val TAG = "NpodScanner"
        /**
         * Meta-table keys. An absent minimum duration reads as 0, and an absent nomedia rule reads
         * as respected.
         */
        private const val KEY_MIN_DURATION = "scan_min_duration_ms"
        private const val KEY_RESPECT_NOMEDIA = "scan_respect_nomedia"
        /**
         * Page size for the paged reads of stored rows.
         */
        private const val PAGE = 500

        @Volatile private var instance: ScanCoordinator? = null

        /**
         * Double-checked singleton. The store is opened with the application context.
         */
        fun getOrCreate(context: Context): ScanCoordinator {
            instance?.let { return it }
            synchronized(this) {
                instance?.let { return it }
                val app = context.applicationContext
                return create(app, LibraryStore.getOrOpen(app)).also { instance = it }
            }
        }

        /** The scanner over the device's own sources. */
        @JvmOverloads
        fun create(context: Context, store: LibraryStore, clock: () -> Long = System::currentTimeMillis): ScanCoordinator {
            val volumes = StorageVolumeSource(context)
            // MediaStore volume names are turned into document volume ids using the volume list at
            // the time of the call.
            val mediaStore = MediaStoreSource(context) { name -> documentVolumeOf(volumes.listVolumes(), name) }
            val safUriFor: (String, String) -> String = { treeUri, documentId -> SafHelper.INSTANCE.buildDocumentUri(treeUri, documentId) }
            val safExists: (String, String) -> Boolean? = { treeUri, documentId -> SafHelper.INSTANCE.documentExists(context, treeUri, documentId) }
            // A no-op callback run after each library.
            val afterLibrary: (String, Int) -> Unit = { _, _ -> }
            val config = ScanConfig(
                volumes, mediaStore, DocumentScanner(context), MediaFileScanner(context),
                { SafHelper.INSTANCE.hasReadPermission(context) },
                { treeUri: String -> SafHelper.INSTANCE.hasPersistedPermission(context, treeUri) },
                safUriFor, false, afterLibrary, safExists,
            )
            return ScanCoordinator(context, store, config, clock)
        }

        /** The document volume of a MediaStore volume name ("external_primary" gives "primary"). */
        private fun documentVolumeOf(volumes: List<VolumeInfo>, mediaStoreName: String): String =
            volumes.firstOrNull { it.mediaStoreName.equals(mediaStoreName, ignoreCase = true) }?.documentVolume
                ?: TreePathChecker.volumeIdOf(mediaStoreName)
    }

    private val listeners = CopyOnWriteArrayList<ScanListener>()
    private val lock = Any()
    /**
     * A single thread runs the scans and also receives the storage volume callbacks registered in
     * startObserving.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "library-scan") }
    private val writer = ScanWriter(store, clock)
    /**
     * Guarded by lock, together with nextSeq and running.
     */
    private val queue = ArrayList<ScheduledScan>()
    private var nextSeq = 1L
    /**
     * Set by drain and cleared only by runQueued, under lock, so at most one runQueued loop is
     * active at a time.
     */
    private var running = false
    /**
     * Volatile because other threads set it and the scan thread reads it.
     */
    @Volatile private var cancelled = false
    /**
     * Read from stored state at construction; onMigrated sets it later if the migration was not
     * done yet.
     */
    @Volatile private var migrationReady = LocalMigrations.INSTANCE.isLocalMigrationDone(store)
    /**
     * Typed as Any; only set and used behind SDK 30 checks.
     */
    private var volumeCallback: Any? = null

    @Volatile var activeRequest: ScanRequest? = null
        private set
    @Volatile var progress: ScanProgress? = null
        private set
    @Volatile var lastResult: ScanSummary? = null
        private set
    /** Sequence numbers of the run in progress. */
    @Volatile var currentSeqs: List<Long> = emptyList()
        private set

    /** The registry of library folders picked through the document tree. */
    val libraryManager = ExternalLibraryManager(context, store)

    /** Removes the library folder [id], with its tracks: {ok, deleted, kept}. */
    fun removeLibraryFolder(id: String): JSObject = libraryManager.deleteLibrary(id)

    fun addListener(listener: ScanListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: ScanListener) {
        listeners.remove(listener)
    }

    fun hasActiveRequest(): Boolean = activeRequest != null

    fun isMigrationReady(): Boolean = migrationReady

    /** Sequence numbers waiting for the next run. */
    val pendingSeqs: List<Long> get() = synchronized(lock) { queue.map { it.seq } }

    /**
     * Read from the meta table on every access; an unset value means no minimum.
     */
    val minDurationMs: Long get() = store.database.metaDao().getLong(KEY_MIN_DURATION) ?: 0L

    /**
     * An unset value reads as 1, so .nomedia files are respected by default.
     */
    fun respectsNomedia(): Boolean = (store.database.metaDao().getLong(KEY_RESPECT_NOMEDIA) ?: 1L) != 0L

    /** Stores the scan rules; a null leaves that rule as it is. */
    fun updateScanRules(minDurationMs: Long?, respectNomedia: Boolean?) {
        store.mutationHub.write { tx ->
            val meta = tx.database.metaDao()
            // A negative minimum is stored as 0.
            minDurationMs?.let { meta.putLong(KEY_MIN_DURATION, it.coerceAtLeast(0L)) }
            respectNomedia?.let { meta.putLong(KEY_RESPECT_NOMEDIA, if (it) 1L else 0L) }
        }
    }

    /** Mounted volumes by their document volume id ("primary", "1A2B-3C4D"), as library tree ids name them. */
    val enabledVolumeNames: Set<String>
        get() = config.volumes.listVolumes().filter { it.isMounted }.mapTo(LinkedHashSet()) { it.documentVolume }

    fun submitScan(request: ScanRequest): ScheduledScan {
        val scheduled = synchronized(lock) {
            // The sequence number is assigned under lock, so numbers are unique and rise in queue
            // order.
            ScheduledScan(nextSeq++, request).also { queue.add(it) }
        }
        // If a run is already active, drain does nothing; the running loop picks this entry up on
        // its next turn.
        drain()
        return scheduled
    }

    /** Stops the run in progress and drops the queued requests. */
    fun cancelScan() {
        synchronized(lock) { queue.clear() }
        // The queue is cleared in any case, but the flag is set only while a request is active.
        // The run stops at its next check and its summary reports cancelled.
        if (activeRequest != null) cancelled = true
    }

    /** The local migration finished: scans queued until now may run. */
    fun onMigrated() {
        migrationReady = true
        drain()
    }

    /** Follows volume mounts and removals (Android 11+): each change refreshes the volume table and queues an incremental scan. */
    fun startObserving() {
        // Returns early below API 30, and also when a callback is already registered.
        if (Build.VERSION.SDK_INT < 30 || volumeCallback != null) return
        val sm = context.getSystemService(StorageManager::class.java) ?: return
        val callback = object : StorageManager.StorageVolumeCallback() {
            override fun onStateChanged(volume: StorageVolume) {
                // Argument order is that of merge's constructor call: not full, MediaStore on, no
                // chosen libraries, folders not forced. Folder libraries are rescanned only if
                // they are auto-rescan or have never been scanned.
                submitScan(ScanRequest(false, true, null, false))
            }
        }
        // Callbacks arrive on the scan executor; their submitScan calls only queue work, so they
        // run even while a scan is in progress.
        sm.registerStorageVolumeCallback(executor, callback)
        volumeCallback = callback
    }

    fun stopObserving() {
        val callback = volumeCallback ?: return
        volumeCallback = null
        if (Build.VERSION.SDK_INT >= 30) {
            context.getSystemService(StorageManager::class.java)
                ?.unregisterStorageVolumeCallback(StorageCallbacks.asVolumeCallback(callback))
        }
    }

    private fun drain() {
        synchronized(lock) {
            // The check and the flag change happen in one locked block, so two concurrent submits
            // start only one loop.
            if (running || !migrationReady || queue.isEmpty()) return
            running = true
        }
        executor.execute(::runQueued)
    }

    private fun runQueued() {
        while (true) {
            val batch = synchronized(lock) {
                // running is cleared in the same locked block that finds the queue empty, so a
                // submit made right after sees running = false and starts a new loop; no request
                // is left waiting.
                if (queue.isEmpty() || !migrationReady) {
                    running = false
                    return
                }
                // Everything queued so far is taken at once and runs as one merged request.
                ArrayList(queue).also { queue.clear() }
            }
            val request = merge(batch.map { it.request })
            val seqs = batch.map { it.seq }
            // Reset for each batch, so a cancel meant for an earlier run does not stop this one.
            cancelled = false
            activeRequest = request
            currentSeqs = seqs
            // Kept outside the try so the catch can close the job row even when run throws partway
            // through. If the Scan constructor itself threw, scan stays null.
            var scan: Scan? = null
            val summary = try {
                Scan(request, seqs).also { scan = it }.run()
            } catch (e: Exception) {
                Log.w(TAG, "scan failed", e)
                scan?.fail(e.message ?: e.javaClass.simpleName)
                // A failure summary with empty counts and permission reported as true. started is
                // taken now, so its duration is about 0.
                summaryOf(request, seqs, Counts(), ok = false, error = e.message ?: e.javaClass.simpleName, permission = true, started = clock())
            }
            // lastResult is updated before activeRequest is cleared. Listeners are called on the
            // scan thread, and the loop then goes back for more queued work.
            lastResult = summary
            activeRequest = null
            currentSeqs = emptyList()
            for (l in listeners) l.onDone(summary)
        }
    }

    /** One run for requests queued together: the widest of them. */
    private fun merge(requests: List<ScanRequest>): ScanRequest {
        // A single request runs unchanged.
        if (requests.size == 1) return requests[0]
        @Suppress("UNCHECKED_CAST")
        val ids: Set<String>? = if (requests.any { it.libraryIds == null }) null
            else requests.flatMapTo(LinkedHashSet()) { it.libraryIds as Set<String> }
        // Each flag is true if any of the merged requests set it.
        return ScanRequest(requests.any { it.isFull }, requests.any { it.isMediaStore }, ids, requests.any { it.isForceFolders })
    }

    /**
     * One instance per run, changed only on the scan thread.
     */
    private class Counts {
        var added = 0
        var updated = 0
        var missing = 0
        var unavailable = 0
        var readFailed = 0
        var blacklisted = 0
        var read = 0
        var total = 0
        var excluded = 0
        val addedIds = ArrayList<String>()
        val libraries = ArrayList<String>()
    }

    /**
     * cancelled is read when the summary is built. The two positions filled with 0 are counts this
     * coordinator does not track.
     */
    private fun summaryOf(request: ScanRequest, seqs: List<Long>, c: Counts, ok: Boolean, error: String?, permission: Boolean, started: Long) =
        ScanSummary(
            ok, cancelled, error, request.mode, c.added, c.updated, 0, c.missing, c.unavailable, 0, c.readFailed,
            c.blacklisted, c.read, c.total, permission, c.addedIds, c.libraries, clock() - started, c.excluded, seqs,
        )

    private inner class Scan(private val request: ScanRequest, private val seqs: List<Long>) {
        private val started = clock()
        private val db = store.database
        private val scanDao = db.scanDao()
        private val c = Counts()
        // Rules are read once per run; changes made during a run apply from the next run.
        private val minDuration = minDurationMs
        private val nomedia = respectsNomedia()
        // Stays 0 until the job row is inserted; fail uses 0 to mean there is no row to close.
        private var jobId = 0L

        fun run(): ScanSummary {
            // The id 0 lets the database assign one, and that id is kept for every later write to
            // this job row.
            jobId = scanDao.insertScanJobId(ScanJobEntity(0L, request.mode, "running", null, started, started, null, 0, 0, 0, null))
            // Permission is checked once per run.
            val permission = config.hasAudioPermission.invoke() as Boolean
            // Volumes are refreshed even when the request does not include MediaStore.
            val volumes = refreshVolumes()
            if (request.isMediaStore && permission) {
                for (v in volumes) {
                    if (cancelled) break
                    val name = v.mediaStoreName
                    // Tracks on an unmounted or unnamed volume are counted as unavailable but not
                    // removed.
                    if (!v.isMounted || name == null) {
                        c.unavailable += scanDao.countByVolume(v.id)
                        continue
                    }
                    scanVolume(v, name)
                }
            }
            val wanted = request.libraryIds
            for (library in db.sourceDao().externalLibraries()) {
                if (cancelled) break
                // libraryIds only adds libraries; a library not listed still runs when the request
                // is full or forced, when it is auto-rescan, or when it has never been scanned
                // (lastScanAt ≤ 0).
                val picked = wanted != null && library.id in wanted
                if (picked || request.isFull || request.isForceFolders || library.autoRescan || library.lastScanAt <= 0L) {
                    scanLibrary(library)
                }
            }
            // Runs after every source, including after a cancel.
            writer.finish()
            // Missing permission counts as an error only for requests that include MediaStore.
            val error = if (!permission && request.isMediaStore) "permission_missing" else null
            val summary = summaryOf(request, seqs, c, ok = !cancelled && error == null, error = error, permission = permission, started = started)
            // A cancelled run is reported as cancelled even if it also had an error.
            val state = if (cancelled) "cancelled" else if (error != null) "error" else "done"
            // The final state, counts and end time are written under the same job id.
            scanDao.insertScanJob(ScanJobEntity(jobId, request.mode, state, null, started, clock(), clock(), c.read, c.total, c.added + c.updated, error))
            return summary
        }

        /** Marks the stored job row of this run as ended in [error]. */
        fun fail(error: String) {
            if (jobId == 0L) return
            // runCatching keeps a failing write here from hiding the scan's original exception.
            runCatching { scanDao.insertScanJob(ScanJobEntity(jobId, request.mode, "error", null, started, clock(), clock(), c.read, c.total, c.added + c.updated, error)) }
        }

        private fun report(phase: String, source: String, libraryId: String?) {
            val p = ScanProgress(phase, c.read, c.total, source, libraryId, seqs)
            // progress is stored before listeners are told, so a listener reading it sees the same
            // value.
            progress = p
            for (l in listeners) l.onProgress(p)
        }

        /** Stores each volume seen now and marks the stored ones no longer seen as unavailable. */
        private fun refreshVolumes(): List<VolumeInfo> {
            val now = clock()
            val volumes = config.volumes.listVolumes()
            val seen = volumes.associateBy { it.id }
            for (v in volumes) {
                val stored = scanDao.getVolume(v.id)
                // An absent label falls back to the stored one. lastSeenAt moves only while
                // mounted. The stored index version and generation are kept so scanVolume can
                // compare against them.
                scanDao.insertVolume(VolumeEntity(v.id, v.label ?: stored?.label, v.isRemovable, if (v.isMounted) "mounted" else "unavailable",
                    if (v.isMounted) now else stored?.lastSeenAt ?: 0L, stored?.msVersion, stored?.msGeneration))
            }
            @Suppress("UNCHECKED_CAST")
            val gone = (scanDao.volumes as List<VolumeEntity>).filter { it.id !in seen && it.state != "unavailable" }
            if (gone.isNotEmpty()) {
                scanDao.updateVolumes(gone.map { VolumeEntity(it.id, it.label, it.removable, "unavailable", it.lastSeenAt, it.msVersion, it.msGeneration) })
            }
            return volumes
        }

        @Suppress("UNCHECKED_CAST")
        private fun scanVolume(v: VolumeInfo, name: String) {
            val ms = config.mediaStore
            val meta = db.metaDao()
            // Any of these can be null; a null fingerprint or count rules out the early exit
            // below.
            val generation = ms.getGeneration(name)
            val version = ms.getVersion(name)
            val fingerprint = ms.getFingerprint(name)
            val count = ms.countRows(name)
            val stored = scanDao.getVolume(v.id)
            // Nothing changed since the last scan of this volume: same index version, fingerprint and count.
            if (!request.isFull && fingerprint != null && count != null && stored?.msVersion == version &&
                meta.getLong(ScanKeys.INSTANCE.fingerprintKey(v.id)) == fingerprint &&
                meta.getLong(ScanKeys.INSTANCE.countKey(v.id)) == count.toLong()
            ) return
            // If the id listing fails, the volume is left exactly as stored.
            val ids = ms.listIdsInVolume(name) as Set<Long>? ?: return
            val rows = volumeRows(v.id)
            // volumeRows keeps only rows with a MediaStore id, so the !! holds.
            val byMediaId = rows.associateBy { it.mediaStoreId!! }
            // MediaStore ids present now that have no stored row.
            val newIds = ids.filter { it !in byMediaId }
            val storedGeneration = stored?.msGeneration
            // A query that did not complete (null) leaves the volume as stored, to be read again next time.
            val changed: List<DiscoveredFile> = when {
                request.isFull -> ms.listFilesByIds(name, ids) as List<DiscoveredFile>?
                // Same index as last time: the rows modified after the stored generation, plus rows not stored yet.
                generation != null && storedGeneration != null && stored.msVersion == version -> {
                    val modified = (ms.listFilesModifiedSince(name, storedGeneration) ?: ms.listFilesByIds(name, ids)) as List<DiscoveredFile>? ?: return
                    val seen = modified.mapNotNullTo(HashSet()) { it.mediaStoreId }
                    (ms.listFilesByIds(name, newIds.filter { it !in seen }) as List<DiscoveredFile>?)?.let { modified + it }
                }
                else -> {
                    // A failed stamps query counts as empty, so nothing is found to differ.
                    // Otherwise a row is re-read when it is new or its size or mtime differ.
                    val stamps = (ms.listStamps(name) as List<MediaStoreStamp>?).orEmpty()
                    val differ = stamps.filter { s ->
                        val row = byMediaId[s.id]
                        row == null || row.size != s.size || row.mtime != s.mtimeMs
                    }.map { it.id }
                    ms.listFilesByIds(name, differ) as List<DiscoveredFile>?
                }
            } ?: return
            // total grows with each source, so progress runs over the whole run rather than one
            // volume.
            c.total += changed.size
            report("mediastore", "mediastore", null)
            write(changed, rows.associateBy { it.id }, "mediastore", null)
            // A cancel here skips removals and leaves fingerprint, count and generation unchanged,
            // so the next run reads this volume again.
            if (cancelled) return
            // Stored rows whose MediaStore id is absent from the current listing are removed.
            val gone = rows.filter { it.mediaStoreId !in ids }.map { it.id }
            c.missing += writer.remove(gone)
            store.mutationHub.write { tx ->
                val m = tx.database.metaDao()
                // Fingerprint and count are stored for the early-exit check on the next run.
                fingerprint?.let { m.putLong(ScanKeys.INSTANCE.fingerprintKey(v.id), it) }
                count?.let { m.putLong(ScanKeys.INSTANCE.countKey(v.id), it.toLong()) }
            }
            // Version and generation are recorded only after the volume was read through without a
            // cancel.
            scanDao.insertVolume(VolumeEntity(v.id, v.label ?: stored?.label, v.isRemovable, "mounted", clock(), version, generation))
        }

        /** The stored MediaStore tracks of a volume (folder-library tracks excluded). */
        @Suppress("UNCHECKED_CAST")
        private fun volumeRows(volumeId: String): List<ScanRow> {
            val out = ArrayList<ScanRow>()
            // Paging goes by the last id of each page, starting from an empty string.
            var cursor = ""
            while (true) {
                val page = scanDao.getVolumePage(volumeId, cursor, PAGE) as List<ScanRow>
                page.filterTo(out) { it.mediaStoreId != null && it.libraryId == null }
                // A page shorter than PAGE is the last one.
                if (page.size < PAGE) return out
                cursor = page.last().id
            }
        }

        private fun scanLibrary(library: ExternalLibraryEntity) {
            // The library is listed in the summary even when listing it fails.
            c.libraries.add(library.id)
            val treeUri = library.treeUri
            // A tree URI that does not parse gives null and ends up as permission_missing.
            val treeDocumentId = runCatching { DocumentsContract.getTreeDocumentId(Uri.parse(treeUri)) }.getOrNull()
            val listing: SafListing? = if (treeDocumentId == null || !(config.hasTreeGrant.invoke(treeUri) as Boolean)) null else
                config.saf.list(LibraryRef(library.id, library.name, treeUri, treeDocumentId, treeDocumentId.substringBefore(':')),
                    SafOptions(nomedia), emptySet()) { cancelled }
            val status = when {
                listing == null || listing.error == "permission_missing" -> "permission_missing"
                listing.error != null -> "scan_error"
                else -> "connected"
            }
            if (listing != null && listing.error == null) {
                // Keyed by track id. File keys are compared against it, which works because
                // recordOf uses the file key as the track id.
                val existing = libraryRows(library.id)
                @Suppress("UNCHECKED_CAST")
                val files = listing.files as List<DiscoveredFile>
                val changed = files.filter { f ->
                    val row = existing[f.key]
                    // A file is rewritten when the scan is full, when it is new, or when its size
                    // or mtime changed.
                    request.isFull || row == null || row.sourceSize != f.size || row.sourceMtime != f.mtimeMs
                }
                c.total += changed.size
                report("folders", "folder", library.id)
                // Stored rows are converted to ScanRow so write handles both sources the same way.
                write(changed, existing.mapValues { it.value.toScanRow() }, "folder", library.id)
                // Only a walk that reached every folder can tell a file is gone.
                if (listing.isComplete && !cancelled) {
                    val keys = files.mapTo(HashSet()) { it.key }
                    c.missing += writer.remove(existing.keys.filter { it !in keys })
                }
                c.excluded += listing.excludedDirs.size
            }
            val now = clock()
            store.mutationHub.write { tx ->
                val dao = tx.database.sourceDao()
                // If the library was deleted during the scan, nothing is written.
                val current = dao.externalLibrary(library.id) ?: return@write
                val trackCount = tx.database.trackDao().libraryTrackCount(library.id)
                // lastScanAt advances only after a successful listing; failures keep the previous
                // time.
                val lastScanAt = if (listing != null && listing.error == null) now else current.lastScanAt
                // The extra JSON is what the bridge answers, so it takes the same values as the columns.
                val extra = EntityJsonMapper.INSTANCE.parseJsonOrNull(current.extraJson)
                    ?.put("lastScanAt", if (lastScanAt > 0) lastScanAt else JSONObject.NULL)
                    ?.put("trackCount", trackCount)?.put("status", status)?.toString() ?: current.extraJson
                dao.upsertExternalLibrary(ExternalLibraryEntity(current.id, current.name, current.treeUri,
                    lastScanAt, trackCount, status, current.allowDelete, current.autoRescan, extra))
                tx.markChanged("sources")
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun libraryRows(libraryId: String): Map<String, TrackEntity> {
            val out = LinkedHashMap<String, TrackEntity>()
            // Paging here goes by offset, unlike the id cursor used for volumes.
            var offset = 0
            while (true) {
                val page = db.trackDao().tracksInLibrary(libraryId, PAGE, offset) as List<TrackEntity>
                page.associateByTo(out) { it.id }
                if (page.size < PAGE) return out
                offset += PAGE
            }
        }

        private fun TrackEntity.toScanRow() =
            ScanRow(id, userKey, mediastoreId, sourceSize, sourceMtime, externalLibraryId, externalStatus, documentId, volumeId)

        /**
         * Probes and writes the new and changed files. Files the rules leave out (hidden, empty,
         * shorter than the minimum duration, not audio) are dropped, and removed when stored. A
         * file whose format cannot be read goes on the blacklist and is retried by [RetryPolicy]
         * until it is given up; a changed file starts over.
         */
        private fun write(files: List<DiscoveredFile>, stored: Map<String, ScanRow>, phase: String, libraryId: String?) {
            // An empty list writes no job update and sends no report.
            if (files.isEmpty()) return
            val now = clock()
            @Suppress("UNCHECKED_CAST")
            val blacklist = (scanDao.getByKeysChunked(files.map { it.key }) as List<ScanBlacklistEntity>).associateBy { it.key }
            val records = ArrayList<TrackRecord>()
            val excluded = ArrayList<String>()
            val failed = ArrayList<ScanBlacklistEntity>()
            val cleared = ArrayList<String>()
            for (f in files) {
                if (cancelled) break
                c.read++
                if (PathFilter.INSTANCE.isSkippedEntry(f, minDuration)) {
                    c.excluded++
                    if (f.key in stored) excluded.add(f.key)
                    continue
                }
                // An entry applies only while size and mtime still match. A changed file has no
                // entry here, so nextReason starts again from null.
                val entry = blacklist[f.key]?.takeIf { it.size == f.size && it.mtime == f.mtimeMs }
                // Files that were given up on, or are not yet due for a retry, are skipped without
                // probing.
                if (entry != null && (entry.reason == RetryPolicy.R_GAVE || !RetryPolicy.INSTANCE.shouldRetry(entry, now))) {
                    c.blacklisted++
                    continue
                }
                // A file with no URI is skipped after being counted as read. A probe that throws
                // counts as a read failure.
                val info = runCatching { config.probe.probe(f.mediaUri ?: f.safUri ?: continue, f.name, f.mime) }.getOrNull()
                if (info?.codec == null) {
                    c.readFailed++
                    failed.add(ScanBlacklistEntity(f.key, f.size, f.mtimeMs, RetryPolicy.INSTANCE.nextReason(entry?.reason), now))
                    continue
                }
                // A successful probe clears any blacklist entry for the key, even one whose size
                // or mtime differed.
                if (blacklist.containsKey(f.key)) cleared.add(f.key)
                records.add(recordOf(f, info))
                if (f.key in stored) c.updated++ else {
                    c.added++
                    c.addedIds.add(f.key)
                }
                // A progress report every 50 files read.
                if (c.read % 50 == 0) report(phase, phase, libraryId)
            }
            // Writes happen after the loop, so files probed before a cancel are still saved.
            writer.upsert(records, libraryId)
            c.missing += writer.remove(excluded)
            if (failed.isNotEmpty()) scanDao.upsertBlacklist(failed)
            if (cleared.isNotEmpty()) scanDao.deleteByKeysChunked(cleared)
            // The job row is updated after each batch, with end time still null.
            scanDao.insertScanJob(ScanJobEntity(jobId, request.mode, "running", phase, started, clock(), null, c.read, c.total, c.added + c.updated, null))
            report(phase, phase, libraryId)
        }

        private fun recordOf(f: DiscoveredFile, info: TrackInfo): TrackRecord {
            val tags = f.fallback
            val folder = f.source == FileSource.FOLDER
            return TrackRecord(
                id = f.key,
                origin = if (folder) "external" else "internal",
                title = tags?.title ?: LibraryScanner.helpers.titleOf(f.name),
                artist = tags?.artist,
                albumArtist = tags?.albumArtist,
                album = tags?.album,
                genre = tags?.genre,
                year = tags?.year,
                trackNo = tags?.trackNo,
                discNo = tags?.discNo,
                durationMs = f.durationMs,
                contentUri = f.mediaUri ?: f.safUri,
                documentId = f.documentId,
                sourceName = f.name,
                sourceSize = f.size,
                sourceMtime = f.mtimeMs,
                sourceMime = f.mime,
                externalLibraryId = f.libraryId,
                externalStatus = if (folder) "available" else null,
                codec = info.codec,
                container = info.container,
                sampleRate = info.sampleRate,
                bitDepth = info.bitDepth,
                channels = info.channels,
                lossless = info.lossless,
                audioMime = info.mime,
                mediaStoreId = f.mediaStoreId,
                mediaKind = f.mediaKind,
            )
        }
    }
}
