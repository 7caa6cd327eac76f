package app.auth

import android.util.Base64
import org.json.JSONObject

/**
 * The developer-token renewal rules. The token is a JWT; its expiry is its `exp` claim, and a token
 * whose expiry cannot be read counts as expired.
 *
 * [AppleMusicAuthManager.ensureFreshConfig] asks [isValid] whether renewal is due and, once it is,
 * [isExpiringSoon] whether the current token can still be used meanwhile.
 */
object TokenChecks {
    /** A worker answer: the token, when it was issued and when the worker last checked it (epoch ms). */
    class TokenPayload(val token: String, val iat: Long, val checkedAt: Long) {
        override fun toString() = "TokenPayload(<redacted>)"
    }

    /** Renewal starts this long before the token expires. */
    private const val RENEW_BEFORE_EXPIRY_MS = 24 * 60 * 60 * 1000L

    /** The worker's check of a token is trusted this long. */
    private const val RECHECK_AFTER_MS = 24 * 60 * 60 * 1000L

    /** The `exp` claim in epoch ms, or 0 when the token carries none that can be read. */
    fun expiresAt(token: String): Long {
        val parts = token.split('.')
        if (parts.size != 3) return 0L
        return try {
            val claims = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8))
            claims.optLong("exp", 0L) * 1000L
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * True when renewal is due: no token or no issue time, the worker's check is older than a day,
     * or the token expires within a day.
     */
    fun isValid(token: String, issuedAt: Long, checkedAt: Long, now: Long): Boolean =
        token.isEmpty() || issuedAt <= 0L || now - checkedAt >= RECHECK_AFTER_MS ||
            now >= expiresAt(token) - RENEW_BEFORE_EXPIRY_MS

    /** True while the token can still be used: it is present, was issued, and has not expired yet. */
    fun isExpiringSoon(token: String, issuedAt: Long, now: Long): Boolean =
        token.isNotEmpty() && issuedAt > 0L && now < expiresAt(token)
}
