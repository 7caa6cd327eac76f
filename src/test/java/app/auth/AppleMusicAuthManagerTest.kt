/*
 * Checks how the auth manager renews its developer token, using the manager's injected hooks. Each
 * test stores an account, queues in worker what each fetchDeveloperToken call returns or throws,
 * and lets the local MockWebServer answer the storefront call. The clock and app version are plain
 * fields read through lambdas, so a test moves time or version between calls on one manager.
 * workerCalls counts the fetches, which shows when a pause or backoff skipped one.
 */
package app.auth

import android.util.Base64
import org.robolectric.RuntimeEnvironment
import com.jalvirix.applemusic.AppleTokenStore
import com.jalvirix.applemusic.rest.AppleMusicError
import com.jalvirix.applemusic.rest.WorkerError
import com.jalvirix.serversync.HttpClient
import com.lanrelor.exoplayerradio.TestKeyStore
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Developer-token renewal of the auth manager, with the Apple Music API on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class AppleMusicAuthManagerTest {
    /**
     * Port 0 takes any free port, and apiBase is built from the port that was chosen.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private lateinit var vault: AppleTokenStore
    private lateinit var profile: ConnectionStore
    /**
     * The time in milliseconds that the manager's now lambda returns.
     */
    private var now = 1_700_000_000_000L
    private var version = 1
    /**
     * Answers are taken in order: a Throwable is thrown and a String becomes the token. An empty
     * queue makes removeFirst throw, so each test queues exactly the fetches it expects.
     */
    private val worker = ArrayDeque<Any>()
    private var workerCalls = 0

    @Before
    fun setUp() {
        TestKeyStore.install()
        val context = RuntimeEnvironment.getApplication()
        vault = AppleTokenStore(context)
        profile = ConnectionStore.Companion.create(context)
    }

    @After
    fun tearDown() = server.shutdown()

    /** A developer token whose exp claim lies [days] after the test clock. */
    private fun jwt(days: Int): String {
        // exp is in seconds: with days = -1 it is (1_700_000_000_000 - 86_400_000) / 1000 =
        // 1_699_913_600, one day before the clock.
        val claims = """{"exp":${(now + days * 86_400_000L) / 1000}}""".toByteArray()
        // Only the middle part carries claims, Base64url-encoded without padding or line breaks;
        // the outer parts are fixed text.
        return "h." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".s"
    }

    private fun manager() = AppleMusicAuthManager(
        vault = vault,
        profile = profile,
        http = HttpClient(),
        fetchDeveloperToken = {
            workerCalls++
            when (val next = worker.removeFirst()) {
                is Throwable -> throw next
                else -> TokenChecks.TokenPayload(next as String, now, now)
            }
        },
        sleep = {},
        now = { now },
        appVersion = { version },
        apiBase = "http://127.0.0.1:${server.port}/",
    )

    /** Stores a connected account: tokens in the vault, timestamps and storefront in the profile. */
    private fun store(developer: String, storefront: String) {
        vault.put("userToken", "user-1")
        vault.put("developerToken", developer)
        profile.save(ConnectionStore.StoreState(storefront, now, 0L, now, 0L, 0L, true, 0L, "", 0, now))
    }

    @Test
    fun dueTokenIsRenewedPersistedAndUsedForTheStorefront() = runBlocking {
        // The empty storefront makes the manager ask the server for one, with the renewed token.
        store(jwt(-1), "")
        val fresh = jwt(30)
        worker.add(fresh)
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"us","type":"storefronts"}]}"""))

        val cfg = manager().ensureFreshConfig()!!

        assertEquals(listOf(fresh, "us"), listOf(cfg.developerToken, cfg.storefront))
        assertEquals(fresh, vault.get("developerToken"))
        assertEquals("us", profile.load().storefront)
        val request = server.takeRequest()
        assertEquals("/v1/me/storefront", request.path)
        assertEquals(listOf("Bearer $fresh", "user-1"), listOf(request.getHeader("Authorization"), request.getHeader("Music-User-Token")))
    }

    @Test
    fun terminalWorkerCodePausesRenewalUntilTheAppVersionChanges() = runBlocking {
        store(jwt(-1), "us")
        // The 403 carries the code version_expired.
        worker.add(WorkerError("app too old", "version_expired", 403))
        val auth = manager()
        try {
            auth.ensureFreshConfig()
            fail()
        } catch (e: WorkerError) {
            assertEquals("version_expired", e.code)
        }

        // A week later, even the forced call (true) rethrows the stored code without fetching, so
        // workerCalls stays 1.
        now += 7 * 86_400_000L
        try {
            auth.ensureFreshConfig(true)
            fail()
        } catch (e: WorkerError) {
            assertEquals("version_expired", e.code)
        }
        assertEquals(1, workerCalls)

        // A new app version lifts the pause: the fetch runs again and the stored failure code is
        // cleared.
        version = 2
        val fresh = jwt(30)
        worker.add(fresh)
        assertEquals(fresh, auth.ensureFreshConfig()!!.developerToken)
        assertEquals(2, workerCalls)
        assertEquals("", profile.load().renewFailedCode)
    }

    @Test
    fun usableTokenIsKeptWhenRenewalFailsAndRetriedAfterFiveMinutes() = runBlocking {
        val current = jwt(1)
        store(current, "us")
        worker.add(WorkerError("worker down", "server", 503))
        val auth = manager()

        // The token is still valid for a day, so the 503 from renewal is swallowed and the current
        // token is returned.
        assertEquals(current, auth.ensureFreshConfig()!!.developerToken)
        now += 60_000L
        // One minute after the failure, no new fetch is made.
        assertEquals(current, auth.ensureFreshConfig()!!.developerToken)
        assertEquals(1, workerCalls)

        // Six minutes after the failure, past the five-minute wait, renewal is tried again.
        now += 5 * 60_000L
        val fresh = jwt(30)
        worker.add(fresh)
        assertEquals(fresh, auth.ensureFreshConfig()!!.developerToken)
        assertEquals(2, workerCalls)
    }

    @Test
    fun tokenRefusedRightAfterRenewalIsDroppedAndBacksOff() = runBlocking {
        store(jwt(-1), "")
        worker.add(jwt(30))
        // The server refuses the renewed token with 401 at the storefront call.
        server.enqueue(MockResponse().setResponseCode(401))
        val auth = manager()
        try {
            auth.ensureFreshConfig()
            fail()
        } catch (e: AppleMusicError) {
            assertEquals("unauthorized", e.errorCode)
        }
        assertNull(vault.get("developerToken"))

        // The next call fails at once with auth_backoff: neither a fetch nor a request is made, as
        // both counts stay 1.
        try {
            auth.ensureFreshConfig()
            fail()
        } catch (e: AppleMusicError) {
            assertEquals("auth_backoff", e.errorCode)
        }
        assertEquals(1, workerCalls)
        assertEquals(1, server.requestCount)
    }
}
