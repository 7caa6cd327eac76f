package app.auth

import app.auth.TokenChecks.TokenPayload
import com.jalvirix.applemusic.rest.AppleMusicConnectError
import com.jalvirix.applemusic.rest.AppleMusicError
import com.jalvirix.applemusic.rest.WorkerError
import com.jalvirix.serversync.HttpClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

/**
 * Credential store for Apple Music access. The tokens live in the [Vault]; the storefront and the
 * token timestamps live in the [ConnectionStore]. This class loads and persists them, renews the
 * developer token through the worker (one renewal at a time), backs Apple Music work off after a
 * refused token, and builds the auth-aware [ConnectRetry] sessions.
 */
class AppleMusicAuthManager(
    /** Secure token persistence. */
    private val vault: Vault,
    /** The UI-facing connection store. */
    private val profile: ConnectionStore,
    private val http: HttpClient,
    /** Fetches a fresh developer token from the worker. */
    private val fetchDeveloperToken: suspend () -> TokenPayload,
    /** Called when tokens change so live clients rebuild. */
    private val tokensChanged: () -> Unit = {},
    /** Signs the user out; called by [clearCredentials]. */
    private val signOut: () -> Unit = {},
    private val rate: RequestThrottle = RequestThrottle.getDefault(),
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val random: () -> Double = { Math.random() },
    private val now: () -> Long = { System.currentTimeMillis() },
    /** The running app version code; a terminal renewal failure pauses renewal only on the version that recorded it. */
    private val appVersion: () -> Int = { 0 },
    /** The Apple Music API host the sessions call. */
    private val apiBase: String = ConnectRetry.API_BASE,
) {
    /** The live, mutable token config a session reads through. */
    class TokenConfig(
        var developerToken: String,
        var userToken: String,
        var storefront: String,
        /** developer-token issuedAt (epoch ms) + checkedAt — the proactive-refresh inputs. */
        var issuedAt: Long,
        var checkedAt: Long,
        /** When the user token was connected (epoch ms). */
        var expiresAt: Long,
    ) {
        // Never let a token value leak via a logged/rendered toString.
        override fun toString() = "Cfg(<redacted>)"
    }

    /** Options for the sessions built by [createSession]. */
    data class ClientOptions(val maxRetries: Int = 5)

    /** Result of [connectStorefront]: the server id derived from the storefront, and the storefront. */
    data class ConnectResult(val serverId: String, val storefront: String)

    /** Mutable holder for the token config a session reads and refreshes. */
    class ConfigHolder(var cfg: TokenConfig)

    /** The in-flight renewal, or null. Single-flights concurrent refreshes — see [refreshTokens]. */
    private var renewalJob: Deferred<TokenConfig>? = null

    /** Apple Music API work is paused until this time (epoch ms) after a refused token. */
    @Volatile
    private var backoffUntil = 0L

    /** When the developer token was last renewed (epoch ms), or 0. */
    @Volatile
    private var lastFailureAt = 0L

    /**
     * The developer token that Apple last refused. [discardIfStale] drops a stored token matching
     * this so a known-bad token is not reused.
     */
    @Volatile
    private var lastDeveloperToken = ""

    /** How long API calls back off after a refused token. */
    private val backoffMs = 30 * 60 * 1000L

    /** A token refused within this long after a renewal is treated as refused without renewing again. */
    private val retryCooldownMs = 2 * 60 * 1000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * A refused token is dead — never call Apple with it again. Stamps the backoff window, remembers
     * which token was refused, drops it from memory and the vault, and notifies clients.
     */
    private fun markRefused(g: ConfigHolder) {
        backoffUntil = now() + backoffMs
        val token = g.cfg.developerToken
        // An empty token never overwrites the remembered one, so a second refusal after clearing
        // keeps the earlier value.
        if (token.isNotEmpty()) lastDeveloperToken = token
        g.cfg.developerToken = ""
        // A vault failure is ignored so clients are still notified.
        try { vault.remove("developerToken") } catch (_: Exception) {}
        tokensChanged()
    }

    /** The error raised while developer-token renewal is paused, carrying the recorded failure code. */
    private fun createDeveloperPausedError(): WorkerError {
        // Failures that were not a WorkerError record an empty code, so the fallback code is used.
        val code = profile.load().renewFailedCode.ifEmpty { "DEVELOPER_TOKEN" }
        return WorkerError("developer token renewal paused ($code)", code, null)
    }

    /** Record a renewal failure, with its worker code and the app version, on the [ConnectionStore]. */
    private fun recordFailure(t: Throwable) {
        val code = (t as? WorkerError)?.code ?: ""
        // A failing store update is swallowed so the caller still rethrows the original renewal
        // error.
        runCatching {
            profile.update { it.copy(it.storefront, it.connectedAt, it.devTokenExpiresAt, it.devTokenIssuedAt, it.lastSyncAt,
                it.lastCheckAt, it.playlistSongsInLibrary, now(), code, appVersion(), it.devTokenCheckedAt) }
        }
    }

    /** Remove the stored tokens, sign out, clear the connection store and reset the backoff state. */
    fun clearCredentials() {
        try { vault.remove("userToken") } catch (_: Exception) {}
        try { vault.remove("developerToken") } catch (_: Exception) {}
        try { signOut() } catch (_: Exception) {}
        profile.clear()
        lastFailureAt = 0L
        backoffUntil = 0L
        lastDeveloperToken = ""
    }

    /**
     * Load the persisted token config, or null when no user token is stored. An unavailable vault
     * throws; the tokens are returned without validation or refresh (see [ensureFreshConfig]).
     */
    fun loadStoredConfig(): TokenConfig? {
        // A vault failure raises an error with code "vault", distinct from the null returned when
        // no user token is stored.
        val user = try { vault.get("userToken") } catch (_: Exception) { throw AppleMusicError("vault unavailable", 0, "vault", 0L) }
        if (user.isNullOrEmpty()) return null
        // A missing developer token becomes empty and the config is still returned.
        val developer = try { vault.get("developerToken").orEmpty() } catch (_: Exception) { throw AppleMusicError("vault unavailable", 0, "vault", 0L) }
        val stored = profile.load()
        return TokenConfig(
            developerToken = developer,
            userToken = user,
            storefront = stored.storefront,
            issuedAt = stored.devTokenIssuedAt,
            checkedAt = stored.devTokenCheckedAt,
            expiresAt = stored.connectedAt,
        )
    }

    /**
     * True while renewal is paused after a recorded failure: a terminal failure pauses it on the app
     * version that recorded it; otherwise a recent failure pauses it (5 minutes when [expiringSoon],
     * else 6 hours unless [stale]).
     */
    private fun needsRefresh(expiringSoon: Boolean, stale: Boolean): Boolean {
        val p = profile.load()
        if (p.renewFailedAt == 0L) return false // no recorded failure
        // A terminal code pauses renewal with no time limit, but only while the running version
        // matches the recorded one.
        if (p.renewFailedCode in TerminalErrors.INSTANCE.fatalCodes && p.renewFailedVersion == appVersion()) return true
        val elapsed = now() - p.renewFailedAt
        if (elapsed < 0) return false // clock skew
        // A failure recorded at t pauses renewal until t+300 000 ms here, or until t+21 600 000 ms
        // on the next line.
        if (expiringSoon) return elapsed < 5 * 60 * 1000L
        return !stale && elapsed < 6 * 60 * 60 * 1000L
    }

    /**
     * Fetch the storefront through an auth-aware session, record it (and the connect time when
     * missing) on the config and persist it.
     */
    private suspend fun fetchStorefront(cfg: TokenConfig): TokenConfig {
        val holder = ConfigHolder(cfg = cfg)
        val session = createSession(holder)
        val storefront = session.fetchStorefront()
        holder.cfg.storefront = storefront
        // The connect time is stamped only when absent, so an existing one is kept.
        if (holder.cfg.expiresAt == 0L) holder.cfg.expiresAt = now()
        persistConfig(holder.cfg, saveUser = false)
        return holder.cfg
    }

    /**
     * Persist the developer token (and the user token when [saveUser]) to the vault, and the
     * storefront and token timestamps to the [ConnectionStore].
     */
    private fun persistConfig(cfg: TokenConfig, saveUser: Boolean) {
        // An empty token never overwrites the vault entry; markRefused removes it explicitly
        // instead.
        if (cfg.developerToken.isNotEmpty()) vault.put("developerToken", cfg.developerToken)
        if (saveUser && cfg.userToken.isNotEmpty()) vault.put("userToken", cfg.userToken)
        profile.update { it.copy(cfg.storefront, cfg.expiresAt, it.devTokenExpiresAt, cfg.issuedAt, it.lastSyncAt,
            it.lastCheckAt, it.playlistSongsInLibrary, it.renewFailedAt, it.renewFailedCode, it.renewFailedVersion, cfg.checkedAt) }
    }

    /**
     * If the developer token is the one Apple last refused, clear it together with its timestamps so
     * it is not reused. Returns the config.
     */
    private fun discardIfStale(cfg: TokenConfig): TokenConfig {
        if (lastDeveloperToken.isNotEmpty() && cfg.developerToken == lastDeveloperToken) {
            cfg.developerToken = ""
            cfg.issuedAt = 0L
            cfg.checkedAt = 0L
        }
        return cfg
    }

    /**
     * Renew the developer token, single-flighted: after the auth-backoff gate, a renewal already in
     * flight is reused so concurrent callers await the same job instead of each calling the worker.
     */
    private suspend fun refreshTokens(cfg: TokenConfig): TokenConfig {
        // This gate runs before a running renewal is joined, so after markRefused no caller
        // reaches the worker until backoffUntil passes.
        if (backoffUntil > now()) throw createAuthBackoffError() // respect a prior refused token before touching Apple
        // Checking and starting under one lock means two concurrent callers cannot both see no job
        // and launch two worker calls.
        val job = synchronized(this) {
            val running = renewalJob
            // A running job is reused even when this call passed a different cfg, so the caller
            // receives that job's config object, not its own.
            if (running != null && running.isActive) running
            else scope.async { renewTokens(cfg) }.also { renewalJob = it }
        }
        return try {
            // The job lives in scope under a SupervisorJob, so a failed renewal does not cancel
            // the scope; await rethrows the failure to every waiter, and cancelling one waiter
            // does not cancel the shared job.
            job.await()
        } finally {
            // clear the finished job only if it is still the current one (don't clear a newer renewal)
            synchronized(this) { if (renewalJob === job && job.isCompleted) renewalJob = null }
        }
    }

    /** Fetch fresh tokens from the worker, persist, stamp the proactive-refresh inputs. */
    private suspend fun renewTokens(cfg: TokenConfig): TokenConfig {
        val tok = try {
            fetchDeveloperToken()
        } catch (e: Throwable) {
            // cancellation is not a worker fault and is not recorded
            if (e !is CancellationException) recordFailure(e)
            throw e
        }
        cfg.developerToken = tok.token
        cfg.issuedAt = tok.iat
        cfg.checkedAt = tok.checkedAt
        // The token is persisted before tokensChanged, so anything reading the vault after the
        // notification sees the new token.
        persistConfig(cfg, saveUser = false)
        // This is stamped on success; the refresh hook compares against it to treat a quick
        // refusal of the new token as final.
        lastFailureAt = now()
        clearProfileError()
        // only forget the refused token once a different one was issued
        if (cfg.developerToken != lastDeveloperToken) lastDeveloperToken = ""
        tokensChanged()
        return cfg
    }

    /**
     * Load the stored config, renew the developer token when due (unless renewal is paused), and
     * fill in a missing storefront. Returns null when no user token is stored.
     */
    suspend fun ensureFreshConfig(refresh: Boolean = false): TokenConfig? {
        if (backoffUntil > now()) throw createAuthBackoffError()
        val stored = loadStoredConfig() ?: return null
        var cfg = discardIfStale(stored)
        if (TokenChecks.isValid(cfg.developerToken, cfg.issuedAt, cfg.checkedAt, now())) {
            val expiringSoon = TokenChecks.isExpiringSoon(cfg.developerToken, cfg.issuedAt, now())
            // refresh is passed as stale, so a forced call skips only the 6-hour pause. The
            // 5-minute pause for an expiring token and the per-version terminal pause still apply.
            if (needsRefresh(expiringSoon, refresh)) {
                // While paused, a token not yet expiring soon raises the paused error; one
                // expiring soon is returned as is, without the storefront fill below.
                if (!expiringSoon) throw createDeveloperPausedError()
                return cfg
            }
            try {
                cfg = refreshTokens(cfg)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // keep the current token when renewal fails, unless it is not usable without one
                if (!expiringSoon) throw e
            }
        }
        // The storefront is fetched only when it is missing and both tokens are present; otherwise
        // the config can come back without one.
        if (cfg.storefront.isNotEmpty() || cfg.userToken.isEmpty() || cfg.developerToken.isEmpty()) return cfg
        return fetchStorefront(cfg)
    }

    /**
     * The connect flow. A stored config without a storefront is refreshed first; otherwise a fresh
     * developer token is fetched and persisted, the user token is obtained through [fetchUserToken],
     * and the storefront is read with the new tokens. Failures are raised as [AppleMusicConnectError]
     * carrying the failing step's code. Returns the server id + storefront.
     */
    suspend fun connectStorefront(
        /** Obtains the user token. */
        fetchUserToken: suspend () -> String,
    ): ConnectResult {
        val stored = loadStoredConfig()
        // Only a stored config lacking a storefront tries this path; every other case goes through
        // a full reconnect below.
        if (stored != null && stored.storefront.isEmpty()) {
            val cfg = try {
                ensureFreshConfig(true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only access-denied and auth_backoff codes pass through; every other failure
                // becomes STOREFRONT.
                val error = (e as? AppleMusicError)?.takeIf { it.isAccessDenied() || it.errorCode == "auth_backoff" }
                throw AppleMusicConnectError(error?.errorCode ?: "STOREFRONT", "storefront unavailable")
            }
            // A refresh that yields no storefront falls through to the full connect.
            if (cfg != null && cfg.storefront.isNotEmpty()) {
                return ConnectResult(ServerIds.forStorefront(cfg.storefront), cfg.storefront)
            }
        }
        val tok = try {
            fetchDeveloperToken()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Recording here means later ensureFreshConfig calls may pause renewal.
            recordFailure(e)
            throw AppleMusicConnectError((e as? WorkerError)?.code ?: "DEVELOPER_TOKEN", "developer token unavailable")
        }
        // The user token is left empty so persistConfig keeps the stored one; the storefront and
        // connect time are rewritten unchanged.
        val developerCfg = TokenConfig(
            tok.token,
            "",
            profile.load().storefront,
            tok.iat,
            tok.checkedAt,
            profile.load().connectedAt,
        )
        persistConfig(developerCfg, saveUser = false)
        clearProfileError()
        // A fresh developer token clears the backoff and the refused-token memory.
        lastFailureAt = now()
        backoffUntil = 0L
        lastDeveloperToken = ""
        tokensChanged()
        val userToken = try {
            fetchUserToken()
        } catch (e: CancellationException) {
            throw e
        } catch (e: AppleMusicConnectError) {
            throw e
        } catch (e: Exception) {
            throw AppleMusicConnectError("UNKNOWN", "authorization failed")
        }
        if (userToken.isEmpty()) throw AppleMusicConnectError("TOKEN_FETCH_ERROR", "TOKEN_FETCH_ERROR")
        val holder = ConfigHolder(
            TokenConfig(developerCfg.developerToken, userToken, "", developerCfg.issuedAt, developerCfg.checkedAt, now())
        )
        // The tokens are stored before the storefront read, so a storefront failure still leaves
        // them persisted.
        persistConfig(holder.cfg, saveUser = true)
        tokensChanged()
        val storefront = try {
            createSession(holder).fetchStorefront()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Unlike the refresh path, auth_backoff is not passed through here.
            val error = (e as? AppleMusicError)?.takeIf { it.isAccessDenied() }
            throw AppleMusicConnectError(error?.errorCode ?: "STOREFRONT", "storefront unavailable")
        }
        holder.cfg.storefront = storefront
        persistConfig(holder.cfg, saveUser = false)
        return ConnectResult(ServerIds.forStorefront(storefront), storefront)
    }

    /** A successful renewal clears any persisted renewal-failure record. */
    private fun clearProfileError() {
        runCatching {
            profile.update { p ->
                if (p.renewFailedAt == 0L && p.renewFailedCode.isEmpty()) p
                else p.copy(p.storefront, p.connectedAt, p.devTokenExpiresAt, p.devTokenIssuedAt, p.lastSyncAt,
                    p.lastCheckAt, p.playlistSongsInLibrary, 0L, "", 0, p.devTokenCheckedAt)
            }
        }
    }

    // The remaining wait is clamped at 0 so it is never negative.
    private fun createAuthBackoffError(): AppleMusicError = AppleMusicError(
        "Apple Music authorization paused after a refused token",
        401,
        "auth_backoff",
        maxOf(0L, backoffUntil - now()),
    )

    /**
     * The auth-aware client factory: returns a [ConnectRetry] wired to read the live token config,
     * the auth-backoff policy, the refresh hook and the refused-token hook.
     */
    fun createSession(ref: ConfigHolder, options: ClientOptions = ClientOptions()): ConnectRetry {
        // The provider sends an empty developer token in place of the refused one, and it throws
        // while the backoff window is open.
        return ConnectRetry(
            http = http,
            tokenProvider = {
                if (backoffUntil > now()) throw createAuthBackoffError()
                val developer = ref.cfg.developerToken.let { if (it.isEmpty() || it == lastDeveloperToken) "" else it }
                RequestTokens(developer, ref.cfg.userToken)
            },
            throttle = rate,
            maxRetries = options.maxRetries,
            sleep = sleep,
            random = random,
            now = now,
            refresh = {
                // a refusal right after a renewal means the renewed token is refused too
                if (lastFailureAt != 0L && now() - lastFailureAt < retryCooldownMs) {
                    // A refusal within retryCooldownMs (120 000 ms) of the last renewal is final.
                    // For example, renewed at t and refused at t+90 000 means the token is dropped
                    // and a 30-minute backoff starts, with no second worker call.
                    markRefused(ref)
                    false
                } else {
                    try {
                        // The renewal's config replaces ref.cfg, which is a different object when
                        // a running job was shared.
                        ref.cfg = refreshTokens(ref.cfg)
                        true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        // Any renewal failure, the auth backoff error included, reports false
                        // instead of throwing.
                        false
                    }
                }
            },
            onAuthFailure = {
                markRefused(ref)
            },
            baseUrl = apiBase,
        )
    }
}
