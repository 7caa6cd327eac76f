package com.jalvirix.serversync

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The media-server clients' HTTP: one shared OkHttpClient, a whole-call timeout per request, the
 * response always closed, and no answer at all (refused, timed out, dropped) reported as
 * [SyncError.ErrorKind.UNREACHABLE].
 */
class HttpClient(private val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()) {

    suspend fun <T> execute(request: Request, timeoutMs: Long, block: (Response) -> T): T =
        withContext(Dispatchers.IO) {
            val call = client.newCall(request)
            call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
            suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation { call.cancel() }
                cont.resumeWith(runCatching { run(call, request, block) })
            }
        }

    private fun <T> run(call: Call, request: Request, block: (Response) -> T): T =
        try {
            call.execute().use(block)
        } catch (e: IOException) {
            throw SyncError(SyncError.ErrorKind.UNREACHABLE, 0, request.url.encodedPath)
        }
}
