package com.jalvirix.serversync

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.launch

/**
 * Capacitor bridge for the native server sync: status, manual sync and
 * disconnect, plus status events forwarded to the webview.
 */
@CapacitorPlugin(name = "ServerSync")
public class ServerSyncPlugin : Plugin() {
    /**
     * Held as one instance so removeListener in handleOnDestroy gets the same reference that load
     * registered.
     */
    private val listener: (ServerStatus) -> Unit = { notifyListeners(EVENT, JSObject.fromJSONObject(it.toJson())) }

    override fun load() {
        LibraryReconciler.start(context)
        SyncHub.addListener(listener)
    }

    override fun handleOnDestroy() {
        SyncHub.removeListener(listener)
        super.handleOnDestroy()
    }

    // Runs the block on the reconciler scope and rejects the call on any failure.
    private fun async(
        call: PluginCall,
        block: suspend () -> Unit,
    ) {
        // Each plugin call runs on its own coroutine. Every path must resolve or reject the call
        // exactly once.
        LibraryReconciler.scope().launch {
            try {
                block()
            } catch (e: SyncError) {
                // SyncError keeps its own message and code. Any other failure exposes only its
                // class name.
                call.reject(e.detail, e.kind.name)
            } catch (e: Throwable) {
                call.reject("server sync error (${e.javaClass.simpleName})", "ERROR")
            }
        }
    }

    @PluginMethod
    fun status(call: PluginCall) =
        async(call) {
            val mgr = LibraryReconciler.serverSync()
            val arr = JSArray()
            val map = JSObject()
            for (p in ServerSyncRegistry.all()) {
                arr.put(p.id)
                map.put(p.id, JSObject.fromJSONObject(mgr.getSyncState(p).toJson()))
            }
            // providers lists the ids in registry order, and statuses maps each id to its sync
            // state.
            call.resolve(JSObject().put("providers", arr).put("statuses", map))
        }

    @PluginMethod
    fun syncNow(call: PluginCall) =
        async(call) {
            val id = call.getString("provider")
            val provider = ServerSyncRegistry.find(id)
            if (provider == null) {
                call.reject("provider not native", NOT_REGISTERED)
                return@async
            }
            if (provider.connection() == null) {
                call.reject("provider not connected", NOT_CONNECTED)
                return@async
            }
            // Report a run already in progress instead of scheduling another.
            if (LibraryReconciler.serverSync().isSyncing(provider.id)) {
                call.resolve(JSObject().put("busy", true))
                return@async
            }
            // This only schedules the run, so the call resolves with started rather than a sync
            // result.
            SyncScheduler.scheduleNow(context, provider.id, SyncOperation.MANUAL)
            call.resolve(JSObject().put("started", true))
        }

    @PluginMethod
    fun disconnect(call: PluginCall) =
        async(call) {
            val id = call.getString("provider")
            val provider = ServerSyncRegistry.find(id)
            if (provider == null) {
                call.reject("provider not native", NOT_REGISTERED)
                return@async
            }
            // forgetServer runs inside this call, so ok is sent only after it returns. If it throws,
            // async rejects the call instead. The provider is then signed out, so schedule drops its
            // queued and periodic work.
            LibraryReconciler.serverSync().forgetServer(provider.id)
            SyncScheduler.schedule(context, provider.id)
            call.resolve(JSObject().put("ok", true))
        }

    private companion object {
        public const val EVENT: String = "serverStatus"

        public const val NOT_REGISTERED: String = "NOT_REGISTERED"

        public const val NOT_CONNECTED: String = "NOT_CONNECTED"
    }
}
