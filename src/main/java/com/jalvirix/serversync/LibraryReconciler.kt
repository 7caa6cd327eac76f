package com.jalvirix.serversync

import android.content.Context
import com.jalvirix.librarydb.db.LibraryStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Holds the native server sync for the process: the scope plugin calls run on and the one
 * [ServerSyncManager], built over the library store on first use (off the main thread).
 */
object LibraryReconciler {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile private var appContext: Context? = null

    @Volatile private var serverSync: ServerSyncManager? = null

    fun start(context: Context) {
        if (appContext == null) appContext = context.applicationContext
    }

    fun scope(): CoroutineScope = scope

    fun serverSync(): ServerSyncManager =
        serverSync ?: synchronized(this) {
            serverSync ?: run {
                val context = checkNotNull(appContext) { "LibraryReconciler.start was not called" }
                // Each committed sync keeps the provider's periodic pull queued.
                ServerSyncManager(LibraryStore.getOrOpen(context), HttpClient(), onCommitted = { SyncScheduler.schedule(context, it) }).also { serverSync = it }
            }
        }
}
