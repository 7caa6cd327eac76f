package com.jalvirix.serversync

/**
 * A sync or server call that failed in a way the UI tells apart: [kind] says why, [httpStatus] is
 * the server's answer (0 when none came), [detail] the request path or reason, and [retryAfterMs]
 * how long a rate-limited server asked to wait (0 when it did not say).
 */
class SyncError(
    val kind: ErrorKind,
    val httpStatus: Int = 0,
    val detail: String = "",
    val retryAfterMs: Long = 0L,
) : Exception(if (detail.isEmpty()) kind.name else "${kind.name}: $detail") {
    enum class ErrorKind { SERVER, AUTH, AUTH_EXPIRED, UNREACHABLE, RATE_LIMITED, DISCONNECTED, MISSING_LIBRARIES }
}
