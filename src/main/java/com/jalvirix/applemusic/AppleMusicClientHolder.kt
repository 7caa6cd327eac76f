package com.jalvirix.applemusic

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import app.auth.AppleMusicAuthManager
import app.auth.ConnectRetry
import app.auth.ConnectionStore
import app.auth.DevTokenWorker
import app.auth.TokenStore
import com.jalvirix.serversync.HttpClient

/**
 * The process's Apple Music wiring: one [ConnectionStore], one [AppleMusicAuthManager] over the
 * secure token store, the server-sync HTTP client and the developer-token service, and the token
 * store itself. The Apple Music API host and the developer-token service host are the `api_url` and
 * `devtoken_url` settings of the `applemusic_service` preferences; the token service has no built-in
 * host.
 */
object AppleMusicClientHolder {
    const val SETTINGS = "applemusic_service"
    const val KEY_API_URL = "api_url"
    const val KEY_DEVTOKEN_URL = "devtoken_url"

    @Volatile private var store: ConnectionStore? = null

    @Volatile private var client: AppleMusicAuthManager? = null

    fun getStore(context: Context): ConnectionStore =
        store ?: synchronized(this) {
            store ?: ConnectionStore.Companion.create(context).also { store = it }
        }

    fun createStorage(context: Context): TokenStore = AppleTokenStore(context.applicationContext)

    fun getClient(context: Context): AppleMusicAuthManager =
        client ?: synchronized(this) {
            client ?: run {
                val app = context.applicationContext
                val settings = app.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                val http = HttpClient()
                val version = { versionOf(app) }
                val worker = DevTokenWorker(http, { settings.getString(KEY_DEVTOKEN_URL, null) }, version)
                AppleMusicAuthManager(
                    vault = createStorage(app),
                    profile = getStore(app),
                    http = http,
                    fetchDeveloperToken = worker::fetch,
                    tokensChanged = { AppleMusicRuntime.INSTANCE.invalidate() },
                    signOut = { AppleMusicRuntime.INSTANCE.releaseCurrent() },
                    appVersion = version,
                    apiBase = settings.getString(KEY_API_URL, null)?.takeIf { it.isNotBlank() } ?: ConnectRetry.API_BASE,
                ).also { client = it }
            }
        }

    private fun versionOf(context: Context): Int =
        runCatching {
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
        }.getOrDefault(0)
}
