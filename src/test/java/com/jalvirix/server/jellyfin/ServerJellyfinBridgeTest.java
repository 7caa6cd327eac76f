/*
 * Drives the ServerSync and ServerJellyfin plugins through BridgeHost calls by plugin and method
 * name. Each call returns JSON with success, plus data or an error code. Because the provider
 * registry, the library store and WorkManager outlive a test, setUp registers a fresh Jellyfin
 * provider, tearDown cancels all work, and the class clears the store and sync singletons by
 * reflection. A Library dispatcher serves a fixed two-track server, so connect and disconnect can
 * be checked against the track table and the sync status.
 */
package com.jalvirix.server.jellyfin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.music.BridgeHost;
import app.music.RecordingWebView;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import com.jalvirix.librarydb.db.LibraryStore;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The ServerSync and ServerJellyfin plugins as the web layer calls them, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ServerJellyfinBridgeTest {
    /**
     * Started in setUp on a free loopback port, not when the field is created.
     */
    private final MockWebServer server = new MockWebServer();
    private BridgeHost host;

    @Before
    public void setUp() throws Exception {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        host = new BridgeHost();
        // The registry outlives a test; a fresh provider starts each one signed out.
        com.jalvirix.serversync.ServerSyncRegistry.INSTANCE.register(
            JellyfinServer.Companion.create(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        // WorkManager outlives a test: a committed sync's periodic pull would run in the next one.
        if (androidx.work.WorkManager.isInitialized()) {
            // getResult().get() blocks until the cancellation has taken effect, so no work is left
            // pending for the next test.
            androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork().getResult().get();
        }
        server.shutdown();
    }

    /** The library store and the server sync are process singletons: drop them so later tests open their own. */
    @AfterClass
    public static void dropSingletons() {
        // The fields are named as strings, so renaming either field in LibraryStore or
        // LibraryReconciler breaks this only when it runs.
        ReflectionHelpers.setStaticField(LibraryStore.class, "instance", null);
        ReflectionHelpers.setStaticField(com.jalvirix.serversync.LibraryReconciler.class, "serverSync", null);
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /**
     * JSONObject.put declares a checked exception, so it is turned into a test failure here to
     * keep the helper usable inline.
     */
    private JSONObject login(String password) {
        try {
            return new JSONObject().put("baseUrl", baseUrl()).put("username", "ana").put("password", password);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void statusListsTheRegisteredProviders() throws Exception {
        // The ServerJellyfin plugin answers once before the ServerSync status is read.
        JSONObject profile = host.call("ServerJellyfin", "profile", new JSONObject());
        assertTrue(profile.getBoolean("success"));
        JSONObject reply = host.call("ServerSync", "status", new JSONObject());
        assertTrue(reply.toString(), reply.getBoolean("success"));
        JSONArray providers = reply.getJSONObject("data").getJSONArray("providers");
        // The start-up initializer registered Apple Music's provider before Jellyfin's first use.
        assertEquals("[\"applemusic\",\"jellyfin\"]", providers.toString());
        JSONObject status = reply.getJSONObject("data").getJSONObject("statuses").getJSONObject("jellyfin");
        assertEquals("jellyfin", status.getString("providerId"));
    }

    @Test
    public void refusedPasswordAnswersOkFalseWithTheReason() throws Exception {
        // A refused password is not a failed call: success stays true, and the refusal appears as
        // data.ok false with the error "auth_failed".
        server.enqueue(new MockResponse().setResponseCode(401));
        JSONObject reply = host.call("ServerJellyfin", "connect", login("wrong"));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertFalse(reply.getJSONObject("data").getBoolean("ok"));
        assertEquals("auth_failed", reply.getJSONObject("data").getString("error"));
        RecordedRequest request = server.takeRequest();
        assertEquals("/Users/AuthenticateByName", request.getPath());
        // The client identifies itself with a "MediaBrowser " scheme, and the credentials travel
        // in the JSON body as Username and Pw.
        assertTrue(request.getHeader("Authorization").startsWith("MediaBrowser "));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("ana", body.getString("Username"));
        assertEquals("wrong", body.getString("Pw"));
    }

    @Test
    public void unreachableServerRejectsTheCall() throws Exception {
        // The address is read while the server is running, and the server is then shut down so the
        // connect finds nothing listening.
        String url = baseUrl();
        server.shutdown();
        JSONObject reply = host.call("ServerJellyfin", "connect",
            new JSONObject().put("baseUrl", url).put("username", "ana").put("password", "pw"));
        // Unlike a refused password, this rejects the call itself: success is false and the error
        // code is "UNREACHABLE".
        assertFalse(reply.toString(), reply.getBoolean("success"));
        assertEquals("UNREACHABLE", reply.getJSONObject("error").getString("code"));
    }

    @Test
    public void expiredTokenOfAnImportedProfileIsReportedByTest() throws Exception {
        // The imported profile carries a base URL, a user id and a saved token, and the import
        // succeeds with no server response queued.
        JSONObject imported = host.call("ServerJellyfin", "importLegacy", new JSONObject()
            .put("profile", new JSONObject().put("baseUrl", baseUrl()).put("userId", "u1"))
            .put("secrets", new JSONObject().put("accessToken", "old-token")));
        assertTrue(imported.toString(), imported.getJSONObject("data").getBoolean("ok"));
        server.enqueue(new MockResponse().setResponseCode(401));
        // The saved token is sent and the queued 401 comes back, so test reports ok false with
        // "auth_expired".
        JSONObject reply = host.call("ServerJellyfin", "test", new JSONObject());
        assertFalse(reply.getJSONObject("data").getBoolean("ok"));
        assertEquals("auth_expired", reply.getJSONObject("data").getString("error"));
        assertTrue(server.takeRequest().getHeader("Authorization").contains("Token=\"old-token\""));
    }
    @Test
    public void syncNowOfAnUnknownProviderIsRejected() throws Exception {
        // A provider id that was never registered rejects the call with "NOT_REGISTERED".
        JSONObject reply = host.call("ServerSync", "syncNow", new JSONObject().put("provider", "nobody"));
        assertFalse(reply.getBoolean("success"));
        assertEquals("NOT_REGISTERED", reply.getJSONObject("error").getString("code"));
    }

    /** A small Jellyfin library: two audio items and one playlist holding the second. */
    private static final class Library extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String path = request.getRequestUrl().encodedPath();
            String types = request.getRequestUrl().queryParameter("IncludeItemTypes");
            String body;
            if (path.equals("/Users/AuthenticateByName")) {
                body = "{\"AccessToken\":\"tok\",\"ServerId\":\"s1\",\"User\":{\"Id\":\"u1\"}}";
            } else if (path.equals("/System/Info")) {
                body = "{\"ServerName\":\"Home\",\"Id\":\"s1\",\"Version\":\"10.9\"}";
            } else if (path.equals("/Items") && "Playlist".equals(types)) {
                body = "{\"Items\":[{\"Id\":\"p1\",\"Name\":\"Mix\",\"ChildCount\":1}],\"TotalRecordCount\":1}";
            } else if (path.equals("/Items")) {
                body = "{\"Items\":[{\"Id\":\"a1\",\"Name\":\"One\",\"Album\":\"A\",\"Artists\":[\"X\"],"
                    + "\"RunTimeTicks\":1800000000},{\"Id\":\"a2\",\"Name\":\"Two\",\"Album\":\"A\","
                    + "\"Artists\":[\"X\"],\"RunTimeTicks\":2400000000}],\"TotalRecordCount\":2}";
            } else if (path.equals("/Playlists/p1/Items")) {
                body = "{\"Items\":[{\"Id\":\"a2\"}],\"TotalRecordCount\":1}";
            } else {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
        }
    }

    @Test
    public void connectSignsInAndWritesTheServersTracksIntoTheLibrary() throws Exception {
        // The dispatcher replaces the plain response queue, so every request the connect makes
        // gets a routed answer.
        server.setDispatcher(new Library());
        JSONObject reply = host.call("ServerJellyfin", "connect", login("pw"));
        assertTrue(reply.toString(), reply.getJSONObject("data").getBoolean("ok"));
        // count is 2, matching the two audio items the dispatcher serves.
        assertEquals(2, reply.getJSONObject("data").getInt("count"));
        LibraryStore store = LibraryStore.Companion.getOrOpen(RuntimeEnvironment.getApplication());
        try (Cursor c = store.getDatabase().getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM track WHERE server_id = 'u1'")) {
            c.moveToFirst();
            assertEquals(2, c.getInt(0));
        }
        JSONObject status = host.call("ServerSync", "status", new JSONObject())
            .getJSONObject("data").getJSONObject("statuses").getJSONObject("jellyfin");
        assertEquals("connected", status.getString("state"));
        assertEquals(2, status.getInt("total"));
    }

    @Test
    public void disconnectForgetsTheServerAndCancelsItsQueuedSync() throws Exception {
        server.setDispatcher(new Library());
        // No validated network: the queued run waits for one, so disconnect finds it still queued.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // The capability is removed on a copy, which is then set back on the shadow connectivity
        // manager for the active network.
        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertTrue(host.call("ServerJellyfin", "connect", login("pw")).getJSONObject("data").getBoolean("ok"));
        androidx.work.WorkManager workManager = androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // The committed first pull queued the provider's periodic one.
        assertEquals(androidx.work.WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("periodic:jellyfin").get().get(0).getState());
        // The run started here waits on the network constraint, so it is still queued when
        // disconnect is called.
        JSONObject sync = host.call("ServerSync", "syncNow", new JSONObject().put("provider", "jellyfin"));
        assertTrue(sync.toString(), sync.getJSONObject("data").getBoolean("started"));
        JSONObject reply = host.call("ServerSync", "disconnect", new JSONObject().put("provider", "jellyfin"));
        assertTrue(reply.toString(), reply.getJSONObject("data").getBoolean("ok"));
        JSONObject status = host.call("ServerSync", "status", new JSONObject())
            .getJSONObject("data").getJSONObject("statuses").getJSONObject("jellyfin");
        assertEquals("disconnected", status.getString("state"));
        // The profile's server becomes null and every track with server_id 'u1' is deleted.
        assertTrue(host.call("ServerJellyfin", "profile", new JSONObject()).getJSONObject("data").isNull("server"));
        LibraryStore store = LibraryStore.Companion.getOrOpen(RuntimeEnvironment.getApplication());
        try (Cursor c = store.getDatabase().getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM track WHERE server_id = 'u1'")) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        // disconnect cancelled both the single queued sync run and the periodic pull.
        java.util.List<androidx.work.WorkInfo> queued = workManager.getWorkInfosForUniqueWork("sync:jellyfin").get();
        assertEquals(1, queued.size());
        assertEquals(androidx.work.WorkInfo.State.CANCELLED, queued.get(0).getState());
        assertEquals(androidx.work.WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("periodic:jellyfin").get().get(0).getState());
    }

    @Test
    public void aSavedSignInIsListedAfterARestart() throws Exception {
        // Saves a signed-in profile, as in the import test, so it can be found again after the
        // simulated restart.
        host.call("ServerJellyfin", "importLegacy", new JSONObject()
            .put("profile", new JSONObject().put("baseUrl", baseUrl()).put("userId", "u1"))
            .put("secrets", new JSONObject().put("accessToken", "tok")));
        // A restart: the registry starts empty.
        host.close();
        // Clearing the registry's static providers list by reflection mimics a fresh process; the
        // new BridgeHost then builds its providers from scratch.
        ReflectionHelpers.<java.util.List<?>>getStaticField(com.jalvirix.serversync.ServerSyncRegistry.class, "providers")
            .clear();
        host = new BridgeHost();
        JSONObject status = host.call("ServerSync", "status", new JSONObject()).getJSONObject("data");
        // Both providers are registered again, and Jellyfin reads as connected from the saved
        // sign-in alone.
        assertEquals("[\"applemusic\",\"jellyfin\"]", status.getJSONArray("providers").toString());
        assertEquals("connected", status.getJSONObject("statuses").getJSONObject("jellyfin").getString("state"));
    }
}
