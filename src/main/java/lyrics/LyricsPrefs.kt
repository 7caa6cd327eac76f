package lyrics

import android.content.Context
import android.content.SharedPreferences

/**
 * Settings of the online lyrics lookup: whether it may run, when it last ran, and the base URL of
 * the lyrics service. There is no built-in service: until a URL is set, nothing is looked up.
 */
class LyricsPrefs(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun lastAttempt(): Long = prefs.getLong(KEY_LAST_ATTEMPT, 0L)

    fun setLastAttempt(at: Long) {
        prefs.edit().putLong(KEY_LAST_ATTEMPT, at).apply()
    }

    /** The lyrics service's base URL, or null when none is set. */
    fun serviceUrl(): String? = prefs.getString(KEY_SERVICE_URL, null)?.takeIf { it.isNotBlank() }

    fun setServiceUrl(url: String?) {
        prefs.edit().putString(KEY_SERVICE_URL, url).apply()
    }

    private companion object {
        const val PREFS = "lyrics_fetch"
        const val KEY_ENABLED = "enabled"
        const val KEY_LAST_ATTEMPT = "last_attempt"
        const val KEY_SERVICE_URL = "service_url"
    }
}
