package app.auth

/** The token pair sent with one Apple Music API request. */
class RequestTokens(val developer: String, val user: String) {
    override fun toString() = "RequestTokens(<redacted>)"
}
