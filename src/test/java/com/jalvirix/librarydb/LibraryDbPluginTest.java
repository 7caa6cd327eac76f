package com.jalvirix.librarydb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import app.music.BridgeHost;
import app.music.RecordingWebView;
import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.scanner.ScanCoordinator;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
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

/** The LibraryDb plugin as the web layer calls it: one call sequence per job group. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LibraryDbPluginTest {
    private static final String PNG =
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private BridgeHost host;

    /** The store and the scanner are process singletons: each test opens its own in its own files folder. */
    @AfterClass
    public static void dropSingletons() {
        ReflectionHelpers.setStaticField(LibraryStore.class, "instance", null);
        ReflectionHelpers.setStaticField(ScanCoordinator.class, "instance", null);
    }

    @Before
    public void setUp() throws Exception {
        dropSingletons();
        host = new BridgeHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private JSONObject reply(String method, JSONObject options) throws Exception {
        JSONObject reply = host.call("LibraryDb", method, options);
        assertNotNull(method + " answered", reply);
        return reply;
    }

    private JSONObject ok(String method, JSONObject options) throws Exception {
        JSONObject reply = reply(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    private static JSONObject track(String id, String title) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("artist", "Ann").put("album", "First")
            .put("duration_ms", 200000).put("audioPath", "/music/" + id + ".mp3");
    }

    private void importAB() throws Exception {
        JSONObject args = new JSONObject().put("tracks", new JSONArray().put(track("b", "Beta")).put(track("a", "Alpha")));
        assertEquals(2, ok("upsertTracks", args).getInt("written"));
    }

    private static String ids(JSONArray items) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            Object item = items.get(i);
            out.append(i > 0 ? "," : "").append(item instanceof JSONObject ? ((JSONObject) item).getString("id") : item);
        }
        return out.toString();
    }

    @Test
    public void statusAndLocalMigrationStamp() throws Exception {
        assertEquals(0, ok("status", new JSONObject()).getInt("songs"));
        assertEquals("READY", ok("openStatus", new JSONObject()).getString("state"));
        assertFalse(ok("migrationStatus", new JSONObject()).getBoolean("done"));
        assertTrue(ok("markMigrationDone", new JSONObject()).getBoolean("opened"));
        assertTrue(ok("migrationStatus", new JSONObject()).getBoolean("done"));
    }

    @Test
    public void importedTracksComeBackPagedAndABadPageIsRefused() throws Exception {
        importAB();
        JSONObject page = ok("songs", new JSONObject().put("offset", 1).put("limit", 1).put("fields", "list"));
        assertEquals("b", ids(page.getJSONArray("items")));
        assertEquals(2, page.getInt("total"));
        JSONObject bad = reply("songs", new JSONObject().put("offset", -1));
        assertFalse(bad.getBoolean("success"));
        assertEquals("INVALID_ARGUMENT", bad.getJSONObject("error").getString("code"));
    }

    @Test
    public void idListAndPositionFollowTheTitleOrder() throws Exception {
        importAB();
        assertEquals("a,b", ids(ok("songIds", new JSONObject().put("sort", "title")).getJSONArray("ids")));
        assertEquals(1, ok("songPosition", new JSONObject().put("id", "b")).getInt("index"));
    }

    @Test
    public void volumesAndLibraryFoldersAreListed() throws Exception {
        JSONObject volume = ok("volumes", new JSONObject()).getJSONArray("items").getJSONObject(0);
        assertEquals("primary", volume.getString("id"));
        assertTrue(volume.getBoolean("mounted"));
        assertEquals(0, ok("libraryFolders", new JSONObject()).getJSONArray("items").length());
    }

    @Test
    public void startedScanSendsItsProgressEvent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        host.post("LibraryDb", "addListener", new JSONObject().put("eventName", "scanProgress"), 100);
        ok("markMigrationDone", new JSONObject());
        assertTrue(ok("startScan", new JSONObject()).getBoolean("started"));
        JSONObject event = null;
        for (long end = System.currentTimeMillis() + 20_000; event == null && System.currentTimeMillis() < end; ) {
            for (JSONObject o : host.post("LibraryDb", "scanStatus", new JSONObject(), 20_000)) {
                if ("addListener".equals(o.optString("methodName"))) event = o.getJSONObject("data");
            }
        }
        assertNotNull("scanProgress event", event);
        assertEquals("mediastore", event.getString("phase"));
    }

    @Test
    public void favouriteIsReadBackAsUserDataAndSmartList() throws Exception {
        importAB();
        assertTrue(ok("setFavorite", new JSONObject().put("id", "b").put("favorite", true)).getBoolean("changed"));
        assertEquals("b", ids(ok("userData", new JSONObject()).getJSONArray("favorites")));
        assertEquals("b", ids(ok("smartList", new JSONObject().put("id", "favorites")).getJSONArray("items")));
    }

    @Test
    public void savedPlaylistIsListedWithItsOrder() throws Exception {
        importAB();
        ok("importPlaylist", new JSONObject().put("id", "p1").put("name", "Mix").put("trackIds", new JSONArray().put("b").put("a")));
        JSONObject listed = ok("playlists", new JSONObject()).getJSONArray("items").getJSONObject(0);
        assertEquals("Mix", listed.getString("name"));
        assertEquals(2, listed.getInt("trackCount"));
        assertEquals("b,a", ids(ok("playlistItems", new JSONObject().put("id", "p1")).getJSONArray("ids")));
    }

    @Test
    public void artworkIsStoredInTheArtworkFolder() throws Exception {
        JSONObject put = ok("putArtwork", new JSONObject().put("base64", "data:image/png;base64," + PNG));
        File file = new File(put.getString("path"));
        assertArrayEquals(Base64.getDecoder().decode(PNG), Files.readAllBytes(file.toPath()));
        assertEquals(file.getParent(), ok("artworkDir", new JSONObject()).getString("path"));
    }

    @Test
    public void lyricsAreSetAndReadBack() throws Exception {
        importAB();
        ok("setLyrics", new JSONObject().put("id", "a").put("lyrics", new JSONObject().put("text", "la la")));
        assertEquals("la la", ok("lyrics", new JSONObject().put("id", "a")).getJSONObject("lyrics").getString("text"));
    }

    /** Stages one server track and commits the sync; returns the track's library id. */
    private String syncOneRemoteTrack() throws Exception {
        ok("remoteSetConfig", new JSONObject().put("provider", "jellyfin").put("serverId", "s1")
            .put("config", new JSONObject().put("baseUrl", "http://127.0.0.1:8096")));
        String token = ok("remoteSyncBegin", new JSONObject().put("serverId", "s1").put("provider", "jellyfin")).getString("token");
        JSONObject remote = track("r1", "Remote").put("remoteId", "item-1");
        ok("remoteSyncStage", new JSONObject().put("serverId", "s1").put("token", token).put("tracks", new JSONArray().put(remote)));
        assertEquals(1, ok("remoteSyncCommit", new JSONObject().put("serverId", "s1").put("token", token)).getInt("written"));
        return ok("remoteTracks", new JSONObject().put("serverId", "s1")).getJSONArray("items").getJSONObject(0).getString("id");
    }

    @Test
    public void remoteSyncWritesTheStagedTrack() throws Exception {
        assertEquals("r1", syncOneRemoteTrack());
        JSONObject state = ok("remoteSyncState", new JSONObject().put("serverId", "s1"));
        assertEquals("jellyfin", state.getString("provider"));
        assertEquals(1, state.getInt("trackCount"));
    }

    @Test
    public void favouriteOfAServerTrackIsPendingUntilSent() throws Exception {
        String id = syncOneRemoteTrack();
        ok("setFavorite", new JSONObject().put("id", id).put("favorite", true));
        JSONObject op = ok("pendingDue", new JSONObject()).getJSONArray("items").getJSONObject(0);
        assertEquals("favorite", op.getString("kind"));
        assertEquals("item-1", op.getString("remoteId"));
        assertEquals("jellyfin", op.getString("provider"));
        ok("pendingSent", new JSONObject().put("id", op.getLong("id")));
        assertEquals(0, ok("pendingDue", new JSONObject()).getJSONArray("items").length());
    }

    @Test
    public void audiobookIsReadBackWithItsChaptersAndBookmarks() throws Exception {
        ok("audiobookSave", new JSONObject().put("book", new JSONObject().put("id", "bk").put("title", "Tale"))
            .put("chapters", new JSONArray().put(new JSONObject().put("id", "c1").put("title", "One"))));
        ok("audiobookSaveBookmark", new JSONObject().put("bookmark",
            new JSONObject().put("id", "m1").put("bookId", "bk").put("chapterId", "c1").put("positionMs", 1000)));
        assertEquals("Tale", ok("audiobookGet", new JSONObject().put("id", "bk")).getJSONObject("book").getString("title"));
        assertEquals("c1", ids(ok("audiobookChapters", new JSONObject().put("bookId", "bk")).getJSONArray("items")));
        assertEquals("m1", ids(ok("audiobookBookmarks", new JSONObject().put("bookId", "bk")).getJSONArray("items")));
    }
}
