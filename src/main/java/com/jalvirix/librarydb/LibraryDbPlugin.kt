/*
 * Bridges the web layer's LibraryDb calls to the native library store and its helper bridges, and
 * pushes store, scan, lyrics and enrichment activity back as plugin events. load() builds the
 * worker executors and starts opening the store in the background through gate; open() then
 * creates the store, the bridges that wrap it, and the listeners that turn their callbacks into
 * notifyListeners events. Most plugin methods hand a block to exec, image or one of their small
 * wrappers, which waits for the open, reads the target bridge from its field at that moment, and
 * resolves or rejects the call from a worker thread. Writes, folder changes and audiobook imports
 * each have their own single-thread executor, so each of those kinds runs one task at a time in
 * order. handleOnDestroy detaches the listeners and shuts the executors down.
 */
package com.jalvirix.librarydb

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResult
import images.HttpImageDownloader
import images.LocalImageFiles
import images.RemoteCoverLookup
import images.RemoteImageCache
import com.jalvirix.librarydb.bridge.BridgeException
import com.jalvirix.librarydb.db.BackgroundOpener
import com.jalvirix.librarydb.db.DatabaseTuning
import com.jalvirix.librarydb.db.LibraryChange
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.enrich.Enricher
import com.jalvirix.librarydb.scanner.ScanCoordinator
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import app.scan.ScanListener
import app.scan.ScanProgress
import app.scan.ScanSummary
import app.storage.PendingUriQueue
import sharing.SharedAudioResolver
import app.sync.RemoteSyncPlugin
import app.sync2.PendingOps
import app.library.bridge.AudiobookBridge
import app.library.bridge.DbErrorClassifier
import app.library.bridge.EntityJsonMapper
import app.library.bridge.LegacyExportWriter
import app.library.bridge.LibraryBridge
import app.library.bridge.LibraryBridge2
import app.library.bridge.DefaultClock
import app.library.bridge.LibraryBrowser
import app.library.bridge.MaintenanceBridge
import app.library.bridge.PageArgs
import app.library.bridge.PendingBridge
import app.library.bridge.ScanBridge
import app.library.bridge.TrackPager
import jsbridge.TrackPatcher
import lyrics.DeviceFlags
import lyrics.LibraryReconciler
import lyrics.LyricsPrefs
import lyrics.ReconcileListener
import lyrics.ReconcileResult
import playlists.M3uImporter
import app.library.core.LibrivoxApi
import backup.BackupLocation
import backup.BackupRequest
import enrichment.EnrichKind
import enrichment.EnrichListener
import enrichment.EnrichRequest
import enrichment.EnrichResult
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

// Capacitor plugin exposing the library database to the web layer. Each call
// runs on a worker executor and resolves, or rejects with a DB_* /
// INVALID_ARGUMENT / NOT_FOUND code.
@CapacitorPlugin(name = "LibraryDb")
class LibraryDbPlugin : Plugin() {

    /**
     * These bridge fields are set only by open(), which runs on the gate's worker; until then they
     * are null, which is why exec takes a supplier lambda and reads the field after the open has
     * finished rather than when the call arrives.
     */
    private var store: LibraryStore? = null
    private var reads: LibraryBridge? = null
    private var migration: MaintenanceBridge? = null
    /**
     * Made on first use, at the `service_url` of the `librivox` preferences when one is set (as the
     * lyrics service's URL is), else at LibriVox's own; it does not depend on the store.
     */
    private val librivox by lazy {
        // A missing or blank service_url falls back to the no-argument LibrivoxApi; the lazy first
        // runs on an image worker, when a LibriVox search or detail call first needs it.
        context.getSharedPreferences("librivox", Context.MODE_PRIVATE).getString("service_url", null)
            ?.takeIf { it.isNotBlank() }?.let { LibrivoxApi(it) } ?: LibrivoxApi()
    }
    private var m3u: M3uImporter? = null
    private var share: SharedAudioResolver? = null
    private var remote: RemoteSyncPlugin? = null
    private var scan: ScanBridge? = null
    private var pending: PendingBridge? = null
    private var patch: TrackPatcher? = null
    private var writes: LibraryBridge2? = null
    private var audiobooks: AudiobookBridge? = null
    private var enrich: Enricher? = null

    /**
     * Builds everything that needs the store, in dependency order: the store, the helpers that
     * take it, the lyrics reconciler, the scan coordinator and its listener, the remaining
     * bridges, the mutation listener and finally the enrichment listener. Only the gate calls it,
     * on its worker thread; if LibraryStore.getOrOpen throws, none of the later fields are set.
     */
    private fun open() {
        val s = LibraryStore.getOrOpen(context)
        store = s
        m3u = M3uImporter(context, s)
        share = SharedAudioResolver(context, s)
        remote = RemoteSyncPlugin(s)
        patch = TrackPatcher(s)
        val prefs = LyricsPrefs(context)
        lyricsPrefs = prefs
        val appContext = context.applicationContext
        // Every constructor argument is a lambda, so the reconciler reads the current preference
        // values and device flags each time it invokes one, not values captured when the store
        // opened.
        lyricsWorker = LibraryReconciler(
            s,
            fetchEnabled = { prefs.isEnabled() },
            isTelevision = { DeviceFlags.isTelevision(appContext) },
            isAutomotive = { DeviceFlags.isAutomotive(appContext) },
            lastAttempt = { prefs.lastAttempt() },
            setLastAttempt = { prefs.setLastAttempt(it) },
            serviceUrl = { prefs.serviceUrl() }
        ).also { w ->
            w.setListener(object : ReconcileListener {
                override fun onProgress(token: Long, done: Int, total: Int, found: Int) {
                    notifyListeners(EVENT_LYRICS_PROGRESS, JSObject()
                        .put("token", token)
                        .put("done", done)
                        .put("total", total)
                        .put("found", found))
                }

                override fun onDone(r: ReconcileResult) {
                    // stopped may be null; it goes out as JSON null so the key is present in every
                    // lyricsDone event.
                    notifyListeners(EVENT_LYRICS_DONE, JSObject()
                        .put("token", r.token)
                        .put("found", r.found)
                        .put("errors", r.errors)
                        .put("total", r.total)
                        .put("done", r.done)
                        .put("cancelled", r.cancelled)
                        .put("stopped", r.stopped ?: JSONObject.NULL))
                }
            })
        }
        // PendingUriQueue.instance is a single global queue; this listener sends a sharedAudio
        // event with no payload, and unregister removes it by setting the listener to null.
        PendingUriQueue.instance.setListener { notifyListeners("sharedAudio", JSObject()) }
        val sc = ScanCoordinator.getOrCreate(context)
        scanner = sc
        val bridge = ScanBridge(sc, context)
        scan = bridge
        scanListener = object : ScanListener {
            // Time of the last progress event sent; starting at 0 lets the first progress report
            // through at once.
            private var lastProgressMs = 0L

            override fun onDone(s: ScanSummary) {
                notifyListeners(EVENT_SCAN_DONE, ScanBridge.json.resultToJson(s))
                // Wakes the lyrics worker only when the scan succeeded and added at least one
                // track; a failed scan, or one that added nothing, does not wake it.
                if (s.isOk && s.added > 0) lyricsWorker?.wake()
            }

            // Progress events are throttled; the final one always goes out.
            override fun onProgress(p: ScanProgress) {
                val now = System.currentTimeMillis()
                // With PROGRESS_EVERY_MS at 250, reports at 1000, 1100 and 1260 ms send the first
                // and third and drop the second; a report with done equal to total is sent even 10
                // ms after the last one, and it also resets the timer.
                if (now - lastProgressMs < PROGRESS_EVERY_MS && p.done != p.total) return
                lastProgressMs = now
                notifyListeners(EVENT_SCAN_PROGRESS, ScanBridge.json.progressToJson(p))
            }
        }
        // The listener is added before observing starts; unregister undoes the two steps, removing
        // the listener and then stopping observation.
        sc.addListener(scanListener!!)
        sc.startObserving()
        reads = LibraryBridge(s)
        migration = MaintenanceBridge(context, s)
        pending = PendingBridge(s, PendingOps(s))
        // The write bridge keeps artwork under filesDir/artwork and takes the clock from
        // DefaultClock.INSTANCE.
        writes = LibraryBridge2(s, File(context.filesDir, "artwork"), DefaultClock.INSTANCE)
        // The default-arguments constructor: mask 4 gives the default releaser of URI grants.
        audiobooks = AudiobookBridge(context, s, null, 4, null)
        // Forwards store mutations as a library change event, plus an
        // audiobook event when audiobook tables were touched.
        val changeListener: (LibraryChange) -> Unit = {
            notifyListeners(EVENT_CHANGED, EntityJsonMapper.INSTANCE.changeToJson(it))
            val audiobooks = it.kinds.contains("audiobooks")
            if (audiobooks || it.kinds.contains("audiobook_progress")) {
                // Worked cases: kinds {"audiobook_progress"} adds an audiobooksChanged event with
                // progressOnly true; kinds {"audiobooks", "tracks"} adds one with progressOnly
                // false; kinds {"tracks"} sends only libraryChanged.
                notifyListeners(
                    EVENT_AUDIOBOOKS_CHANGED,
                    JSObject().put("revision", it.revision).put("progressOnly", !audiobooks)
                )
            }
        }
        // Kept in a field so unregister can remove this exact lambda instance from the mutation
        // hub.
        listener = changeListener
        s.mutationHub.addListener(changeListener)
        enrichAttach()
    }

    /**
     * Built from the store on first access; the lazy keeps whatever it got the first time, so if
     * store was still null then, folderReads stays null and every later folderChildren call
     * rejects with "LibraryDb is not loaded".
     */
    private val folderReads: LibraryBrowser? by lazy { store?.let { LibraryBrowser(it) } }

    /**
     * Same first-access rule as folderReads: a null store at first use leaves the position and id
     * queries rejecting for the plugin's lifetime.
     */
    private val idReads: TrackPager? by lazy { store?.let { TrackPager(it) } }
    /**
     * Created in load() and set back to null in handleOnDestroy; a null executor makes exec and
     * image reject with "LibraryDb is not loaded".
     */
    private var executor: ExecutorService? = null
    private var imageExecutor: ExecutorService? = null
    private var importExecutor: ExecutorService? = null
    private var writeExecutor: ExecutorService? = null
    private var folderExecutor: ExecutorService? = null
    /**
     * Both set in open(); lyricsPrefs is also the target of getLyricsFetchEnabled and
     * setLyricsFetchEnabled.
     */
    private var lyricsWorker: LibraryReconciler? = null
    private var lyricsPrefs: LyricsPrefs? = null
    private var scanner: ScanCoordinator? = null
    private var scanListener: ScanListener? = null
    private var listener: ((LibraryChange) -> Unit)? = null
    private var enrichListener: EnrichListener? = null
    private var remoteImages: RemoteImageCache? = null
    @Volatile
    private var destroyed = false

    // Opens the store on a background worker; calls wait for it up to
    // OPEN_WAIT_MS. If the plugin was destroyed meanwhile, listeners are
    // detached again.
    private val gate = BackgroundOpener<Unit>("librarydb-open") {
        // The first check skips opening after a destroy; the second catches a destroy that landed
        // while open() was running, since open() may have registered listeners after
        // handleOnDestroy had already unregistered.
        if (!destroyed) open()
        // Locks the plugin instance, the same lock handleOnDestroy takes, so the two unregister
        // runs never overlap.
        if (destroyed) synchronized(this) { unregister() }
    }

    /**
     * Creates all five executors before the open starts, so calls arriving while the store opens
     * can already queue and then wait inside exec. All threads are daemons, so they do not keep
     * the process alive.
     */
    override fun load() {
        // Default executor for exec; with two threads, two bridge calls can run at the same time.
        executor = Executors.newFixedThreadPool(2) {
            Thread(it, "librarydb-bridge").apply { isDaemon = true }
        }
        // Four threads for the work routed through image(): downloads, remote covers, single
        // lyrics lookups and LibriVox requests.
        imageExecutor = Executors.newFixedThreadPool(4) {
            Thread(it, "librarydb-images").apply { isDaemon = true }
        }
        // This and the next two executors have one thread each, so audiobook imports, write()
        // calls and folder add/remove each run one at a time in submit order.
        importExecutor = Executors.newSingleThreadExecutor {
            Thread(it, "librarydb-audiobook-import").apply { isDaemon = true }
        }
        writeExecutor = Executors.newSingleThreadExecutor {
            Thread(it, "librarydb-write").apply { isDaemon = true }
        }
        folderExecutor = Executors.newSingleThreadExecutor {
            Thread(it, "librarydb-folders").apply { isDaemon = true }
        }
        // Remote covers are cached under cacheDir/remote-covers.
        remoteImages = RemoteImageCache(File(context.cacheDir, "remote-covers"))
        gate.startOpening()
    }

    /**
     * Each time the host stops, asks the store to schedule a secondary backup at the location
     * BackupLocation.resolve picks. Nothing happens if the store is not open yet, and any
     * Throwable is logged so a backup failure never escapes the lifecycle callback.
     */
    override fun handleOnStop() {
        super.handleOnStop()
        try {
            val s = store
            val ctx = context
            if (s != null && ctx != null) {
                s.backups.scheduleSecondaryBackup(BackupRequest(BackupLocation.resolve(ctx)))
            }
        } catch (t: Throwable) {
            Log.w("LibraryDb", "background backup failed", t)
        }
    }

    override fun handleOnDestroy() {
        // Set before unregistering, so a gate worker still inside open() sees it on its second
        // check and unregisters again.
        destroyed = true
        synchronized(this) { unregister() }
        lyricsWorker?.cancel()
        // shutdown lets queued tasks finish but rejects new ones; nulling each field makes later
        // calls reject with "not loaded" rather than "shutting down".
        executor?.shutdown()
        executor = null
        imageExecutor?.shutdown()
        imageExecutor = null
        importExecutor?.shutdown()
        importExecutor = null
        writeExecutor?.shutdown()
        writeExecutor = null
        folderExecutor?.shutdown()
        folderExecutor = null
        super.handleOnDestroy()
    }

    /**
     * Detaches every listener open() registered, so the mutation hub, scan coordinator, Enricher
     * and the global PendingUriQueue stop calling into this plugin. Both callers hold the plugin's
     * lock.
     */
    private fun unregister() {
        listener?.let { store?.mutationHub?.removeListener(it) }
        listener = null
        PendingUriQueue.instance.setListener(null)
        scanListener?.let { scanner?.removeListener(it) }
        scanListener = null
        scanner?.stopObserving()
        enrichDetach()
    }

    // Subscribes to the shared Enricher and forwards its progress and
    // completion as plugin events.
    private fun enrichAttach() {
        // The instance is kept in enrich so enrichDetach and every enrich* call use the same one
        // that holds this listener.
        val e = Enricher.get(context)
        val l = object : EnrichListener {
            override fun onProgress(token: Long, kind: EnrichKind, phase: String, done: Int, total: Int, updated: Int) {
                notifyListeners(EVENT_ENRICH_PROGRESS, JSObject()
                    .put("token", token)
                    .put("kind", kind.key)
                    .put("phase", phase)
                    .put("done", done)
                    .put("total", total)
                    .put("updated", updated))
            }

            override fun onDone(token: Long, kind: EnrichKind, result: EnrichResult) {
                notifyListeners(EVENT_ENRICH_DONE, JSObject()
                    .put("token", token)
                    .put("kind", kind.key)
                    .put("covers", result.covers)
                    .put("genres", result.genres)
                    .put("artists", result.artists)
                    .put("updated", result.updated)
                    .put("errors", result.errors)
                    .put("total", result.total)
                    .put("done", result.done)
                    .put("cancelled", result.cancelled)
                    .put("offline", result.offline))
            }
        }
        e.addListener(l)
        enrich = e
        enrichListener = l
    }

    private fun enrichDetach() {
        enrichListener?.let { enrich?.removeListener(it) }
        enrichListener = null
    }

    // Optional "ids" limits a pass to specific tracks; absent means null.
    // Blank elements are skipped.
    private fun enrichIds(call: PluginCall): Set<String>? {
        // Absent "ids" gives null, while a present but empty array gives an empty set. Blanks are
        // skipped and duplicates merge: ["a", "", "a", "b"] gives {"a", "b"}.
        val ids = call.getArray("ids") ?: return null
        return buildList {
            for (i in 0 until ids.length()) {
                add(ids.optString(i).takeIf { it.isNotBlank() } ?: continue)
            }
        }.toSet()
    }

    /**
     * Builds the request from the parsed ids and resolves with the token Enricher.start returns,
     * on the bridge executor after the store has opened.
     */
    private fun enrichStart(call: PluginCall, request: (Set<String>?) -> EnrichRequest) {
        exec(call, { enrich }) {
            JSObject().put("token", it.start(request(enrichIds(call))))
        }
    }

    // Writes run on their own single-threaded executor.
    private fun write(call: PluginCall, block: (LibraryBridge2) -> JSObject) {
        // With one thread on writeExecutor, writes apply in the order the calls were made and
        // never overlap each other; reads on the two-thread bridge pool can still run alongside
        // them.
        exec(call, { writes }, writeExecutor, block)
    }

    /**
     * Pending-queue calls use the default bridge pool, not the write executor.
     */
    private fun pend(call: PluginCall, block: (PendingBridge) -> JSObject) {
        exec(call, { pending }) { block(it) }
    }

    private fun ab(call: PluginCall, block: (AudiobookBridge) -> JSObject) {
        exec(call, { audiobooks }) { block(it) }
    }

    // The pending operation id, or null when the call has none.
    private fun opId(call: PluginCall): Long? = if (call.data.has("id")) call.data.optLong("id", -1L) else null

    /**
     * Remote sync calls also run on the bridge pool, so they are not ordered with write() calls.
     */
    private fun rem(call: PluginCall, block: (RemoteSyncPlugin) -> JSObject) {
        exec(call, { remote }) { block(it) }
    }

    private fun read(call: PluginCall, block: (LibraryBridge) -> JSObject) {
        exec(call, { reads }) { block(it) }
    }

    // Runs on the image executor; the action resolves the call itself.
    private fun image(call: PluginCall, action: () -> Unit) {
        // Unlike exec, image() does not wait for the store, so actions that need it call
        // gate.awaitResult themselves. It never resolves on its own: each action must resolve the
        // call or throw.
        val ex = imageExecutor ?: run {
            call.reject("LibraryDb is not loaded", "DB_ERROR")
            return
        }
        try {
            ex.execute {
                try {
                    action()
                } catch (e: BridgeException) {
                    call.reject(e.message, e.code)
                } catch (e: Throwable) {
                    // Any other failure is reported only as "image error" with DB_ERROR; the
                    // exception itself is not attached.
                    call.reject("image error", "DB_ERROR")
                }
            }
        } catch (e: RejectedExecutionException) {
            call.reject("LibraryDb is shutting down", "DB_ERROR")
        }
    }

    // Waits for the store to open, then resolves with the block's result on
    // the given executor (the bridge pool by default).
    private fun <T : Any> exec(
        call: PluginCall,
        supplier: () -> T?,
        service: ExecutorService? = executor,
        block: (T) -> JSObject
    ) {
        // The executor is read when the call is made; after handleOnDestroy it is null and the
        // call rejects here.
        val ex = service ?: run {
            call.reject("LibraryDb is not loaded", "DB_ERROR")
            return
        }
        try {
            ex.execute {
                try {
                    try {
                        // Blocks this worker for up to OPEN_WAIT_MS while the store opens; once
                        // the open has finished it returns at once. An IOException from the open
                        // is turned into DB_ERROR with its message.
                        gate.awaitResult(OPEN_WAIT_MS)
                    } catch (e: IOException) {
                        call.reject(e.message ?: "LibraryDb is not available", "DB_ERROR")
                        return@execute
                    }
                    // Read only now, after the open, because the bridge fields are null until
                    // open() assigns them; a null here means open() did not get as far as that
                    // field.
                    val target = supplier() ?: run {
                        call.reject("LibraryDb is not loaded", "DB_ERROR")
                        return@execute
                    }
                    call.resolve(block(target))
                } catch (e: BridgeException) {
                    call.reject(e.message, e.code)
                } catch (e: Throwable) {
                    // Any other exception is mapped to an error code by DbErrorClassifier; the
                    // code, and the exception when it is an Exception, go into the rejection.
                    val code = DbErrorClassifier.classify(e)
                    // A database classified as corrupt is quarantined.
                    if (code == "DB_CORRUPT") store?.dbFile?.let { DatabaseTuning.quarantine(it) }
                    call.reject(e.message ?: "database error", code, e as? Exception)
                }
            }
        } catch (e: RejectedExecutionException) {
            // execute throws this once shutdown has run; the call is rejected on the calling
            // thread.
            call.reject("LibraryDb is shutting down", "DB_ERROR")
        }
    }

    @PluginMethod
    fun openStatus(call: PluginCall) {
        // Answers on the calling thread without waiting on the gate, so the web layer can poll the
        // open state while the store is still opening or after it failed.
        val snap = LibraryStore.state
        call.resolve(JSObject()
            .put("state", snap.state.name)
            .put("kind", snap.kind)
            .put("message", snap.message))
    }

    @PluginMethod
    fun markMigrationVerified(call: PluginCall) {
        write(call) { it.markMigrationVerified(call.data) }
    }

    @PluginMethod
    fun markMigrationDone(call: PluginCall) {
        write(call) {
            val out = it.markLocalMigrationDone()
            // Only when markLocalMigrationDone reports opened is the scanner told through
            // onMigrated; if scanner is still null that step is skipped, and the result is
            // resolved either way.
            if (out.optBoolean("opened")) scanner?.onMigrated()
            out
        }
    }

    @PluginMethod
    fun status(call: PluginCall) {
        read(call) { it.libraryStatus }
    }

    @PluginMethod
    fun writeLegacyBackup(call: PluginCall) {
        // legacyBackup is never null, but the call still waits for the store open inside exec
        // before taking the chunk.
        exec(call, { legacyBackup }) { it.receiveChunk(call.data) }
    }

    @PluginMethod
    fun migrationStatus(call: PluginCall) {
        read(call) { it.migrationStatus }
    }

    @PluginMethod
    fun repairAfterMigration(call: PluginCall) {
        exec(call, { migration }) { it.runMaintenance(call.data) }
    }

    @PluginMethod
    fun migrationVerification(call: PluginCall) {
        // Runs on the write executor, so it sees the effect of every write queued before it.
        write(call) { it.migrationVerification }
    }

    @PluginMethod
    fun libraryFolders(call: PluginCall) {
        exec(call, { scan }) { it.listLibraryFolders() }
    }

    @PluginMethod
    fun volumes(call: PluginCall) {
        exec(call, { scan }) { it.listVolumes() }
    }

    // Opens the folder picker; the result arrives in onLibraryFolderPicked.
    @PluginMethod
    fun addLibraryFolder(call: PluginCall) {
        // scanner is set only by open(), so this rejects while the store is still opening instead
        // of waiting as exec does.
        if (scanner == null) {
            call.reject("LibraryDb is not loaded", "DB_ERROR")
            return
        }
        val intent = scanner!!.libraryManager.buildPickerIntent()
        startActivityForResult(call, intent, "onLibraryFolderPicked")
    }

    @ActivityCallback
    private fun onLibraryFolderPicked(call: PluginCall, result: ActivityResult) {
        // Null when the picker returned no URI; it is passed to registerFolder as it is.
        val uri = result.data?.data
        // Folder registration and removal share folderExecutor, so they never run at the same
        // time.
        exec(call, { scanner }, folderExecutor) { it.libraryManager.registerFolder(uri) }
    }

    @PluginMethod
    fun removeLibraryFolder(call: PluginCall) {
        exec(call, { scan }, folderExecutor) { it.removeLibraryFolder(call.getString("id")) }
    }

    @PluginMethod
    fun folderChildren(call: PluginCall) {
        exec(call, { folderReads }) {
            // The last argument is true unless fields is exactly "full": a missing fields or any
            // other value gives true.
            it.children(call.getString("libraryId"), call.getString("path"), call.getString("fields") != "full")
        }
    }

    // ---- reads ----

    @PluginMethod
    fun letters(call: PluginCall) {
        read(call) {
            it.queryListPageEntry(
                call.getString("list"), call.getString("genreKey"), call.getString("artistKey"),
                call.getString("group"), call.getString("order"), offline(call)
            )
        }
    }

    @PluginMethod
    fun artists(call: PluginCall) {
        read(call) { it.queryArtistsPage(page(call), PageArgs.groupOf(call.getString("group")), offline(call)) }
    }

    @PluginMethod
    fun artistAlbums(call: PluginCall) {
        read(call) { it.queryArtistAlbumsPage(call.getString("artistKey"), PageArgs.groupOf(call.getString("group")), offline(call)) }
    }

    @PluginMethod
    fun albums(call: PluginCall) {
        read(call) { it.queryAlbumsSorted(PageArgs.albumSortOf(call.getString("order")), page(call), offline(call)) }
    }

    @PluginMethod
    fun songs(call: PluginCall) {
        read(call) { it.queryTracksSorted(PageArgs.trackSortOf(call.getString("sort")), page(call), lean(call), offline(call)) }
    }

    @PluginMethod
    fun playlists(call: PluginCall) {
        read(call) { it.queryPlaylistsPage(offline(call)) }
    }

    @PluginMethod
    fun genres(call: PluginCall) {
        // Without offset and limit no page is passed.
        read(call) {
            // offset alone or limit alone is enough to build a page; page(call) then gets null for
            // the missing one.
            it.queryGenresPage(if (!call.data.has("offset") && !call.data.has("limit")) null else page(call))
        }
    }

    @PluginMethod
    fun albumTracks(call: PluginCall) {
        read(call) { it.queryAlbumTracksPage(call.getString("albumKey"), call.getString("albumCanon"), call.getString("artistKey"), lean(call), offline(call)) }
    }

    @PluginMethod
    fun artistTracks(call: PluginCall) {
        exec(call, { idReads }) { it.getArtistTracks(call.getString("artistKey"), page(call), lean(call), PageArgs.groupOf(call.getString("group")), offline(call)) }
    }

    @PluginMethod
    fun allTracks(call: PluginCall) {
        read(call) { it.queryAllTracksPage(page(call)) }
    }

    @PluginMethod
    fun genreTracks(call: PluginCall) {
        read(call) { it.queryGenrePage(call.getString("genreKey"), page(call), lean(call)) }
    }

    @PluginMethod
    fun search(call: PluginCall) {
        read(call) { it.searchTracksPage(call.getString("q"), lean(call)) }
    }

    @PluginMethod
    fun externalLibraries(call: PluginCall) {
        read(call) { it.externalLibraries }
    }

    @PluginMethod
    fun hasImportedPlaylistFile(call: PluginCall) {
        read(call) { it.checkPlaylistImported(call.getString("stableId")) }
    }

    @PluginMethod
    fun importedPlaylistFiles(call: PluginCall) {
        read(call) { it.importedPlaylists }
    }

    @PluginMethod
    fun userData(call: PluginCall) {
        read(call) { it.userData }
    }

    @PluginMethod
    fun playlistItems(call: PluginCall) {
        read(call) { it.queryPlaylistIdsPage(call.getString("id")) }
    }

    @PluginMethod
    fun playlistTracks(call: PluginCall) {
        read(call) { it.queryPlaylistTracksPage(call.getString("id"), page(call), lean(call), offline(call)) }
    }

    @PluginMethod
    fun trackPosition(call: PluginCall) {
        exec(call, { idReads }) { it.getListPosition(call.getString("id"), call.getString("list"), call.getString("artistKey"), call.getString("genreKey"), call.getString("playlistId"), PageArgs.groupOf(call.getString("group"))) }
    }

    @PluginMethod
    fun albumPosition(call: PluginCall) {
        exec(call, { idReads }) { it.getAlbumPosition(call.getString("albumKey"), call.getString("order")) }
    }

    @PluginMethod
    fun songIds(call: PluginCall) {
        // Unlike the paged calls, this passes offset and limit as raw Ints, null when missing,
        // instead of building PageArgs.
        exec(call, { idReads }) { it.queryTracksJson(call.getString("sort"), call.getString("genreKey"), call.getString("artistKey"), call.getInt("offset"), call.getInt("limit"), PageArgs.groupOf(call.getString("group")), offline(call)) }
    }

    @PluginMethod
    fun songPosition(call: PluginCall) {
        exec(call, { idReads }) { it.getTrackPosition(call.getString("id")) }
    }

    @PluginMethod
    fun tracksByIds(call: PluginCall) {
        read(call) {
            // A missing ids array passes null to the query; if getString fails on an element,
            // exec's handler rejects the call with the classified code.
            val ids = call.getArray("ids")?.let { a -> List(a.length()) { a.getString(it) } }
            it.queryTrackListByIds(ids, lean(call))
        }
    }

    private fun lean(call: PluginCall): Boolean = PageArgs.leanOf(call.getString("fields"))

    /**
     * True only when offline is the boolean true; a missing key or false gives false.
     */
    private fun offline(call: PluginCall): Boolean = call.getBoolean("offline", false) == true

    /**
     * getInt yields null for a missing key, and PageArgs.of receives those nulls.
     */
    private fun page(call: PluginCall): PageArgs = PageArgs.of(call.getInt("offset"), call.getInt("limit"))

    @PluginMethod
    fun smartList(call: PluginCall) {
        read(call) { it.querySmartListPage(call.getString("id"), page(call), lean(call), offline(call)) }
    }

    // ---- mutation ----

    @PluginMethod
    fun setFavorite(call: PluginCall) {
        write(call) { it.setFavorite(call.data) }
    }

    @PluginMethod
    fun setRating(call: PluginCall) {
        write(call) { it.setRating(call.data) }
    }

    @PluginMethod
    fun importFinish(call: PluginCall) {
        // Only reads the snapshot, but on the write executor, so it resolves after every write
        // queued before it has finished.
        write(call) { it.librarySnapshot }
    }

    @PluginMethod
    fun flushRecompute(call: PluginCall) {
        // Same as importFinish: the snapshot is taken only after the writes queued ahead of it
        // have run.
        write(call) { it.librarySnapshot }
    }

    @PluginMethod
    fun upsertTracks(call: PluginCall) {
        write(call) { it.importTracks(call.data, false) }
    }

    @PluginMethod
    fun importLocalTracks(call: PluginCall) {
        write(call) { it.importTracksWithAliases(call.data) }
    }

    @PluginMethod
    fun deleteTracks(call: PluginCall) {
        write(call) { it.deleteTracks(call.data) }
    }

    @PluginMethod
    fun deleteByExternalLibrary(call: PluginCall) {
        write(call) { it.removeLibrary(call.data) }
    }

    @PluginMethod
    fun deleteExternalLibrary(call: PluginCall) {
        write(call) { it.removeExternalLibrary(call.data) }
    }

    @PluginMethod
    fun setPosition(call: PluginCall) {
        write(call) { it.setPosition(call.data) }
    }

    @PluginMethod
    fun setOfflineIds(call: PluginCall) {
        write(call) { it.markOffline(call.data) }
    }

    @PluginMethod
    fun artworkDir(call: PluginCall) {
        write(call) { it.artworkPath() }
    }

    @PluginMethod
    fun putArtwork(call: PluginCall) {
        write(call) { it.saveArtworkBase64(call.data) }
    }

    @PluginMethod
    fun setScanOptions(call: PluginCall) {
        exec(call, { scan }) { it.setScanOptions(call.data) }
    }

    @PluginMethod
    fun markExternalStatus(call: PluginCall) {
        write(call) { it.setStatus(call.data) }
    }

    @PluginMethod
    fun importM3uFile(call: PluginCall) {
        exec(call, { m3u }) { it.importFile(call.getString("uri"), call.getString("name")) }
    }

    @PluginMethod
    fun importM3uForLibrary(call: PluginCall) {
        exec(call, { m3u }) { it.importForLibrary(call.getString("libraryId")) }
    }

    @PluginMethod
    fun addToPlaylist(call: PluginCall) {
        write(call) { it.addTracksToPlaylist(call.data) }
    }

    @PluginMethod
    fun createPlaylist(call: PluginCall) {
        write(call) { it.createPlaylist(call.data) }
    }

    @PluginMethod
    fun renamePlaylist(call: PluginCall) {
        write(call) { it.renamePlaylist(call.data) }
    }

    @PluginMethod
    fun deletePlaylist(call: PluginCall) {
        write(call) { it.deletePlaylist(call.data) }
    }

    @PluginMethod
    fun removeFromPlaylist(call: PluginCall) {
        write(call) { it.removeTrackFromPlaylist(call.data) }
    }

    @PluginMethod
    fun movePlaylistTrack(call: PluginCall) {
        write(call) { it.moveTrackInPlaylist(call.data) }
    }

    @PluginMethod
    fun setPlaylistTracks(call: PluginCall) {
        write(call) { it.setPlaylistTracks(call.data) }
    }

    @PluginMethod
    fun addToOnTheGo(call: PluginCall) {
        write(call) { it.addToOnTheGo(call.data) }
    }

    @PluginMethod
    fun removeFromOnTheGo(call: PluginCall) {
        write(call) { it.removeFromOnTheGo(call.data) }
    }

    @PluginMethod
    fun clearOnTheGo(call: PluginCall) {
        write(call) { it.clearOnTheGo() }
    }

    // Starts a missing-lyrics pass. A null token means fetching is disabled;
    // a token equal to the current one means a pass is already running.
    @PluginMethod
    fun lyricsFindMissing(call: PluginCall) {
        // The current token is read before start so the response can tell a new pass from one
        // already running.
        exec(call, { lyricsWorker }) { w ->
            val live = w.currentToken()
            val auto = call.getBoolean("auto", false) == true
            // retryMisses defaults to true but is off for auto runs: {auto: true} gives false, {}
            // gives true, {retryMisses: false} gives false.
            val token = w.start(!auto && call.getBoolean("retryMisses", true) != false, auto = auto)
            if (token == null) {
                JSObject().put("started", false).put("token", 0).put("disabled", true)
            } else {
                // A returned token equal to the one read just before start means no new pass
                // began, so started is false and running is true.
                JSObject().put("started", token != live)
                    .put("token", token)
                    .put("running", token == live)
            }
        }
    }

    // Looks up lyrics for a single track and resolves with the lookup status.
    @PluginMethod
    fun lyricsFindOne(call: PluginCall) {
        // Runs on the image pool, so a single lookup does not take one of the two bridge threads;
        // it waits for the open itself because image() does not.
        image(call) {
            try {
                gate.awaitResult(OPEN_WAIT_MS)
            } catch (e: IOException) {
                throw BridgeException("DB_ERROR", e.message ?: "LibraryDb is not available")
            }
            val worker = lyricsWorker ?: throw BridgeException("DB_ERROR", "LibraryDb is not loaded")
            val id = call.getString("id") ?: throw BridgeException("INVALID_ARGUMENT", "id is required")
            val status = worker.fetchOne(
                id,
                force = call.getBoolean("force", false) == true,
                ignoreEnabled = call.getBoolean("ignoreEnabled", false) == true
            )
            call.resolve(JSObject().put("status", status))
        }
    }

    @PluginMethod
    fun recordPlay(call: PluginCall) {
        write(call) { it.touchTrack(call.data) }
    }

    // ---- lyrics ----

    @PluginMethod
    fun lyrics(call: PluginCall) {
        read(call) { it.getTrackLyrics(call.getString("id")) }
    }

    @PluginMethod
    fun setLyrics(call: PluginCall) {
        write(call) { it.setLyrics(call.data) }
    }

    @PluginMethod
    fun getLyricsFetchEnabled(call: PluginCall) {
        exec(call, { lyricsPrefs }) { JSObject().put("enabled", it.isEnabled()) }
    }

    @PluginMethod
    fun setLyricsFetchEnabled(call: PluginCall) {
        exec(call, { lyricsPrefs }) { prefs ->
            val enable = call.getBoolean("enabled", false) == true
            val wasEnabled = prefs.isEnabled()
            prefs.setEnabled(enable)
            // Turning fetching on wakes the worker.
            if (enable && !wasEnabled) lyricsWorker?.wake()
            JSObject().put("enabled", enable)
        }
    }

    @PluginMethod
    fun lyricsCancel(call: PluginCall) {
        exec(call, { lyricsWorker }) { w ->
            w.cancel()
            JSObject().put("ok", true)
        }
    }

    @PluginMethod
    fun clearAllLyrics(call: PluginCall) {
        write(call) { it.clearAllLyrics() }
    }

    // ---- enrichment: covers / genres / re-extract ----

    @PluginMethod
    fun enrichMissingCovers(call: PluginCall) {
        enrichStart(call) { ids ->
            val kind = if (call.getBoolean("force", false) == true) EnrichKind.COVERS_FORCE
            else EnrichKind.COVERS
            EnrichRequest(kind, ids)
        }
    }

    @PluginMethod
    fun enrichGenres(call: PluginCall) {
        enrichStart(call) { ids ->
            // overwrite defaults to true.
            EnrichRequest(EnrichKind.GENRES, ids, overwrite = call.getBoolean("overwrite", true) != false)
        }
    }

    @PluginMethod
    fun reextractArtwork(call: PluginCall) {
        enrichStart(call) { ids ->
            EnrichRequest(EnrichKind.REEXTRACT, ids, all = call.getBoolean("all", false) == true)
        }
    }

    @PluginMethod
    fun enrichAuto(call: PluginCall) {
        exec(call, { enrich }) {
            it.schedule(enrichIds(call))
            // scheduled reports isEnabled() after scheduling, so it is false whenever enrichment
            // is switched off.
            JSObject().put("scheduled", it.isEnabled())
        }
    }

    @PluginMethod
    fun enrichCancel(call: PluginCall) {
        exec(call, { enrich }) {
            // Without a token, null is passed to cancel.
            val token = if (call.data.has("token")) call.data.optLong("token") else null
            JSObject().put("cancelled", it.cancel(token))
        }
    }

    @PluginMethod
    fun setEnrichmentEnabled(call: PluginCall) {
        exec(call, { enrich }) {
            // enabled defaults to true; the response carries isEnabled() read back after the
            // change, not the requested value.
            it.setEnabled(call.getBoolean("enabled", true) != false)
            JSObject().put("enabled", it.isEnabled())
        }
    }

    @PluginMethod
    fun enrichmentStatus(call: PluginCall) {
        exec(call, { enrich }) {
            val s = it.status()
            // A null token or kind goes out as JSON null, so both keys are always present.
            JSObject()
                .put("enabled", it.isEnabled())
                .put("token", s.token ?: JSONObject.NULL)
                .put("kind", s.kind?.key ?: JSONObject.NULL)
                .put("queued", s.queued)
                .put("pending", s.pending)
        }
    }

    @PluginMethod
    fun importUserData(call: PluginCall) {
        write(call) { it.importUserData(call.data) }
    }

    @PluginMethod
    fun importPlaylist(call: PluginCall) {
        write(call) { it.savePlaylist(call.data) }
    }

    @PluginMethod
    fun recordImportedPlaylistFile(call: PluginCall) {
        write(call) { it.importPlaylistFile(call.data) }
    }

    @PluginMethod
    fun upsertExternalLibrary(call: PluginCall) {
        write(call) { it.addExternalLibrary(call.data) }
    }

    @PluginMethod
    fun externalTracks(call: PluginCall) {
        read(call) { it.queryLibraryPage(call.getString("libraryId"), page(call)) }
    }

    @PluginMethod
    fun setOverrides(call: PluginCall) {
        write(call) { it.updateTrackMetadata(call.data) }
    }

    // ---- audio permission + scan ----

    @PluginMethod
    fun audioPermissionStatus(call: PluginCall) {
        exec(call, { scan }) { it.permissionStatus() }
    }

    // Results arrive on the "scanDone" / "scanProgress" events.
    @PluginMethod
    fun startScan(call: PluginCall) {
        exec(call, { scan }) { it.startScanWith(call.data) }
    }

    @PluginMethod
    fun cancelScan(call: PluginCall) {
        exec(call, { scan }) { it.cancelScan() }
    }

    @PluginMethod
    fun scanStatus(call: PluginCall) {
        exec(call, { scan }) { it.scanState }
    }

    // ---- shared audio ----

    @PluginMethod
    fun resolveSharedAudio(call: PluginCall) {
        exec(call, { share }) { it.resolve() }
    }

    // ---- remote sync ----

    @PluginMethod
    fun remoteSetConfig(call: PluginCall) { rem(call) { it.updateConfig(call.data) } }

    @PluginMethod
    fun remoteSyncState(call: PluginCall) { rem(call) { it.getSyncStatus(call.data) } }

    @PluginMethod
    fun remoteSyncBegin(call: PluginCall) { rem(call) { it.beginSync(call.data) } }

    @PluginMethod
    fun remoteSyncStage(call: PluginCall) { rem(call) { it.stageRemoteChanges(call.data) } }

    @PluginMethod
    fun remoteSyncCommit(call: PluginCall) { rem(call) { it.applyChanges(call.data) } }

    @PluginMethod
    fun remoteSyncFail(call: PluginCall) { rem(call) { it.failSync(call.data) } }

    @PluginMethod
    fun remoteDisconnect(call: PluginCall) { rem(call) { it.disconnect(call.data) } }

    @PluginMethod
    fun remoteTracks(call: PluginCall) { rem(call) { it.listTracks(call.data) } }

    // ---- pending queue ----

    @PluginMethod
    fun pendingDue(call: PluginCall) {
        // A missing limit is passed as null.
        pend(call) { it.list(call.getInt("limit")) }
    }

    @PluginMethod
    fun pendingDrop(call: PluginCall) {
        // opId gives null when id is absent and -1 when id is present but not a number.
        pend(call) { it.drop(opId(call), call.getString("reason")) }
    }

    @PluginMethod
    fun pendingSent(call: PluginCall) {
        pend(call) { it.markSent(opId(call)) }
    }

    @PluginMethod
    fun pendingFailed(call: PluginCall) {
        pend(call) { it.markFailed(opId(call), call.getString("error")) }
    }

    @PluginMethod
    fun audiobookList(call: PluginCall) {
        // ab() uses the two-thread bridge pool, so audiobook calls are not ordered with write()
        // calls.
        ab(call) { it.listAll() }
    }

    @PluginMethod
    fun audiobookGet(call: PluginCall) {
        ab(call) { it.getBookById(call.data) }
    }

    @PluginMethod
    fun audiobookSave(call: PluginCall) {
        ab(call) { it.saveBook(call.data) }
    }

    @PluginMethod
    fun audiobookSaveRemoteLibrary(call: PluginCall) {
        ab(call) { it.saveEntries(call.data) }
    }

    @PluginMethod
    fun audiobookSetUnavailable(call: PluginCall) {
        ab(call) { it.setUnavailable(call.data) }
    }

    @PluginMethod
    fun audiobookRestoreContext(call: PluginCall) {
        ab(call) { it.getPlaybackContext(call.data) }
    }

    @PluginMethod
    fun audiobookSetSpeed(call: PluginCall) {
        ab(call) { it.setSpeed(call.data) }
    }

    @PluginMethod
    fun audiobookProgress(call: PluginCall) {
        ab(call) { it.saveProgress(call.data) }
    }

    @PluginMethod
    fun audiobookRemove(call: PluginCall) {
        ab(call) { it.removeBook(call.data) }
    }

    @PluginMethod
    fun audiobookBookmarks(call: PluginCall) {
        ab(call) { it.listBookmarks(call.data) }
    }

    @PluginMethod
    fun audiobookChapters(call: PluginCall) {
        ab(call) { it.listChapters(call.data) }
    }

    @PluginMethod
    fun audiobookSaveBookmark(call: PluginCall) {
        ab(call) { it.saveBookmark(call.data) }
    }

    @PluginMethod
    fun audiobookDeleteBookmark(call: PluginCall) {
        ab(call) { it.deleteBookmark(call.data) }
    }

    @PluginMethod
    fun audiobookImportPicked(call: PluginCall) {
        // Imports get their own single-thread executor, so they run one at a time and a long
        // import does not hold a bridge thread other calls need.
        exec(call, { audiobooks }, importExecutor) { it.importFiles(call.data) }
    }

    @PluginMethod
    fun audiobookLegacyImport(call: PluginCall) {
        ab(call) { it.importLibrary(call.data) }
    }

    @PluginMethod
    fun audiobookLibrivoxSearch(call: PluginCall) {
        image(call) {
            // Runs on the image pool without waiting for the store.
            call.resolve(AudiobookBridge.companion.searchLibrivox(librivox, call.data))
        }
    }

    @PluginMethod
    fun audiobookLibrivoxDetail(call: PluginCall) {
        image(call) {
            call.resolve(AudiobookBridge.companion.getBookDetails(librivox, call.data))
        }
    }

    // Caches a remote image and resolves with its local path.
    @PluginMethod
    fun cacheRemoteImage(call: PluginCall) {
        image(call) {
            val url = call.getString("url") ?: throw BridgeException("INVALID_ARGUMENT", "url is required")
            val cache = remoteImages ?: throw BridgeException("DB_ERROR", "LibraryDb is not loaded")
            // allowCrossHost defaults to false and is handed to cacheUrl.
            val path = cache.cacheUrl(url, call.getBoolean("allowCrossHost", false) == true)
            call.resolve(JSObject().put("path", path))
        }
    }

    @PluginMethod
    fun remoteCover(call: PluginCall) {
        image(call) {
            // Blank values count as missing; when both are given, id is used and ref is ignored.
            val id = call.getString("id").takeUnless { i -> i.isNullOrBlank() }
            val refHint = call.getString("ref").takeUnless { r -> r.isNullOrBlank() }
            if (id == null && refHint == null) {
                throw BridgeException("INVALID_ARGUMENT", "id or ref is required")
            }
            val cache = remoteImages ?: throw BridgeException("DB_ERROR", "LibraryDb is not loaded")
            // With no cover source for this context, the call fails with NOT_FOUND before waiting
            // on the store.
            val source = RemoteCoverLookup.sourceFor(context) ?: throw BridgeException("NOT_FOUND", "no cover")
            val ref = if (id != null) {
                // A track id only yields a cover for remote-origin rows.
                try {
                    gate.awaitResult(OPEN_WAIT_MS)
                } catch (e: IOException) {
                    throw BridgeException("DB_ERROR", "LibraryDb is not available")
                }
                // A missing store, an unknown id, or a track whose origin is not "remote" gives a
                // null ref and so NOT_FOUND.
                val track = store?.database?.trackDao()?.getTrackById(id)
                if (track != null && track.origin == "remote") source.coverFor(track) else null
            } else {
                source.coverForRef(refHint!!)
            }
            if (ref == null) throw BridgeException("NOT_FOUND", "no cover")
            call.resolve(JSObject().put("path", cache.cacheRef(ref.url, ref.referer)))
        }
    }

    // Reads an image from a content URI or an app-owned file path (at most
    // 10 MiB), checks that it is an image and stores it as artwork.
    @PluginMethod
    fun putArtworkFromFile(call: PluginCall) {
        image(call) {
            val path = call.getString("path") ?: throw BridgeException("INVALID_ARGUMENT", "path is required")
            // Paths that are content URIs are read through the ContentResolver; anything else is
            // treated as a file path.
            val bytes = if (LocalImageFiles.isContentUri(path)) {
                val stream = try {
                    // A thrown exception and a null stream both end as NOT_FOUND.
                    context.contentResolver.openInputStream(Uri.parse(path))
                } catch (e: Exception) {
                    null
                } ?: throw BridgeException("NOT_FOUND", "file not readable")
                try {
                    // 10_485_760 bytes is 10 MiB; an IOException while reading becomes
                    // INVALID_ARGUMENT.
                    stream.use { HttpImageDownloader.readLimited(it, 10_485_760) }
                } catch (e: IOException) {
                    throw BridgeException("INVALID_ARGUMENT", "file is not readable or too large")
                }
            } else {
                // Plain paths are limited to the app's own directories.
                val allowedDirs = listOf(
                    context.filesDir, context.cacheDir,
                    context.getExternalFilesDir(null), context.externalCacheDir
                )
                // getExternalFilesDir and externalCacheDir can be null when external storage is
                // unavailable; the list goes to isAllowedPath as it is.
                if (!LocalImageFiles.isAllowedPath(path, allowedDirs)) {
                    throw BridgeException("INVALID_ARGUMENT", "path not allowed")
                }
                val file = File(path)
                if (!file.isFile) throw BridgeException("NOT_FOUND", "file not found")
                // Checked before readBytes, so an oversized file is never loaded: 10_485_761 bytes
                // is rejected, 10_485_760 accepted.
                if (file.length() > 10_485_760L) throw BridgeException("INVALID_ARGUMENT", "file too large")
                file.readBytes()
            }
            // The extension is sniffed from the bytes, not taken from the path; a sniffed type
            // missing from MIME_BY_EXT is rejected like a non-image.
            val ext = RemoteImageCache.sniffExtension(bytes)
                ?: throw BridgeException("INVALID_ARGUMENT", "not an image")
            val mime = MIME_BY_EXT[ext] ?: throw BridgeException("INVALID_ARGUMENT", "not an image")
            // write() moves the storing step to the write executor and resolves the call there;
            // this image task ends without resolving.
            write(call) { it.storeArtwork(bytes, mime) }
        }
    }

    // Downloads an http(s) image (at most 10 MiB) and stores it as artwork;
    // the MIME type comes from the sniffed bytes.
    @PluginMethod
    fun putArtworkFromUrl(call: PluginCall) {
        image(call) {
            val url = call.getString("url") ?: throw BridgeException("INVALID_ARGUMENT", "url is required")
            if (!RemoteImageCache.isHttpUrl(url)) throw BridgeException("INVALID_ARGUMENT", "url must be http(s)")
            val bytes = try {
                HttpImageDownloader(https = url.startsWith("https://", ignoreCase = true))
                    .download(url, 10_485_760)
            } catch (e: IOException) {
                // Any IOException while downloading becomes NOT_FOUND.
                throw BridgeException("NOT_FOUND", "image download failed")
            }
            val ext = RemoteImageCache.sniffExtension(bytes)
                ?: throw BridgeException("INVALID_ARGUMENT", "not an image")
            val mime = MIME_BY_EXT[ext] ?: throw BridgeException("INVALID_ARGUMENT", "not an image")
            write(call) { it.storeArtwork(bytes, mime) }
        }
    }

    /**
     * Backup chunks go under filesDir/legacy-backup; the writer is created on the first
     * writeLegacyBackup call.
     */
    private val legacyBackup: LegacyExportWriter by lazy { LegacyExportWriter(File(context.filesDir, "legacy-backup")) }

    @PluginMethod
    fun patchTracks(call: PluginCall) {
        exec(call, { patch }) { it.patchTracks(call.data) }
    }

    private companion object {
        /**
         * These strings are the event names web listeners subscribe to, so renaming one breaks
         * those subscriptions.
         */
        const val EVENT_AUDIOBOOKS_CHANGED = "audiobooksChanged"
        const val EVENT_CHANGED = "libraryChanged"
        const val EVENT_ENRICH_DONE = "enrichDone"
        const val EVENT_ENRICH_PROGRESS = "enrichProgress"
        const val EVENT_LYRICS_DONE = "lyricsDone"
        const val EVENT_LYRICS_PROGRESS = "lyricsProgress"
        const val EVENT_SCAN_DONE = "scanDone"
        const val EVENT_SCAN_PROGRESS = "scanProgress"
        /**
         * 120000 ms is two minutes, the longest a call waits for the store to open.
         */
        const val OPEN_WAIT_MS = 120000L
        /**
         * Minimum gap between scanProgress events: at most about four per second, plus the final
         * one.
         */
        const val PROGRESS_EVERY_MS = 250L

        /**
         * Keys are the names returned by sniffExtension, and a sniffed type that is not listed here is
         * rejected.
         */
        val MIME_BY_EXT = mapOf(
            "jpg" to "image/jpeg",
            "png" to "image/png",
            "webp" to "image/webp",
            "gif" to "image/gif",
            "bmp" to "image/bmp"
        )
    }
}
