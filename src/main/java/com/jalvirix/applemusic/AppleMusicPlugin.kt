/*
 * Connects the device's Apple Music account, runs library syncs and keeps the
 * playlist-songs-in-library setting and legacy data in the connection store, answering every
 * JavaScript call by resolving or rejecting it. Connecting runs on the reconciler's coroutine
 * scope: the client's connectStorefront is handed a lambda that calls authorize, which starts the
 * authorize activity and suspends on a CompletableDeferred until onAuthResult completes it. The
 * connecting flag and authResult are shared by connect, authorize and onAuthResult, and connect
 * clears both when it ends. Sync and disconnect go through the reconciler's server sync, while
 * settings, import and status work runs one task at a time on the executor.
 */
package com.jalvirix.applemusic

import android.app.Activity
import androidx.activity.result.ActivityResult
import com.jalvirix.applemusic.rest.AppleMusicConnectError
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.serversync.LibraryReconciler
import com.jalvirix.serversync.ServerSyncRegistry
import com.jalvirix.serversync.SyncError
import com.jalvirix.serversync.SyncHub
import com.jalvirix.serversync.SyncOperation
import com.jalvirix.serversync.SyncOutcome
import com.jalvirix.serversync.SyncState
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import app.auth.AppleMusicMapper
import app.auth.ConnectionStore
import app.library.sync.LibraryTrackSync
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Apple Music Capacitor bridge: connect/disconnect, manual sync, legacy import and the
 * playlist-songs-in-library setting.
 */
@CapacitorPlugin(name = "AppleMusic")
class AppleMusicPlugin : Plugin() {

    /** Pending authorize result, completed by [onAuthResult]. */
    @Volatile private var authResult: CompletableDeferred<Any>? = null
    /**
     * Set by connect before its coroutine starts and cleared in its finally block, so a second
     * connect in between is rejected with BUSY; volatile because it is written on the coroutine
     * thread and read on the calling thread.
     */
    @Volatile private var connecting: Boolean = false

    /** Single daemon thread for the store and disk work of the settings, import and status calls. */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "apple-music").apply { isDaemon = true }
    }

    /**
     * Launch the authorize activity built by [authBridge] and await its result.
     */
    suspend fun authorize(call: PluginCall, authBridge: AuthBridge, options: AuthOptions): Any {
        // The deferred is stored before the activity launches so that onAuthResult can find it; a
        // later authorize call replaces the stored one.
        val deferred = CompletableDeferred<Any>()
        authResult = deferred
        // The developer token is read on the coroutine thread, before the hop to the main thread.
        val devToken = AppleMusicTokenProvider(context).getDeveloperToken()
        bridge.executeOnMainThread {
            val act = activity
            // The token is checked before the activity, so when both are missing the error code is
            // NO_DEVELOPER_TOKEN.
            if (devToken == null || act == null) {
                deferred.completeExceptionally(
                    (if (devToken == null) "NO_DEVELOPER_TOKEN" else "NO_ACTIVITY").let { AppleMusicConnectError(it, it) },
                )
            } else {
                try {
                    startActivityForResult(
                        call,
                        authBridge.buildIntent(act, devToken, options),
                        "onAuthResult",
                    )
                } catch (_: Exception) {
                    // If building the intent or launching the activity throws, the deferred still
                    // completes, so await below does not wait forever.
                    deferred.completeExceptionally(AppleMusicConnectError("UNKNOWN", "UNKNOWN"))
                }
            }
        }
        // Suspends until onAuthResult completes the deferred or one of the failures above does;
        // connect casts the returned value to String.
        return deferred.await()
    }

    @ActivityCallback
    private fun onAuthResult(call: PluginCall, result: ActivityResult) {
        // With no pending deferred, for example after connect's finally has cleared authResult,
        // the result is dropped.
        val deferred = authResult ?: return
        val outcome = try {
            // A parser that throws is treated the same as a Failure with code UNKNOWN.
            AuthProviderHolder.INSTANCE.provider.parseResult(context, result.resultCode, result.data)
        } catch (_: Exception) {
            AuthOutcome.Failure("UNKNOWN")
        }
        when (outcome) {
            is AuthOutcome.Success -> {
                // The current runtime is released before the deferred completes, so this happens
                // before the awaiting connect resumes.
                AppleMusicRuntime.INSTANCE.releaseCurrent()
                deferred.complete(outcome.value)
            }
            is AuthOutcome.Failure -> {
                // For example, RESULT_CANCELED with UNKNOWN becomes USER_CANCELLED, a cancel that
                // carries a specific code keeps that code, and RESULT_OK with UNKNOWN stays
                // UNKNOWN.
                val code = if (result.resultCode == Activity.RESULT_CANCELED && outcome.code == "UNKNOWN") {
                    "USER_CANCELLED"
                } else {
                    outcome.code
                }
                deferred.completeExceptionally(AppleMusicConnectError(code, code))
            }
        }
    }

    /** Run a sync of the Apple Music service, then resolve/reject [call]. */
    private fun runSync(
        call: PluginCall,
        mode: SyncOperation,
        shape: (JSObject) -> JSObject = { it },
    ) {
        // Every branch below, including thrown errors, answers the call exactly once.
        LibraryReconciler.scope().launch {
            try {
                // A registered source that is not an AppleMusicSyncService yields null from the
                // safe cast and is reported as NOT_REGISTERED.
                val service = ServerSyncRegistry.get("applemusic") as? AppleMusicSyncService
                // For Done, NotCommitted gives unchanged true and staged 0, and Committed with
                // diff.added of 5 gives unchanged false and staged 5. Failed uses the error detail
                // as the message and the service's errorMessage, else the error kind's name, as
                // the code.
                when {
                    service == null -> call.reject("Apple Music is not registered", "NOT_REGISTERED")
                    // A registered service without a stored connection is rejected before any sync is
                    // attempted.
                    service.connection() == null -> call.reject("Apple Music is not connected", "NOT_CONNECTED")
                    else -> when (val r = LibraryReconciler.serverSync().syncOne(service.id, mode)) {
                        is SyncState.Done -> call.resolve(
                            shape(
                                JSObject()
                                    .put("unchanged", r.outcome is SyncOutcome.NotCommitted)
                                    .put("staged", (r.outcome as? SyncOutcome.Committed)?.diff?.added ?: 0),
                            ),
                        )
                        is SyncState.Failed -> call.reject(
                            r.error.detail,
                            service.errorMessage ?: r.error.kind.name,
                        )
                        // Busy resolves rather than rejects, so the caller must check the busy
                        // field.
                        SyncState.Busy -> call.resolve(shape(JSObject().put("busy", true)))
                        // Reported with the same code as the connection check before the sync.
                        SyncState.NotConfigured ->
                            call.reject("Apple Music is not connected", "NOT_CONNECTED")
                        // Reported with the same code as the registry check before the sync.
                        SyncState.NotFound ->
                            call.reject("Apple Music is not registered", "NOT_REGISTERED")
                    }
                }
            } catch (e: SyncError) {
                // A SyncError thrown out of the sync rejects with its kind's name as the code.
                call.reject(e.detail, e.kind.name)
            } catch (_: Throwable) {
                // Catching Throwable also covers coroutine cancellation, so the call is still
                // answered.
                call.reject("Apple Music sync error", "ERROR")
            }
        }
    }

    // --- Connection lifecycle -------------------------------------------------------------

    @PluginMethod
    fun connect(call: PluginCall) {
        // The checks run in order and the first one that fails decides the code; a device missing
        // both the SDK and the app gets SDK_MISSING.
        val authBridge = AuthProviderHolder.INSTANCE.provider
        when {
            !authBridge.isAvailable() ->
                return call.reject(AppleMusicErrors.INSTANCE.describeError("SDK_MISSING"), "SDK_MISSING")
            !DeviceSupport.INSTANCE.isSupportedAbi() -> return call.reject(
                "This device's CPU is not supported by MusicKit",
                "ABI_UNSUPPORTED",
            )
            DeviceSupport.INSTANCE.getAppleMusicVersion(context) == null -> return call.reject(
                "The Apple Music app is not installed",
                "APP_MISSING",
            )
            // The busy check comes after the device checks, so an unsupported device reports its
            // device error even while a connect is running.
            connecting -> return call.reject(AppleMusicErrors.INSTANCE.describeError("BUSY"), "BUSY")
            // The activity is checked again on the main thread inside authorize, because it can go
            // away before the coroutine reaches that point.
            activity == null -> return call.reject(AppleMusicErrors.INSTANCE.describeError("NO_ACTIVITY"), "NO_ACTIVITY")
        }

        // Optional start-screen options for the authorize sheet; a blank message counts as none.
        val options = AuthOptions(
            call.getBoolean("hideStartScreen", false) == true,
            call.getString("startScreenMessage")
                ?.takeIf { it.isNotBlank() }
                ?.take(200),
        )

        // Set on the calling thread before launch, so a connect that arrives before this coroutine
        // runs is already refused.
        connecting = true
        LibraryReconciler.scope().launch {
            try {
                // connectStorefront receives a suspend lambda, and authorize runs only when the
                // client invokes it; a non-String result fails the cast and ends in the catch-all
                // with UNKNOWN.
                val client = AppleMusicClientHolder.getClient(context)
                val storefront = client.connectStorefront {
                    authorize(call, authBridge, options) as String
                }
                call.resolve(
                    JSObject()
                        .put("serverId", storefront.serverId)
                        .put("storefront", storefront.storefront),
                )
            } catch (e: AppleMusicConnectError) {
                // Connect errors that escape connectStorefront, such as USER_CANCELLED from
                // onAuthResult, are turned into a message by describeError and keep their code.
                call.reject(AppleMusicErrors.INSTANCE.describeError(e.code), e.code)
            } catch (e: CancellationException) {
                // Answer the call even when the coroutine is cancelled.
                call.reject("cancelled", "UNKNOWN")
            } catch (_: Throwable) {
                call.reject("Apple Music login failed", "UNKNOWN")
            } finally {
                // Both fields are reset on every exit, so a new connect can start and late
                // activity results are ignored.
                connecting = false
                authResult = null
            }
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        // Runs on the reconciler's scope rather than the executor, as sync does.
        LibraryReconciler.scope().launch {
            try {
                // Signs out through the service's disconnect and drops the server's config and live state.
                LibraryReconciler.serverSync().forgetServer("applemusic")
                call.resolve(JSObject().put("ok", true))
            } catch (_: Throwable) {
                call.reject("Apple Music disconnect error", "ERROR")
            }
        }
    }

    // --- Settings -------------------------------------------------------------------------

    @PluginMethod
    fun getPlaylistSongsInLibrary(call: PluginCall) {
        // The executor runs one task at a time in submit order, so a read submitted after a
        // setPlaylistSongsInLibrary task sees its saved value.
        executor.execute {
            call.resolve(
                JSObject().put(
                    "enabled",
                    AppleMusicClientHolder.getStore(context).load().playlistSongsInLibrary,
                ),
            )
        }
    }

    override fun handleOnDestroy() {
        // After shutdown, tasks already queued still run, but a new execute throws
        // RejectedExecutionException inside the plugin method.
        executor.shutdown()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun importLegacy(call: PluginCall) {
        executor.execute {
            try {
                // Missing objects become empty ones, so an import with no arguments writes nothing
                // but still invalidates the runtime and resolves ok.
                val profile = call.getObject("profile") ?: JSObject()
                val secrets = call.getObject("secrets") ?: JSObject()

                // Secrets first, then the profile.
                val storage = AppleMusicClientHolder.createStorage(context)
                // Only non-empty values are written, so a stored token is kept when the import
                // leaves it out.
                for (k in listOf("userToken", "developerToken")) {
                    val v = secrets.optString(k, "")
                    if (v.isNotEmpty()) storage.put(k, v)
                }
                val store = AppleMusicClientHolder.getStore(context)
                // The imported profile is only used when no storefront is stored yet.
                if (store.load().storefront.isEmpty()) {
                    // For example, "  US " is stored as "us".
                    val imported = profile.optString("storefront", "").trim().lowercase()
                    if (imported.isNotEmpty()) {
                        // Missing profile times default to 0; playlistSongsInLibrary is set to
                        // true and the renew-failure fields and devTokenCheckedAt start at zero or
                        // empty.
                        store.save(
                            ConnectionStore.StoreState(
                                imported,
                                profile.optLong("connectedAt", 0L),
                                profile.optLong("devTokenExpiresAt", 0L),
                                profile.optLong("devTokenIssuedAt", 0L),
                                profile.optLong("lastSyncAt", 0L),
                                profile.optLong("lastCheckAt", 0L),
                                true, 0L, "", 0, 0L,
                            ),
                        )
                    }
                }
                // Runs after both write steps, whether or not anything was written.
                AppleMusicRuntime.INSTANCE.invalidate()
                // Publish the service's current sync state; failures here are ignored.
                ServerSyncRegistry.get("applemusic")?.let { source ->
                    runCatching { SyncHub.publish(LibraryReconciler.serverSync().getSyncState(source)) }
                }
                // Resolves ok even when nothing was imported.
                call.resolve(JSObject().put("ok", true))
            } catch (_: Throwable) {
                call.reject("Apple Music import error", "ERROR")
            }
        }
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        // Runs on the calling thread, with no executor hop.
        val authBridge = AuthProviderHolder.INSTANCE.provider
        val appleMusicVersion = DeviceSupport.INSTANCE.getAppleMusicVersion(context)
        val abiSupported = DeviceSupport.INSTANCE.isSupportedAbi()
        // available is the AND of the three checks; an installed app on an unsupported ABI gives
        // available false.
        val result = JSObject()
            .put("sdkPresent", authBridge.isAvailable())
            .put("appleMusicInstalled", appleMusicVersion != null)
            .put("abiSupported", abiSupported)
            .put("available", authBridge.isAvailable() && appleMusicVersion != null && abiSupported)
        // An installed app that reports an empty version counts as installed but adds no version
        // field.
        if (!appleMusicVersion.isNullOrEmpty()) {
            result.put("appleMusicVersion", appleMusicVersion)
        }
        call.resolve(result)
    }

    @PluginMethod
    fun setPlaylistSongsInLibrary(call: PluginCall) {
        // A missing enabled flag is rejected before any work is queued.
        val enabled = call.getBoolean("enabled") ?: return call.reject("enabled is required", "BAD_ARGS")
        executor.execute {
            try {
                val store = AppleMusicClientHolder.getStore(context)
                // The copy passes every field through unchanged except playlistSongsInLibrary.
                store.update { s -> s.copy(s.storefront, s.connectedAt, s.devTokenExpiresAt, s.devTokenIssuedAt, s.lastSyncAt,
                    s.lastCheckAt, enabled, s.renewFailedAt, s.renewFailedCode, s.renewFailedVersion, s.devTokenCheckedAt) }

                // The storefront is read again after the update, and the library store is opened
                // only through the lambda.
                val changed = applyPlaylistSetting(store.load().storefront, enabled) {
                    LibraryStore.getOrOpen(context)
                }
                // changed is the count returned by refreshPlaylistOnlyTracks, or 0 when there is
                // no storefront key.
                call.resolve(JSObject().put("enabled", enabled).put("changed", changed))
            } catch (_: Throwable) {
                call.reject("Apple Music settings error", "ERROR")
            }
        }
    }

    @PluginMethod
    fun status(call: PluginCall) {
        // Every store, token and device read happens on the executor.
        executor.execute {
            val tokenProvider = AppleMusicTokenProvider(context)
            val result = JSObject()
                .put("sdkPresent", AuthProviderHolder.INSTANCE.provider.isAvailable())
                .put("appleMusicInstalled", DeviceSupport.INSTANCE.getAppleMusicVersion(context) != null)
                .put("hasDeveloperToken", tokenProvider.getDeveloperToken() != null)
                .put("hasUserToken", tokenProvider.getUserToken() != null)
                .put("playerActive", AppleMusicRuntime.INSTANCE.hasEngine())
                .put("playlistSongsInLibrary", AppleMusicClientHolder.getStore(context).load().playlistSongsInLibrary)
            call.resolve(
                result,
            )
        }
    }

    /**
     * Run a sync now: [SyncOperation.FOREGROUND] when `guard` is true, else [SyncOperation.MANUAL].
     */
    @PluginMethod
    fun syncNow(call: PluginCall) {
        // A missing or null guard means MANUAL.
        val guard = call.getBoolean("guard", false) == true
        // The default shape returns the result object unchanged.
        runSync(call, if (guard) SyncOperation.FOREGROUND else SyncOperation.MANUAL)
    }

    companion object {
        /**
         * Takes a store factory so that callers, and tests, can avoid opening the library when
         * there is no storefront key; it passes the negated flag to refreshPlaylistOnlyTracks.
         */
        internal fun applyPlaylistSetting(
            storefront: String,
            enabled: Boolean,
            store: () -> LibraryStore,
        ): Int {
            // An empty key returns 0 without invoking the store lambda.
            val country = AppleMusicMapper.INSTANCE.storageKey(storefront)
            if (country.isEmpty()) return 0
            // The store is only opened when there is a storefront key.
            return LibraryTrackSync(store()).refreshPlaylistOnlyTracks(country, !enabled)
        }
    }
}
