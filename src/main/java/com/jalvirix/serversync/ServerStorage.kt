package com.jalvirix.serversync

import android.content.Context

/** The provider the user picked as the library's server source, and runs of a provider's sync. */
object ServerStorage {
    private const val PREFS = "server_sync"

    fun select(context: Context, providerId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("selected", providerId).apply()
    }

    suspend fun sync(providerId: String, operation: SyncOperation): SyncState =
        LibraryReconciler.serverSync().syncOne(providerId, operation)
}
