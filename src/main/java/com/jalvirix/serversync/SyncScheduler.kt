package com.jalvirix.serversync

import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** Queues [SyncWorker] runs: one now, or the provider's periodic pull by its [SyncPolicy.syncIntervalMs]. */
object SyncScheduler {
    private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    fun scheduleNow(context: Context, providerId: String, operation: SyncOperation) {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(network)
            .setInputData(workDataOf("provider" to providerId, "trigger" to operation.name))
            .build()
        workManager(context).enqueueUniqueWork("sync:$providerId", ExistingWorkPolicy.KEEP, request)
    }

    /**
     * Keeps a periodic pull queued while the provider is signed in and has a schedule, and drops it
     * otherwise; a provider that is not signed in loses its queued run too.
     */
    fun schedule(context: Context, providerId: String) {
        val manager = workManager(context)
        val provider = ServerSyncRegistry.get(providerId)?.takeIf { it.savedServer() != null }
        if (provider == null) manager.cancelUniqueWork("sync:$providerId")
        val interval = provider?.policy?.syncIntervalMs ?: Long.MAX_VALUE
        if (interval == Long.MAX_VALUE) {
            manager.cancelUniqueWork("periodic:$providerId")
            return
        }
        // WorkManager runs periodic work at most every 15 minutes.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(maxOf(interval, 15 * 60_000L), TimeUnit.MILLISECONDS)
            .setConstraints(network)
            .setInputData(workDataOf("provider" to providerId, "trigger" to SyncOperation.PERIODIC.name))
            .build()
        manager.enqueueUniquePeriodicWork("periodic:$providerId", ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    /**
     * WorkManager's own initializer comes from its AAR manifest, which this build does not merge,
     * so the first use initializes it with the default configuration.
     */
    private fun workManager(context: Context): WorkManager = synchronized(this) {
        val app = context.applicationContext
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        WorkManager.getInstance(app)
    }
}
