package com.jalvirix.serversync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.jalvirix.librarydb.db.LibraryDatabase2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Drains pending reconciler work. Any failure is recorded as a halted run and
 * still reported as success; a cancellation is recorded as halted and rethrown.
 */
public class PendingDrainWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        LibraryReconciler.start(applicationContext)

        // Every path below ends in exactly one finish call, so this begin is always paired, even
        // when recording throws.
        ReconcileJob.begin()
        val applied =
            try {
                withContext(Dispatchers.IO) {
                    ReconcileJob.record(LibraryDatabase2.getOrOpen(applicationContext))
                }
            } catch (e: CancellationException) {
                ReconcileJob.finish(applicationContext, applied = null, halted = true)
                // Rethrown so WorkManager sees the cancellation. This catch must stay before the
                // Throwable one, or a cancelled run would be reported as success.
                throw e
            } catch (_: Throwable) {
                ReconcileJob.finish(applicationContext, applied = null, halted = true)
                return Result.success()
            }
        ReconcileJob.finish(applicationContext, applied, halted = false)
        return Result.success()
    }
}
