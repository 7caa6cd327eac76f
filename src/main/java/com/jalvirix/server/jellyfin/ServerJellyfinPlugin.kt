package com.jalvirix.server.jellyfin

import com.jalvirix.serversync.LibraryReconciler
import com.jalvirix.serversync.ServerStorage
import com.jalvirix.serversync.ServerSyncRegistry
import com.jalvirix.serversync.SyncOperation
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@CapacitorPlugin(name = "ServerJellyfin")
class ServerJellyfinPlugin : Plugin() {

    /**
     * Every failure except cancellation is turned into a reject, so each call gets an answer. A
     * SyncError rejects with its raw kind name as the code, not the lowercase name from errorName.
     * Any other throwable exposes only its class name.
     */
    private fun async(call: PluginCall, block: suspend () -> Unit) {
        LibraryReconciler.scope().launch {
            try {
                block()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e  // never swallow coroutine cancellation
            } catch (e: com.jalvirix.serversync.SyncError) {
                call.reject(e.detail, e.kind.name)
            } catch (e: Throwable) {
                call.reject("jellyfin error (${e.javaClass.simpleName})", "ERROR")
            }
        }
    }

    /// Maps a `SyncError`'s kind to the error name returned to JS
    /// (`auth_expired`, `auth_error`, otherwise `unreachable`).
    private fun errorName(e: com.jalvirix.serversync.SyncError): String = when (e.kind) {
        com.jalvirix.serversync.SyncError.ErrorKind.AUTH_EXPIRED -> "auth_expired"
        com.jalvirix.serversync.SyncError.ErrorKind.AUTH -> "auth_error"
        else -> "unreachable"
    }

    /// The registered Jellyfin provider; if none of this type is registered,
    /// a new one is created and registered.
    fun provider(): JellyfinServer {
        // The safe cast treats an entry of another type under "jellyfin" as absent, so a new
        // provider is created and registered in its place.
        val existing = ServerSyncRegistry.get("jellyfin") as? JellyfinServer
        if (existing != null) return existing
        val created = JellyfinServer.create(context)
        ServerSyncRegistry.register(created)
        return created
    }

    @PluginMethod
    fun connect(call: PluginCall) = async(call) {
        val p = provider()
        val login = p.login(
            call.getString("baseUrl") ?: "",
            call.getString("username") ?: "",
            call.getString("password") ?: "",
        )
        if (login !is JellyfinLogin.Success) {
            // A rejected login is an answer, not an error: `{ok:false}` rather
            // than a reject, so the UI shows its inline message.
            call.resolve(JSObject().put("ok", false).put("error", (login as JellyfinLogin.Rejected).reason))
            return@async
        }
        // Make jellyfin the active provider before the sync runs.
        val context = context
        ServerStorage.select(context, "jellyfin")
        val manager = withContext(Dispatchers.IO) { LibraryReconciler.serverSync() }
        // Run the connect sync now so the library is populated before answering.
        val outcome = ServerStorage.sync("jellyfin", SyncOperation.CONNECT)
        when (outcome) {
            is com.jalvirix.serversync.SyncState.Done -> {
                val count = withContext(Dispatchers.IO) {
                    // The count comes from the snapshot of the user who just logged in, taken from
                    // the login session rather than the stored profile.
                    manager.readSnapshot(login.session.userId).total
                }
                call.resolve(JSObject().put("ok", true).put("count", count))
            }
            is com.jalvirix.serversync.SyncState.Failed ->
                call.resolve(JSObject().put("ok", false).put("error", errorName(outcome.error)))
            // Busy still answers ok:true but carries no count, because this call did not run the
            // sync.
            com.jalvirix.serversync.SyncState.Busy ->
                call.resolve(JSObject().put("ok", true).put("busy", true))
            else ->
                call.resolve(JSObject().put("ok", false).put("error", "error"))
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) = async(call) {
        val context = context
        // Jellyfin is made the selected provider before its disconnect runs.
        ServerStorage.select(context, "jellyfin")
        LibraryReconciler.serverSync().forgetServer("jellyfin")
        call.resolve(JSObject().put("ok", true))
    }

    /// Imports a legacy profile from the request's `profile` / `secrets`
    /// objects (empty when absent) and answers `{ ok }`.
    @PluginMethod
    fun importLegacy(call: PluginCall) = async(call) {
        val profile = call.getObject("profile") ?: JSObject()
        val secrets = call.getObject("secrets") ?: JSObject()
        // The import runs off the main thread.
        val ok = withContext(Dispatchers.IO) { provider().importProfile(profile, secrets) }
        call.resolve(JSObject().put("ok", ok))
    }

    override fun load() {
        // Setting up the reconciler on load means the scope used by async and the manager exist
        // before any plugin method runs; registering the provider lets ServerSync see a saved sign-in.
        LibraryReconciler.start(context)
        provider()
    }

    /// Answers `{ server, tokenOk }`: `server` is the stored profile, or
    /// JSONObject.NULL when there is none; `tokenOk` is the token check.
    @PluginMethod
    fun profile(call: PluginCall) = async(call) {
        val (profileObj, tokenOk) =
            withContext(Dispatchers.IO) { provider().profileStatus() }
        call.resolve(
            JSObject()
                .put("server", profileObj?.let { JSObject.fromJSONObject(it.json()) } ?: JSONObject.NULL)
                .put("tokenOk", tokenOk)
        )
    }

    /// Connection test from the stored profile — `{ok,serverName,serverVersion}`
    /// on success, `{ok:false,error:"auth_expired"|"auth_error"|"unreachable"}`
    /// on a `SyncError`.
    @PluginMethod
    fun test(call: PluginCall) = async(call) {
        // This inner catch resolves a SyncError as {ok:false,error} instead of letting async
        // reject it. Other throwables still reach async and reject.
        try {
            val status = provider().testConnection()
            call.resolve(
                JSObject()
                    .put("ok", status.ok)
                    .put("serverName", status.name)
                    .put("serverVersion", status.version)
            )
        } catch (e: com.jalvirix.serversync.SyncError) {
            call.resolve(JSObject().put("ok", false).put("error", errorName(e)))
        }
    }

}
