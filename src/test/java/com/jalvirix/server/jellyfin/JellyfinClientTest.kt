package com.jalvirix.server.jellyfin

import com.jalvirix.serversync.HttpClient
import com.jalvirix.serversync.SyncError
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import mediaserver.ServerSession
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Jellyfin REST client against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class JellyfinClientTest {
    /**
     * Port 0 lets the OS choose a free port; base reads that port each time it is used.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * The device id supplier always returns "dev-1", which the sign-in test looks for in the
     * Authorization header.
     */
    private val client = JellyfinClient(HttpClient()) { "dev-1" }
    private val base get() = "http://127.0.0.1:${server.port}"

    @After
    fun tearDown() = server.shutdown()

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @Test
    fun signsInByNameAndReadsTokenUserAndServer() = runBlocking {
        server.enqueue(json("""{"AccessToken":"tok","ServerId":"s1","User":{"Id":"u1"}}"""))
        // The base URL has a trailing slash, yet the recorded path must be
        // "/Users/AuthenticateByName" with no doubled slash.
        val result = client.authenticate("$base/", "ana", "pw") as AuthResult.Success
        assertEquals(listOf("tok", "u1", "s1"), listOf(result.token, result.userId, result.serverId))
        val request = server.takeRequest()
        assertEquals("POST /Users/AuthenticateByName", "${request.method} ${request.path}")
        assertTrue(request.getHeader("Authorization")!!.contains("DeviceId=\"dev-1\""))
        assertEquals("pw", JSONObject(request.body.readUtf8()).getString("Pw"))
    }

    @Test
    fun refusedAndTokenlessSignInsAreFailures() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(json("""{"User":{"Id":"u1"}}"""))
        val refused = client.authenticate(base, "ana", "bad") as AuthResult.Failure
        // A 401 fails with code 401 and reason "auth_failed"; a 200 reply with no AccessToken
        // fails with "no_token".
        assertEquals(401 to "auth_failed", refused.code to refused.reason)
        assertEquals("no_token", (client.authenticate(base, "ana", "pw") as AuthResult.Failure).reason)
    }

    @Test
    fun expiredTokenAndNonJsonAnswersAreSyncErrors() = runBlocking {
        val session = ServerSession(base, "tok", "u1")
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("<html>"))
        // The first page fetch gets the queued 401 and must throw AUTH_EXPIRED with status 401.
        // The second gets "<html>" with the default status 200 and must throw SERVER with
        // httpStatus 0.
        for (expected in listOf(SyncError.ErrorKind.AUTH_EXPIRED to 401, SyncError.ErrorKind.SERVER to 0)) {
            try {
                client.fetchAudioPage(session, 0, 500)
                fail()
            } catch (e: SyncError) {
                assertEquals(expected, e.kind to e.httpStatus)
            }
        }
        // takeRequest returns the first recorded request, so this checks that the token went out
        // in the header.
        assertTrue(server.takeRequest().getHeader("Authorization")!!.contains("Token=\"tok\""))
    }

    @Test
    fun serverThatIsNotThereIsUnreachable() = runBlocking {
        // With nothing listening, authenticate throws UNREACHABLE rather than returning a Failure.
        server.shutdown()
        try {
            client.authenticate(base, "ana", "pw")
            fail()
        } catch (e: SyncError) {
            assertEquals(SyncError.ErrorKind.UNREACHABLE, e.kind)
        }
    }

    @Test
    fun ratingIsSentDoubledAndCappedAtTen() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(204))
        // The rating of 6.0 is doubled to 12 and capped at 10. The item id "a 1" is
        // percent-encoded in the path as a%201.
        client.setRating(ServerSession(base, "tok", "u1"), "a 1", 6.0)
        val request = server.takeRequest()
        assertEquals("/UserItems/a%201/UserData?userId=u1", request.path)
        assertEquals("""{"Rating":10}""", request.body.readUtf8())
    }
}
