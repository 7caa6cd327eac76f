package com.jalvirix.server.jellyfin

/** The answer to POST /Users/AuthenticateByName. */
sealed class AuthResult {
    class Success(val token: String, val userId: String, val serverId: String) : AuthResult()

    /** [code] is the HTTP status; [reason] "auth_failed" (401), "http_error" or "no_token". */
    class Failure(val code: Int, val reason: String) : AuthResult()
}

/** The end of [JellyfinServer.login]: signed in, or refused with the reason shown to the user. */
sealed class JellyfinLogin {
    class Success(val session: mediaserver.ServerSession) : JellyfinLogin()
    class Rejected(val reason: String) : JellyfinLogin()
}
