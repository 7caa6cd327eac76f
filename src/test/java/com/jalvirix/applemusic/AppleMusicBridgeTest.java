/*
 * Robolectric tests that drive the AppleMusic plugin through a BridgeHost. Calls are sent by
 * plugin and method name and their JSON replies are read back. One MockWebServer on the loopback
 * address answers both the developer-token requests and the Apple Music API. setUp clears the
 * process singletons, points both endpoint settings at that server and only then builds the host.
 * tearDown closes the host, stops the server and clears the singletons again. Tests prepare state
 * with storeAccount and musicAppPresent, script the server with queued responses or the Library
 * dispatcher, then check the replies, the token vault, the connection store and library rows.
 */
package com.jalvirix.applemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Build;
import android.util.Base64;
import app.auth.ConnectionStore;
import app.music.BridgeHost;
import app.music.RecordingWebView;
import com.apple.android.sdk.authentication.TokenResult;
import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.serversync.LibraryReconciler;
import com.jalvirix.serversync.ServerSyncRegistry;
import java.net.InetAddress;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The AppleMusic plugin as the web layer calls it; the Apple Music API and the token service run on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppleMusicBridgeTest {
    /**
     * A fresh server for each test instance; start in setUp binds it, and url() reads its port
     * back.
     */
    private final MockWebServer server = new MockWebServer();
    private Application app;
    private BridgeHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so url() is only valid after this line.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        app = RuntimeEnvironment.getApplication();
        // Cleared before the settings are written and the host is built. The plugin then creates
        // its client, store and sync wiring for this test instead of reusing those of an earlier
        // test.
        dropSingletons();
        // commit writes synchronously, so both endpoints already point at this one server before
        // the host or plugin reads them.
        app.getSharedPreferences(AppleMusicClientHolder.SETTINGS, Context.MODE_PRIVATE).edit()
            .putString(AppleMusicClientHolder.KEY_API_URL, url())
            .putString(AppleMusicClientHolder.KEY_DEVTOKEN_URL, url())
            .commit();
        host = new BridgeHost();
        // Checked after the host exists, so every test starts with the plugin's sync service
        // registered under "applemusic".
        assertTrue(ServerSyncRegistry.INSTANCE.get("applemusic") instanceof AppleMusicSyncService);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        server.shutdown();
        // Cleared again so that a later test does not inherit this test's store, client or sync
        // wiring.
        dropSingletons();
        // The registry outlives the test: leave it as other tests expect it.
        ReflectionHelpers.<java.util.List<?>>getStaticField(ServerSyncRegistry.class, "providers")
            .removeIf(p -> p instanceof AppleMusicSyncService);
    }

    /** The library store, the server sync and the Apple Music wiring are process singletons: each test starts its own. */
    private static void dropSingletons() {
        // The fields are found by name through reflection, so renaming any of them breaks every
        // test here.
        ReflectionHelpers.setStaticField(LibraryStore.class, "instance", null);
        ReflectionHelpers.setStaticField(LibraryReconciler.class, "serverSync", null);
        ReflectionHelpers.setStaticField(LibraryReconciler.class, "appContext", null);
        ReflectionHelpers.setStaticField(AppleMusicClientHolder.class, "client", null);
        ReflectionHelpers.setStaticField(AppleMusicClientHolder.class, "store", null);
    }

    private String url() {
        // Used for both endpoint settings. The token fetch's path is appended to it, as the check
        // on "/applemusic/devtoken" shows.
        return "http://127.0.0.1:" + server.getPort();
    }

    /** A developer token whose exp claim lies 30 days ahead. */
    private static String jwt() {
        // exp is in seconds: current milliseconds divided by 1000, plus 30 × 86,400 = 2,592,000
        // seconds.
        long exp = System.currentTimeMillis() / 1000 + 30 * 86_400L;
        // The claim sits in the middle segment, encoded URL-safe with no padding or line breaks,
        // as JWT segments are.
        return "h." + Base64.encodeToString(("{\"exp\":" + exp + "}").getBytes(),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s";
    }

    /** A signed-in account: both tokens in the vault, the storefront "us" in the connection store. */
    private void storeAccount() {
        long now = System.currentTimeMillis();
        AppleTokenStore vault = new AppleTokenStore(app);
        // "user-1" is the token the Library dispatcher demands in the Music-User-Token header; any
        // other value gets 401.
        vault.put("userToken", "user-1");
        vault.put("developerToken", jwt());
        // The storefront "us" is what makes the sync test's server id "applemusic:us".
        ConnectionStore.Companion.create(app)
            .save(new ConnectionStore.StoreState("us", now, 0L, now, 0L, 0L, true, 0L, "", 0, now));
    }

    private static int count(String sql) {
        // getOrOpen goes through the LibraryStore singleton that dropSingletons clears, so counts
        // read the store of the current test.
        LibraryStore store = LibraryStore.Companion.getOrOpen(RuntimeEnvironment.getApplication());
        try (Cursor c = store.getDatabase().getOpenHelper().getReadableDatabase().query(sql)) {
            // The result of moveToFirst is not checked; callers pass COUNT queries, which return
            // one row.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void isAvailableAndStatusAnswerWithoutTheMusicApp() throws Exception {
        JSONObject available = host.call("AppleMusic", "isAvailable", new JSONObject());
        assertTrue(available.toString(), available.getBoolean("success"));
        // The SDK is on the test classpath but no music app is installed, so the plugin answers
        // success while reporting itself unavailable.
        assertTrue(available.getJSONObject("data").getBoolean("sdkPresent"));
        assertFalse(available.getJSONObject("data").getBoolean("appleMusicInstalled"));
        assertFalse(available.getJSONObject("data").getBoolean("available"));
        JSONObject status = host.call("AppleMusic", "status", new JSONObject()).getJSONObject("data");
        // Nothing is stored yet, so both token flags are false. playlistSongsInLibrary reads true
        // before any setPlaylistSongsInLibrary call.
        assertFalse(status.getBoolean("hasDeveloperToken"));
        assertFalse(status.getBoolean("hasUserToken"));
        assertFalse(status.getBoolean("playerActive"));
        assertTrue(status.getBoolean("playlistSongsInLibrary"));
    }

    /** A device connect accepts: a supported ABI and the music app installed. */
    private void musicAppPresent() {
        // Build.SUPPORTED_ABIS is a static final field, so it is replaced by reflection.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        PackageInfo music = new PackageInfo();
        music.packageName = "com.apple.android.music";
        music.versionName = "4.0";
        // Installed through the shadow package manager, so the plugin sees the music app as
        // present.
        shadowOf(app.getPackageManager()).installPackage(music);
    }

    @Test
    public void connectRefusedByTheTokenServiceStopsBeforeSignIn() throws Exception {
        musicAppPresent();
        // The developer-token fetch gets this 403. The code in its error body ends up in the reply
        // and, as the renewal failure, in the connection store.
        server.enqueue(new MockResponse().setResponseCode(403).setBody("{\"error\":\"integrity_failed\"}"));
        JSONObject reply = host.call("AppleMusic", "connect", new JSONObject());
        assertFalse(reply.getBoolean("success"));
        assertEquals("integrity_failed", reply.getJSONObject("error").getString("code"));
        // started() is null because the flow ended at the token fetch, before any sign-in
        // activity.
        assertNull(host.started());
        assertEquals("integrity_failed", ConnectionStore.Companion.create(app).load().getRenewFailedCode());
    }

    @Test
    public void connectWithoutASubscriptionFailsWithNoSubscription() throws Exception {
        musicAppPresent();
        // A successful developer-token reply: a token with an exp 30 days ahead and an iat in
        // milliseconds.
        server.enqueue(new MockResponse().setBody(
            "{\"token\":\"" + jwt() + "\",\"iat\":" + System.currentTimeMillis() + "}"));

        // The sign-in activity is started; the call stays open until its result comes back.
        host.post("AppleMusic", "connect", new JSONObject(), 20_000);
        // The sign-in intent is already recorded while the call waits, and it is addressed to the
        // music app's package.
        assertEquals("com.apple.android.music", host.started().getPackage());
        JSONObject reply = null;
        // answer delivers the activity result and returns the messages sent back, waiting up to 20
        // seconds. Only the one whose callbackId is "1" is taken as connect's reply.
        for (JSONObject o : host.answer(Activity.RESULT_OK, new Intent().putExtra(TokenResult.EXTRA_ERROR, "NO_SUBSCRIPTION"), 20_000)) {
            if ("1".equals(o.optString("callbackId"))) reply = o;
        }
        assertNotNull(reply);
        assertFalse(reply.getBoolean("success"));
        // The SDK's error extra becomes the reply's error code unchanged.
        assertEquals("NO_SUBSCRIPTION", reply.getJSONObject("error").getString("code"));
        // The first request the server received was the developer-token fetch.
        assertEquals("/applemusic/devtoken", server.takeRequest().getPath());
        // A failed sign-in leaves no user token in the vault and no storefront in the connection
        // store.
        assertNull(new AppleTokenStore(app).get("userToken"));
        assertEquals("", ConnectionStore.Companion.create(app).load().getStorefront());
    }

    /** A library of two songs and one playlist holding the second and a song found only there. */
    private static final class Library extends Dispatcher {
        /**
         * Every song gets the same artist, album, duration, dateAdded and album relationship
         * "l.a". The sync test's added_at and remote_album_id counts rely on that.
         */
        private static String song(String id, String name, String catalogId) {
            return "{\"id\":\"" + id + "\",\"type\":\"library-songs\",\"attributes\":{\"name\":\"" + name
                + "\",\"artistName\":\"X\",\"albumName\":\"A\",\"durationInMillis\":180000,"
                + "\"dateAdded\":\"2024-01-02T03:04:05Z\",\"playParams\":{\"id\":\"" + id + "\",\"kind\":\"song\","
                + "\"catalogId\":\"" + catalogId + "\"}},\"relationships\":{\"albums\":{\"data\":[{\"id\":\"l.a\"}]}}}";
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // A limit of 1 marks a count request, answered with an empty data list and only
            // meta.total.
            String path = request.getRequestUrl().encodedPath();
            boolean counting = "1".equals(request.getRequestUrl().queryParameter("limit"));
            String body;
            // Checked first, so any request without the signed-in user's token gets 401 whatever
            // its path.
            if (!"user-1".equals(request.getHeader("Music-User-Token"))) {
                return new MockResponse().setResponseCode(401);
            } else if (path.equals("/v1/me/library/songs")) {
                body = counting ? "{\"data\":[],\"meta\":{\"total\":2}}"
                    : "{\"data\":[" + song("i.1", "One", "101") + "," + song("i.2", "Two", "102") + "],\"meta\":{\"total\":2}}";
            } else if (path.equals("/v1/me/library/playlists")) {
                body = counting ? "{\"data\":[],\"meta\":{\"total\":1}}"
                    : "{\"data\":[{\"id\":\"p.1\",\"type\":\"library-playlists\",\"attributes\":{\"name\":\"Mix\"}}]}";
            } else if (path.equals("/v1/me/library/playlists/p.1/tracks")) {
                // i.2 is also in the library and i.3 is only here, which makes i.3 the
                // playlist-only song; this path ignores the limit.
                body = "{\"data\":[" + song("i.2", "Two", "102") + "," + song("i.3", "Three", "103") + "]}";
            } else {
                // Any path not listed gets 404.
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
        }
    }

    @Test
    public void syncNowWritesTheLibraryAndTheSettingHidesPlaylistOnlySongs() throws Exception {
        storeAccount();
        server.setDispatcher(new Library());

        // host.call waits for the reply, so the rows checked below are already written.
        JSONObject reply = host.call("AppleMusic", "syncNow", new JSONObject());
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertFalse(reply.getJSONObject("data").getBoolean("unchanged"));
        // Three tracks: i.1 and i.2 from the library plus i.3 from the playlist, although the
        // library total is 2.
        assertEquals(3, count("SELECT COUNT(*) FROM track WHERE server_id = 'applemusic:us'"));
        // Only i.3 is marked playlist-only. With the setting still on, its media_kind stays null,
        // unlike the 'hidden' it gets below.
        assertEquals(1, count("SELECT COUNT(*) FROM track WHERE server_id = 'applemusic:us' "
            + "AND remote_id = 'i.3' AND provider_extra LIKE '%\"playlistOnly\":true%' AND media_kind IS NULL"));
        // All three carry the dateAdded from song() as epoch milliseconds, and the album id from
        // the relationships block.
        assertEquals(3, count("SELECT COUNT(*) FROM track WHERE added_at = 1704164645000 AND remote_album_id = 'l.a'"));
        // The playlist id nests the provider and the server id "applemusic:us" before p.1. Both of
        // its songs are kept, including the one found only there.
        assertEquals(2, count("SELECT COUNT(*) FROM playlist_item WHERE playlist_id = 'remote:applemusic:applemusic:us:p.1'"));

        // Turning the setting off changes exactly one track, and the next count shows it is i.3.
        JSONObject hidden = host.call("AppleMusic", "setPlaylistSongsInLibrary", new JSONObject().put("enabled", false));
        assertEquals(1, hidden.getJSONObject("data").getInt("changed"));
        assertEquals(1, count("SELECT COUNT(*) FROM track WHERE remote_id = 'i.3' AND media_kind = 'hidden'"));
    }

    @Test
    public void disconnectForgetsTheTokensAndTheStorefront() throws Exception {
        storeAccount();
        JSONObject reply = host.call("AppleMusic", "disconnect", new JSONObject());
        // disconnect answers ok and clears both the vault's user token and the stored storefront;
        // status then reads the cleared vault.
        assertTrue(reply.toString(), reply.getJSONObject("data").getBoolean("ok"));
        assertNull(new AppleTokenStore(app).get("userToken"));
        assertEquals("", ConnectionStore.Companion.create(app).load().getStorefront());
        assertFalse(host.call("AppleMusic", "status", new JSONObject()).getJSONObject("data").getBoolean("hasUserToken"));
    }
}
