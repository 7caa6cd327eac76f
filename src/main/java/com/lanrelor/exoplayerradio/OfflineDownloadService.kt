/*
 * Downloads queued tracks for offline playback one at a time, as a foreground service working on a
 * single background thread. onStartCommand starts processQueue on the executor. processQueue takes
 * each pending track from the store, checks the network policy through selectNetwork and
 * evaluateNetworks, resolves the source URL, and hands the transfer to ResumableDownloader,
 * recording status and progress in the store. When the worker ends, finishWork runs on the main
 * thread and either registers a connectivity callback to resume later, starts another pass, or
 * stops the service. The volatile fields are shared by the main thread, the worker and the network
 * callbacks, and pause, timeout and network loss all stop a transfer by cancelling activeCall.
 */
package com.lanrelor.exoplayerradio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Dns
import okhttp3.OkHttpClient

class OfflineDownloadService : Service() {
    /**
     * A single thread means only one processQueue pass, and so only one transfer, runs at a time;
     * workerActive keeps a second pass from being queued.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * finishWork is posted here so its decisions run on the main thread after the worker has left
     * processQueue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val store by lazy { OfflineDownloadStore.get(this) }
    private val resolver by lazy { SecureUrlStore(this) }
    /**
     * Base client; processQueue derives a copy bound to a specific network when selectNetwork
     * picks a Wi-Fi network that is not the active one.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(false)
        .retryOnConnectionFailure(true)
        .build()
    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }

    /**
     * True from the moment a processQueue pass is scheduled until finishWork clears it on the main
     * thread.
     */
    @Volatile private var workerActive = false
    /**
     * Set by onDestroy or onTimeout and never cleared; the loops, the continue check,
     * notifications and finishWork all read it to wind down.
     */
    @Volatile private var destroyed = false
    /**
     * Latest HTTP call reported by the downloader; cancelling it is how other threads interrupt a
     * running transfer.
     */
    @Volatile private var activeCall: Call? = null
    /**
     * Track the worker is handling, read by cancelMatching to decide whether the running call
     * belongs to the given ids.
     */
    @Volatile private var currentId: String? = null
    /**
     * Written by the worker when a pass stops because of network policy, then read and cleared by
     * finishWork.
     */
    @Volatile private var blockedReason: String? = null
    private var foregroundStarted = false

    // Aborts the running transfer as soon as the current network no longer allows downloading.
    private val networkCallback =
        object : ConnectivityManager.NetworkCallback() {
            // Re-evaluates the whole policy through selectNetwork, so the outcome depends on the
            // current active network and the Wi-Fi-only setting, not only on the network passed
            // in; the cancelled call makes the download throw and processQueue records the waiting
            // state.
            private fun cancelIfBlocked() {
                if (selectNetwork().reason != null) {
                    activeCall?.cancel()
                }
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                cancelIfBlocked()
            }

            override fun onLost(network: Network) {
                cancelIfBlocked()
            }
        }

    override fun onBind(intent: Intent?): Nothing? = null

    /**
     * On any failure, such as the foreground start being refused, the service stops itself and
     * foregroundStarted stays false, so onStartCommand then does no work.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        try {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Offline music", NotificationManager.IMPORTANCE_LOW),
            )
            startForeground(
                NOTIFICATION_ID,
                buildProgressNotification("Preparing downloads", 0, 0),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
            foregroundStarted = true
            // Registered only after the foreground start succeeded; onDestroy unregisters it and
            // ignores the error if it was never registered.
            connectivity.registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) {
            Log.w("OfflineDownload", "cannot run in the foreground now", e)
            stopSelf()
        }
    }

    override fun onDestroy() {
        // destroyed is set before cancelling so the worker's catch block sees it and leaves the
        // track status alone; shutdownNow interrupts the worker, including a backoff sleep, which
        // processQueue absorbs as InterruptedException.
        destroyed = true
        activeCall?.cancel()
        executor.shutdownNow()
        try { connectivity.unregisterNetworkCallback(networkCallback) } catch (_: Exception) {}
        // The identity check keeps a newer service instance from being cleared.
        if (instance === this) instance = null
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        super.onDestroy()
    }

    /**
     * The pause action pauses everything in the store, cancels the transfer and stops. Any other
     * start drops a pending availability callback, since the service is running now, and launches
     * a worker unless one is already active.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!foregroundStarted) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_PAUSE) {
            store.pauseAll()
            activeCall?.cancel()
            stopSelf()
            return START_NOT_STICKY
        }
        unregisterCallback()
        if (!workerActive) {
            workerActive = true
            executor.execute { processQueue() }
        }
        return START_NOT_STICKY
    }

    /**
     * Treated like a pause: tracks are paused in the store before the call is cancelled, so the
     * interrupted track is not marked failed.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        store.pauseAll()
        destroyed = true
        activeCall?.cancel()
        stopSelf()
    }

    private fun processQueue() {
        try {
            store.resetDownloading()
            while (!destroyed) {
                val item = store.nextPendingTrack() ?: break
                val id = item.getString("id")
                currentId = id
                val selection = selectNetwork()
                // A network block is written to this track and ends the whole pass, not just this
                // track; finishWork then waits for connectivity.
                if (selection.reason != null) {
                    store.updateStatus(id, selection.reason, null, null, null, "")
                    blockedReason = selection.reason
                    break
                }
                // Bind the HTTP client to the selected network when one was picked explicitly.
                val client =
                    selection.network?.let { network ->
                        httpClient.newBuilder()
                            .socketFactory(network.socketFactory)
                            .dns(NetworkDns(network))
                            .build()
                    } ?: httpClient
                val resumable = ResumableDownloader(client)
                // Counts retries of this track; at most three retries, so up to four attempts in
                // all.
                var attempt = 0
                while (!destroyed) {
                    // Checked before every attempt so a track paused, cancelled or removed
                    // meanwhile is not retried.
                    if (store.getStatus(id) !in listOf("queued", "downloading", "waiting_network", "waiting_wifi")) break
                    val sourceUrl = try { resolver.loadUrl(id) } catch (_: Exception) { null }
                    try {
                        // A missing URL becomes a non-retryable "auth" failure handled by the
                        // catch block below.
                        if (sourceUrl.isNullOrBlank()) throw OfflineFailure("auth", false)
                        store.updateStatus(id, "downloading", null, null, null, "")
                        val track = store.getTrack(id) ?: break
                        // Usage excluding this track's partial file, so the limit lambda gives the
                        // room left for the whole file. Example: limit 500 MB, used 320 MB
                        // including a 20 MB part file, so usedBytes is 300 MB and the budget is
                        // 200 MB.
                        val usedBytes = store.getUsedBytes() - store.partFile(id).length()
                        // The partial wake lock times out after ten minutes and is released in
                        // finally even when the download throws.
                        val wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Flow:offline-download").apply { acquire(10 * 60 * 1000L) }
                        val result = try {
                            // Arguments: part file, stored validator, a byte budget, a keep-going
                            // check that turns false once the service is destroyed, the status
                            // leaves "downloading" or the network becomes blocked, a hook that
                            // publishes the current call, and a progress callback.
                            resumable.download(
                                sourceUrl,
                                store.partFile(id),
                                track.optString("validator"),
                                { store.getLimitBytes() - usedBytes },
                                { !destroyed && store.getStatus(id) == "downloading" && getNetworkBlockReason() == null },
                                { call -> activeCall = call },
                                { written, total, validator ->
                                    store.updateProgress(id, written, total, validator)
                                    updateNotification("Downloading music", written, total)
                                },
                            )
                        } finally {
                            if (wakeLock.isHeld) wakeLock.release()
                        }
                        // If completion fails while the track is still downloading, it is marked
                        // failed with reason "storage". On success the stored URL is removed and
                        // cover art is extracted.
                        if (!store.completeDownload(id, result)) {
                            if (store.getStatus(id) == "downloading") store.updateStatus(id, "failed", null, null, null, "storage")
                        } else {
                            resolver.removeUrl(id)
                            saveCoverArt(id)
                        }
                        // Ends the attempts for this track; the outer loop moves on to the next
                        // pending track.
                        break
                    } catch (e: Exception) {
                        // Failures are classified only while the track is still wanted. Otherwise,
                        // if the track has left the store (null status), its part file is deleted
                        // under the store lock.
                        if (!destroyed && store.getStatus(id) in listOf("downloading", "queued", "waiting_network", "waiting_wifi")) {
                            // Checked first so a transfer cancelled by network loss becomes a
                            // waiting state instead of a failure.
                            val networkReason = getNetworkBlockReason()
                            if (networkReason != null) {
                                store.updateStatus(id, networkReason, null, null, null, "")
                            } else {
                                // Exceptions that are not OfflineFailure count as retryable
                                // "network" errors.
                                val error = e as? OfflineFailure ?: OfflineFailure("network", true)
                                if (error.reason == "paused") {
                                    store.updateStatus(id, "queued", null, null, null, "")
                                } else if (error.reason == "space") {
                                    store.updateStatus(id, "blocked_space", store.partFile(id).length(), null, null, "space")
                                } else {
                                    // Trace: failures on attempts 0, 1 and 2 sleep 1 s, 2 s and 4
                                    // s (3 s, 6 s and 12 s for "busy"); the fourth failure marks
                                    // the track failed with its reason.
                                    if (error.retryable && attempt + 1 <= 3) {
                                        store.updateStatus(id, "queued", store.partFile(id).length(), null, null, "retrying")
                                        // Exponential backoff, longer when the server reports it is busy.
                                        Thread.sleep((if (error.reason == "busy") 3_000L else 1_000L) * (1L shl attempt))
                                        attempt++
                                        continue
                                    }
                                    store.updateStatus(id, "failed", store.partFile(id).length(), null, null, error.reason)
                                }
                            }
                        } else {
                            synchronized(store) {
                                if (store.getStatus(id) == null) store.partFile(id).delete()
                            }
                        }
                        break
                    }
                }
            }
        } catch (_: InterruptedException) {
        } finally {
            currentId = null
            // Posted on every exit, including interruption, so workerActive is always reset on the
            // main thread.
            mainHandler.post { finishWork() }
        }
    }

    /**
     * Copies the embedded picture of a finished file as cover art, only when it is at most 1 MiB
     * and fits under the storage limit; the status check and write happen under the store lock.
     * Any error just leaves no cover.
     */
    private fun saveCoverArt(id: String) {
        val meta = store.getTrack(id) ?: return
        val metadata = MediaMetadataRetriever()
        try {
            metadata.setDataSource(store.audioFile(id, meta.getString("extension")).path)
            val bytes = metadata.embeddedPicture?.takeIf { it.size <= 1024 * 1024 } ?: return
            if (store.getUsedBytes() + bytes.size <= store.getLimitBytes()) {
                synchronized(store) {
                    if (store.getStatus(id) == "complete") store.coverFile(id).writeBytes(bytes)
                }
            }
        } catch (_: Exception) {
        } finally {
            try { metadata.release() } catch (_: Exception) {}
        }
    }

    /**
     * Runs on the main thread after each pass. A network block registers a callback and stops the
     * service; remaining tracks start a new pass; otherwise the service stops.
     */
    private fun finishWork() {
        workerActive = false
        val reason = blockedReason
        blockedReason = null
        if (!destroyed && reason != null) {
            // The Wi-Fi-only setting is read again so the callback matches the current setting.
            registerAvailabilityCallback(applicationContext, store.isWifiOnly())
            stopSelf()
            return
        }
        // Tracks queued while the last pass was ending get another pass instead of being left
        // behind.
        if (!destroyed && store.nextPendingTrack() != null) {
            workerActive = true
            executor.execute { processQueue() }
            return
        }
        if (!destroyed) stopSelf()
    }

    /**
     * Candidate networks are gathered only in Wi-Fi-only mode. A null network means the default
     * client on the active network is used.
     */
    private fun selectNetwork(): NetworkChoice {
        val activeCapabilities = connectivity.activeNetwork?.let(connectivity::getNetworkCapabilities)
        val wifiOnly = store.isWifiOnly()
        val candidates = if (wifiOnly) connectivity.allNetworks.toList() else emptyList()
        val selected = evaluateNetworks(
            activeCapabilities,
            candidates.map(connectivity::getNetworkCapabilities),
            wifiOnly,
        )
        if (selected.reason != null) return NetworkChoice(selected.reason)
        return NetworkChoice(null, candidates.getOrNull(selected.networkIndex))
    }

    private fun updateNotification(text: String, written: Long, total: Long) {
        if (!destroyed) {
            getSystemService(NotificationManager::class.java).notify(
                NOTIFICATION_ID,
                buildProgressNotification(text, written, total),
            )
        }
    }

    /**
     * Progress is a percentage. Example: 3,000,000 of 12,000,000 bytes gives 25; a total of zero
     * or less shows an indeterminate bar.
     */
    private fun buildProgressNotification(text: String, written: Long, total: Long): Notification {
        // Request codes 0 and 1 keep the pause and open intents separate.
        val pause =
            PendingIntent.getService(
                this,
                0,
                Intent(this, OfflineDownloadService::class.java).setAction(ACTION_PAUSE),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val open =
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                PendingIntent.getActivity(
                    this,
                    1,
                    it,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Flow · offline music")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .setProgress(100, if (total > 0) ((written * 100 / total).toInt()).coerceIn(0, 100) else 0, total <= 0)
            .addAction(android.R.drawable.ic_media_pause, "Pause downloads", pause)
            .build()
    }

    private fun getNetworkBlockReason(): String? = selectNetwork().reason

    private class NetworkChoice(val reason: String?, val network: Network? = null)

    // Resolves host names through the given network instead of the default one.
    private class NetworkDns(private val network: Network) : Dns {
        override fun lookup(hostname: String): List<InetAddress> = network.getAllByName(hostname).toList()
    }

    companion object {
        private const val CHANNEL_ID = "flow_offline_downloads"
        private const val NOTIFICATION_ID = 4208
        private const val ACTION_PAUSE = "flow.offline.PAUSE"

        private val lock = Any()
        @Volatile private var instance: OfflineDownloadService? = null
        private var availabilityCallback: ConnectivityManager.NetworkCallback? = null
        private var connectivityManager: ConnectivityManager? = null

        /**
         * With null ids it cancels whatever is running; otherwise it cancels only when the current
         * track is in the list. It does not touch the store; the worker's status checks decide
         * what follows.
         */
        fun cancelMatching(ids: List<String>? = null) {
            val service = instance ?: return
            if (ids == null || service.currentId in ids) service.activeCall?.cancel()
        }

        fun isRunning(): Boolean = instance != null

        /**
         * Does nothing if the service is running or nothing is pending. When the network policy
         * blocks, it waits through an availability callback. Starting can throw when the app may
         * not start a foreground service from the background.
         */
        fun resumeDownloads(context: Context) {
            if (instance != null) return
            val store = OfflineDownloadStore.get(context)
            if (store.nextPendingTrack() == null) return
            val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
            val activeCapabilities = connectivity.activeNetwork?.let(connectivity::getNetworkCapabilities)
            val candidates = if (store.isWifiOnly()) {
                connectivity.allNetworks.map(connectivity::getNetworkCapabilities)
            } else emptyList()
            if (evaluateNetworks(activeCapabilities, candidates, store.isWifiOnly()).reason != null) {
                registerAvailabilityCallback(context, store.isWifiOnly())
                return
            }
            try {
                startService(context)
            } catch (e: Exception) {
                Log.w("OfflineDownload", "resume deferred until the app is open", e)
            }
        }

        // Picks the active network, or in Wi-Fi-only mode any Wi-Fi network, otherwise reports why downloads must wait.
        fun evaluateNetworks(
            activeCapabilities: NetworkCapabilities?,
            candidateCapabilities: List<NetworkCapabilities?>,
            wifiOnly: Boolean,
        ): SelectionResult {
            // Trace: Wi-Fi-only, active cellular, candidates [cellular, Wi-Fi] gives
            // "waiting_wifi" for the active network, then index 1, so SelectionResult(null, 1).
            // With no Wi-Fi candidate, the reason comes from the active network: "waiting_wifi",
            // or "waiting_network" when nothing is active.
            if (getBlockReason(activeCapabilities, wifiOnly) == null) return SelectionResult(null)
            if (!wifiOnly) return SelectionResult("waiting_network")
            val index = candidateCapabilities.indexOfFirst { it?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
            return if (index >= 0) SelectionResult(null, index)
            else SelectionResult(getBlockReason(activeCapabilities, true))
        }

        /**
         * No capabilities means no network at all. In Wi-Fi-only mode any non-Wi-Fi transport
         * blocks.
         */
        fun getBlockReason(capabilities: NetworkCapabilities?, wifiOnly: Boolean): String? = when {
            capabilities == null -> "waiting_network"
            wifiOnly && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "waiting_wifi"
            else -> null
        }

        fun startService(context: Context) {
            androidx.core.content.ContextCompat.startForegroundService(context, Intent(context, OfflineDownloadService::class.java))
        }

        /**
         * Keeps at most one callback. The request does not require a validated network, and it
         * requires Wi-Fi only in Wi-Fi-only mode. onAvailable switches to the main thread,
         * unregisters, and runs resumeDownloads, which re-checks the policy and may register
         * again.
         */
        fun registerAvailabilityCallback(context: Context, wifiOnly: Boolean) {
            val appContext = context.applicationContext
            val connectivity = appContext.getSystemService(ConnectivityManager::class.java) ?: return
            val request = NetworkRequest.Builder().apply {
                if (wifiOnly) addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            }.removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build()
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Handler(Looper.getMainLooper()).post {
                        unregisterCallback()
                        resumeDownloads(appContext)
                    }
                }
            }
            synchronized(lock) {
                // A callback that is already registered wins, and the new one is dropped. A failed
                // registration leaves the fields null so a later call can try again.
                if (availabilityCallback != null) return
                try {
                    connectivity.registerNetworkCallback(request, callback)
                } catch (_: Exception) { return }
                availabilityCallback = callback
                connectivityManager = connectivity
            }
        }

        /**
         * Safe to call when nothing is registered; clears both fields even if unregistering
         * throws.
         */
        fun unregisterCallback() {
            synchronized(lock) {
                val callback = availabilityCallback ?: return
                try { connectivityManager?.unregisterNetworkCallback(callback) } catch (_: Exception) {}
                availabilityCallback = null
                connectivityManager = null
            }
        }

        /**
         * networkIndex -1 means use the active network; otherwise it indexes the candidate list
         * passed to evaluateNetworks.
         */
        class SelectionResult(val reason: String?, val networkIndex: Int = -1)
    }
}
