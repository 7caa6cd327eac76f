package com.jalvirix.serversync

import org.json.JSONObject

/** Progress of a running pull: [phase] ("tracks", "playlists"), items [done] of [total]. */
data class ProgressEvent(val phase: String, val done: Int, val total: Int)

/**
 * What the UI shows for one provider: its server, state ("disconnected", "connected", "syncing",
 * or an error state from [stateFor]), library size and times, and the running pull's progress.
 */
data class ServerStatus(
    val providerId: String,
    val serverId: String? = null,
    val serverName: String? = null,
    val state: String = "disconnected",
    val error: String? = null,
    val total: Int = 0,
    val lastSyncAtMs: Long = 0L,
    val lastChangeAtMs: Long = 0L,
    val errorLabel: String? = null,
    val progress: ProgressEvent? = null,
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
            .put("providerId", providerId)
            .put("serverId", serverId ?: JSONObject.NULL)
            .put("serverName", serverName ?: JSONObject.NULL)
            .put("state", state)
            .put("error", error ?: JSONObject.NULL)
            .put("total", total)
            .put("lastSyncAtMs", lastSyncAtMs)
            .put("lastChangeAtMs", lastChangeAtMs)
            .put("errorLabel", errorLabel ?: JSONObject.NULL)
        progress?.let {
            json.put("progress", JSONObject().put("phase", it.phase).put("done", it.done).put("total", it.total))
        }
        return json
    }

    companion object {
        /** The state a failed sync leaves: "auth_expired", "auth_error", "unreachable" or "error". */
        fun stateFor(e: SyncError): String = when (e.kind) {
            SyncError.ErrorKind.AUTH_EXPIRED -> "auth_expired"
            SyncError.ErrorKind.AUTH -> "auth_error"
            SyncError.ErrorKind.UNREACHABLE, SyncError.ErrorKind.DISCONNECTED -> "unreachable"
            else -> "error"
        }
    }
}
