package com.jalvirix.serversync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one provider's sync. Fails only when no provider id is given; a missing
 * or unknown trigger falls back to FOREGROUND.
 */
public class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val providerId = inputData.getString("provider") ?: return Result.failure()
        val operation =
            runCatching {
                // valueOf throws on an empty or unknown name, and runCatching turns that into the
                // FOREGROUND default.
                SyncOperation.valueOf(inputData.getString("trigger").orEmpty())
            }.getOrDefault(SyncOperation.FOREGROUND)
        LibraryReconciler.start(applicationContext)
        // Only the serverSync() lookup runs on IO. syncOne runs on the worker's own dispatcher.
        withContext(Dispatchers.IO) { LibraryReconciler.serverSync() }.syncOne(providerId, operation)
        return Result.success()
    }
}
