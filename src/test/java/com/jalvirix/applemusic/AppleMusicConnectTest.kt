/*
 * Robolectric tests of two steps of connecting. First, the registered auth provider turns a
 * sign-in result intent into an AuthOutcome. Second, AppleMusicAuthManager.connectStorefront uses
 * the user token it is handed. The manager's API base is a loopback MockWebServer that each test
 * instance starts when it is built and shuts down after the test. Its developer-token function
 * returns a fixed payload, so only storefront requests can reach the server.
 */
package com.jalvirix.applemusic

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import app.auth.AppleMusicAuthManager
import app.auth.ConnectionStore
import app.auth.TokenChecks
import com.apple.android.sdk.authentication.TokenResult
import com.jalvirix.applemusic.rest.AppleMusicConnectError
import com.jalvirix.serversync.HttpClient
import com.lanrelor.exoplayerradio.TestKeyStore
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Connect's handling of the sign-in result, as the SDK hands it back in the result intent. */
@RunWith(RobolectricTestRunner::class)
class AppleMusicConnectTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Started in the property initialiser, so its port is known when a manager's apiBase is built.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun tearDown() = server.shutdown()

    private fun result(extra: String, value: String) = Intent().putExtra(extra, value)

    /**
     * Every case is parsed as RESULT_OK, so only the intent's extras, or a null intent, decide the
     * outcome.
     */
    private fun parse(data: Intent?): AuthOutcome =
        AuthProviderHolder.INSTANCE.provider.parseResult(context, Activity.RESULT_OK, data)

    @Test
    fun userTokenFromTheSignInConnectsAndReadsTheStorefront() = runBlocking {
        // Installed before the token vault is created and written.
        TestKeyStore.install()
        val store = AppleTokenStore(context)
        // The one queued reply answers the storefront request; its id "GB" is returned as given
        // and also lowercased into the server id.
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"GB"}]}"""))
        val auth = AppleMusicAuthManager(
            vault = store,
            profile = ConnectionStore.Companion.create(context),
            http = HttpClient(),
            fetchDeveloperToken = { TokenChecks.TokenPayload("dev-1", 1L, 1L) },
            apiBase = "http://127.0.0.1:${server.port}",
        )

        val connected = auth.connectStorefront {
            (parse(result(TokenResult.EXTRA_USER_TOKEN, "user-9")) as AuthOutcome.Success).value
        }

        // ConnectResult pairs "applemusic:" plus the lowercased storefront with the storefront as
        // the server sent it.
        assertEquals(AppleMusicAuthManager.ConnectResult("applemusic:gb", "GB"), connected)
        // The token from the intent is saved where AppleMusicTokenProvider reads it, and the
        // storefront request carried it in the Music-User-Token header.
        assertEquals("user-9", AppleMusicTokenProvider(context).userToken)
        assertEquals("user-9", server.takeRequest().getHeader("Music-User-Token"))
    }

    @Test
    fun subscriptionRefusalsAndCancelsFailWithTheirCodes() {
        // Each outcome must be a Failure, or the cast throws.
        val codes = listOf(
            result(TokenResult.EXTRA_ERROR, "NO_SUBSCRIPTION"),
            result(TokenResult.EXTRA_ERROR, "SUBSCRIPTION_EXPIRED"),
            result(TokenResult.EXTRA_ERROR, "USER_CANCELLED"),
            null,
            Intent(),
        ).map { (parse(it) as AuthOutcome.Failure).code }
        // The three SDK codes pass through unchanged. A null intent counts as a cancel, while an
        // intent with neither extra counts as no subscription.
        assertEquals(listOf("NO_SUBSCRIPTION", "SUBSCRIPTION_EXPIRED", "USER_CANCELLED", "USER_CANCELLED", "NO_SUBSCRIPTION"), codes)
    }

    @Test
    fun blankUserTokenIsATokenFetchError() = runBlocking {
        // A token of only spaces is refused as soon as the intent is parsed.
        assertEquals("TOKEN_FETCH_ERROR", (parse(result(TokenResult.EXTRA_USER_TOKEN, "  ")) as AuthOutcome.Failure).code)
        TestKeyStore.install()
        val auth = AppleMusicAuthManager(
            AppleTokenStore(context), ConnectionStore.Companion.create(context), HttpClient(),
            { TokenChecks.TokenPayload("dev-1", 1L, 1L) },
            apiBase = "http://127.0.0.1:${server.port}",
        )
        try {
            // An empty token handed straight to connectStorefront fails with the same code.
            auth.connectStorefront { "" }
            fail()
        } catch (e: AppleMusicConnectError) {
            assertEquals("TOKEN_FETCH_ERROR", e.code)
        }
        // The token is rejected before any request is made: the server received none.
        assertEquals(0, server.requestCount)
    }
}
