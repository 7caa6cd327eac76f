package app.auth

/** Secure key/value persistence of the Apple Music tokens ("developerToken", "userToken"). */
interface TokenStore {
    fun get(key: String): String?

    fun put(key: String, value: String)

    fun remove(key: String)
}

/** The auth manager's name for the same store. */
typealias Vault = TokenStore
