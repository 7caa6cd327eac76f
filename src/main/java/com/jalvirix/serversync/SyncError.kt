package com.jalvirix.serversync

/**
 * A sync or server call that failed in a way the UI tells apart: [kind] says why, [httpStatus] is
 * the server's answer (0 when none came) and [detail] the request path or reason.
 */
class SyncError(
    val kind: ErrorKind,
    val httpStatus: Int = 0,
    val detail: String = "",
) : Exception(if (detail.isEmpty()) kind.name else "${kind.name}: $detail") {
    enum class ErrorKind { SERVER, AUTH, AUTH_EXPIRED, UNREACHABLE, RATE_LIMITED, DISCONNECTED, MISSING_LIBRARIES }
}
