package app.auth

import app.auth.TokenChecks.TokenPayload
import com.jalvirix.applemusic.rest.WorkerError
import com.jalvirix.serversync.HttpClient
import com.jalvirix.serversync.SyncError
import okhttp3.Request
import org.json.JSONObject

/**
 * The developer-token service (the "worker"): `GET <host>/applemusic/devtoken`, sent with the app's
 * version code, answers `{"token", "iat", "checkedAt"}` (epoch ms) or, when it refuses, an HTTP error
 * with `{"error": code}` (version_expired, integrity_failed, ...), raised as [WorkerError]. The host
 * comes from [baseUrl] and has no built-in value: while none is set, no token is fetched.
 */
class DevTokenWorker(
    private val http: HttpClient,
    private val baseUrl: () -> String?,
    private val appVersion: () -> Int,
    private val now: () -> Long = System::currentTimeMillis,
) {
    suspend fun fetch(): TokenPayload {
        val base = baseUrl()?.takeIf { it.isNotBlank() }
            ?: throw WorkerError("no developer-token service is set", "not_configured", null)
        val request = Request.Builder()
            .url(base.trimEnd('/') + PATH)
            .header("X-App-Version", appVersion().toString())
            .build()
        val (status, body) = try {
            http.execute(request, TIMEOUT_MS) { it.code to it.body?.string().orEmpty() }
        } catch (_: SyncError) {
            throw WorkerError("developer-token service unreachable", "network", null)
        }
        val json = runCatching { JSONObject(body) }.getOrNull() ?: JSONObject()
        if (status !in 200..299) {
            throw WorkerError("developer-token service refused ($status)", json.optString("error").ifEmpty { "http_$status" }, status)
        }
        val token = json.optString("token")
        if (token.isEmpty()) throw WorkerError("no token in the answer", "bad_response", status)
        return TokenPayload(token, json.optLong("iat", 0L), json.optLong("checkedAt", now()))
    }

    companion object {
        const val PATH = "/applemusic/devtoken"
        private const val TIMEOUT_MS = 20_000L
    }
}
