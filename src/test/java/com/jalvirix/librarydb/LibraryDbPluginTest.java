/*
 * Exercises the LibraryDb plugin the way the web layer does, sending named methods with JSON
 * options through a BridgeHost and checking the JSON that comes back. The store and scanner
 * singletons are cleared before each test, so every test starts on an empty library in its own
 * files folder. Helpers build tracks, import them, and unwrap the success/data envelope, so each
 * test reads as a plain call sequence. Some tests first wait for the store's opening maintenance
 * to finish, so that only the calls under test can change derived rows. The network tests point
 * the plugin at a loopback MockWebServer through shared preferences and then check both the
 * request it sent and the parsed reply.
 */
package com.jalvirix.librarydb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import app.documents.FolderTreeProvider;
import app.music.BridgeHost;
import app.music.MainActivity;
import app.music.RecordingWebView;
import app.scan.SafHelper;
import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.scanner.ScanCoordinator;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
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
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The LibraryDb plugin as the web layer calls it: one call sequence per job group. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LibraryDbPluginTest {
    /**
     * Base64 body handed to putArtwork inside a data URL; the test compares the stored file with
     * these bytes after decoding them.
     */
    private static final String PNG =
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * A new host is built for every test and closed after it, so listeners, started intents and
     * delivered intents never carry over between tests.
     */
    private BridgeHost host;

    /** The store and the scanner are process singletons: each test opens its own in its own files folder. */
    @AfterClass
    public static void dropSingletons() {
        // Runs from setUp before each test and once more after the class, so no store opened here
        // stays reachable through the static fields afterwards.
        ReflectionHelpers.setStaticField(LibraryStore.class, "instance", null);
        ReflectionHelpers.setStaticField(ScanCoordinator.class, "instance", null);
    }

    @Before
    public void setUp() throws Exception {
        // The singletons are cleared before the host is built, so the host's first call cannot
        // find a store left by an earlier test.
        dropSingletons();
        host = new BridgeHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns the whole envelope without checking success, for tests that expect a refusal; it
     * asserts only that some reply came back.
     */
    private JSONObject reply(String method, JSONObject options) throws Exception {
        JSONObject reply = host.call("LibraryDb", method, options);
        assertNotNull(method + " answered", reply);
        return reply;
    }

    /**
     * Fails with the full reply text when success is false, then hands back just the data object
     * that the caller reads.
     */
    private JSONObject ok(String method, JSONObject options) throws Exception {
        JSONObject reply = reply(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    /**
     * Every track built here shares artist Ann, album First and a 200000 ms duration, so they fall
     * on one album; the audio path comes from the id, e.g. "a" gives /music/a.mp3.
     */
    private static JSONObject track(String id, String title) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("artist", "Ann").put("album", "First")
            .put("duration_ms", 200000).put("audioPath", "/music/" + id + ".mp3");
    }

    private void importAB() throws Exception {
        // Beta is inserted before Alpha, so when a test sees "a,b" the order comes from sorting
        // and not from insertion.
        JSONObject args = new JSONObject().put("tracks", new JSONArray().put(track("b", "Beta")).put(track("a", "Alpha")));
        assertEquals(2, ok("upsertTracks", args).getInt("written"));
    }

    /** Opens the store and waits out the maintenance its opening runs on a thread, which would catch up on what a job leaves undone. */
    private void openSettled() throws Exception {
        // The first status call opens the store and starts its maintenance thread.
        ok("status", new JSONObject());
        // Each thread with the maintenance name is joined for at most 20 s; if none is running,
        // the loop does nothing and the test goes on at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("librarydb-open-maint")) thread.join(20_000);
        }
    }

    /**
     * Joins ids with commas; an item is either an object with an id field or a bare value, as in
     * id arrays, e.g. ["a","b"] gives "a,b".
     */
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
        // A fresh store holds no songs, and the migration stamp stays unset until
        // markMigrationDone writes it.
        assertEquals(0, ok("status", new JSONObject()).getInt("songs"));
        assertEquals("READY", ok("openStatus", new JSONObject()).getString("state"));
        assertFalse(ok("migrationStatus", new JSONObject()).getBoolean("done"));
        assertTrue(ok("markMigrationDone", new JSONObject()).getBoolean("opened"));
        assertTrue(ok("migrationStatus", new JSONObject()).getBoolean("done"));
    }

    @Test
    public void importedTracksComeBackPagedAndABadPageIsRefused() throws Exception {
        importAB();
        // With two tracks, offset 1 and limit 1 return only the second one, "b", while total still
        // counts both rows.
        JSONObject page = ok("songs", new JSONObject().put("offset", 1).put("limit", 1).put("fields", "list"));
        assertEquals("b", ids(page.getJSONArray("items")));
        assertEquals(2, page.getInt("total"));
        // A negative offset is answered with success false and the INVALID_ARGUMENT code, not with
        // an empty page.
        JSONObject bad = reply("songs", new JSONObject().put("offset", -1));
        assertFalse(bad.getBoolean("success"));
        assertEquals("INVALID_ARGUMENT", bad.getJSONObject("error").getString("code"));
    }

    /** Alpha and Beta by Ann on First, Gamma by Bob on Second. */
    private void importTwoArtists() throws Exception {
        // Gamma overrides the shared artist and album, giving two artists with one album each.
        JSONObject gamma = track("c", "Gamma").put("artist", "Bob").put("album", "Second");
        ok("upsertTracks", new JSONObject().put("tracks", new JSONArray().put(track("b", "Beta")).put(track("a", "Alpha")).put(gamma)));
    }

    @Test
    public void trackArtistsAreNamedAndCountedAsOffline() throws Exception {
        importTwoArtists();
        // Ann comes first, and her summary is letter A, two tracks and one album; the offline
        // listing must match this list exactly as JSON text.
        JSONArray artists = ok("artists", new JSONObject().put("group", "artist")).getJSONArray("items");
        JSONObject ann = artists.getJSONObject(0);
        assertEquals("Ann A 2 1", ann.getString("name") + " " + ann.getString("letter") + " "
            + ann.getInt("trackCount") + " " + ann.getInt("albumCount"));
        assertEquals(ok("artists", new JSONObject().put("group", "artist").put("offline", true)).getJSONArray("items").toString(),
            artists.toString());
    }

    @Test
    public void artistLettersAreFirstLettersAsForAlbums() throws Exception {
        importTwoArtists();
        // Index 1 of the artist letters is B and starts at position 1, because Ann holds position
        // 0 and Bob position 1.
        JSONArray letters = ok("letters", new JSONObject().put("list", "artists")).getJSONArray("letters");
        assertEquals("B", letters.getJSONObject(1).getString("letter"));
        assertEquals(1, letters.getJSONObject(1).getInt("start"));
        assertEquals("B", ok("artists", new JSONObject()).getJSONArray("items").getJSONObject(1).getString("letter"));
        assertEquals(letters.toString(),
            ok("letters", new JSONObject().put("list", "artists").put("offline", true)).getJSONArray("letters").toString());
    }

    @Test
    public void albumTracksSelectTheAlbumByCanonAndWithinItsArtist() throws Exception {
        importTwoArtists();
        // The canon is the lowercase album and artist joined by U+001F, as written here; adding a
        // matching artistKey still selects a and b.
        JSONObject first = new JSONObject().put("albumCanon", "first\u001fann");
        assertEquals("a,b", ids(ok("albumTracks", first).getJSONArray("items")));
        assertEquals("a,b", ids(ok("albumTracks", first.put("artistKey", "ann")).getJSONArray("items")));
        // albumKey takes the same form as the canon and, together with artistKey, selects only
        // Bob's track.
        JSONObject second = new JSONObject().put("albumKey", "second\u001fbob").put("artistKey", "bob");
        assertEquals("c", ids(ok("albumTracks", second).getJSONArray("items")));
    }

    @Test
    public void albumsSplitOnAReplanKeepKeysApart() throws Exception {
        // Both tracks are on album First; only Alpha names Queen as album artist, while the guest
        // track has a different artist and no album artist.
        JSONObject queen = track("a", "Alpha").put("artist", "Queen").put("albumArtist", "Queen");
        JSONObject guest = track("b", "Beta").put("artist", "Queen feat. X");
        ok("upsertTracks", new JSONObject().put("tracks", new JSONArray().put(queen).put(guest)));
        assertEquals(1, ok("albums", new JSONObject()).getJSONArray("items").length());
        // A second album artist under the title splits the guest track from Queen's album.
        ok("upsertTracks", new JSONObject().put("tracks", new JSONArray().put(track("c", "Gamma").put("albumArtist", "Zed"))));
        // The keys go into a set, so three distinct entries show that no two album rows share an
        // albumKey after the split.
        Set<String> keys = new HashSet<>();
        JSONArray albums = ok("albums", new JSONObject()).getJSONArray("items");
        for (int i = 0; i < albums.length(); i++) keys.add(albums.getJSONObject(i).getString("albumKey"));
        assertEquals(albums.toString(), 3, keys.size());
    }

    @Test
    public void idListAndPositionFollowTheTitleOrder() throws Exception {
        importAB();
        // Sorting by title gives Alpha, Beta, so "b" sits at zero-based index 1 in songPosition.
        assertEquals("a,b", ids(ok("songIds", new JSONObject().put("sort", "title")).getJSONArray("ids")));
        assertEquals(1, ok("songPosition", new JSONObject().put("id", "b")).getInt("index"));
    }

    @Test
    public void volumesAndLibraryFoldersAreListed() throws Exception {
        // Under Robolectric the first volume is the mounted primary volume, and no library folder
        // exists until one is picked.
        JSONObject volume = ok("volumes", new JSONObject()).getJSONArray("items").getJSONObject(0);
        assertEquals("primary", volume.getString("id"));
        assertTrue(volume.getBoolean("mounted"));
        assertEquals(0, ok("libraryFolders", new JSONObject()).getJSONArray("items").length());
    }

    @Test
    public void startedScanSendsItsProgressEvent() throws Exception {
        // A device grants only what the manifest asks for.
        String permission = SafHelper.INSTANCE.readPermissionName();
        String[] asked = RuntimeEnvironment.getApplication().getPackageManager()
            .getPackageInfo("app.music", PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(permission));
        // The permission is granted on the shadow application, so the scan is allowed to start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // Registers the scanProgress listener; the last argument is how long the host waits for
        // messages during the post.
        host.post("LibraryDb", "addListener", new JSONObject().put("eventName", "scanProgress"), 100);
        ok("markMigrationDone", new JSONObject());
        assertTrue(ok("startScan", new JSONObject()).getBoolean("started"));
        JSONObject event = null;
        // Polls scanStatus for up to 20 s in total; a message whose methodName is addListener
        // carries the listener's event, and the loop stops at the first one or at the deadline.
        for (long end = System.currentTimeMillis() + 20_000; event == null && System.currentTimeMillis() < end; ) {
            for (JSONObject o : host.post("LibraryDb", "scanStatus", new JSONObject(), 20_000)) {
                if ("addListener".equals(o.optString("methodName"))) event = o.getJSONObject("data");
            }
        }
        assertNotNull("scanProgress event", event);
        // The first progress event that arrives must report the mediastore phase.
        assertEquals("mediastore", event.getString("phase"));
    }

    @Test
    public void audioSharedWithTheAppIsResolved() throws Exception {
        // A share from another app's content authority, sent with the ACTION_SEND action and an
        // audio MIME type.
        Intent share = new Intent(Intent.ACTION_SEND).setType("audio/mpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://app.other.files/song.mp3"));
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Checks that the manifest routes this share to MainActivity before the intent is
        // delivered to the host.
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(share, 0).activityInfo.name);
        host.newIntent(share);
        // The shared item keeps the original URI, and its name is the last path segment, song.mp3.
        JSONObject item = ok("resolveSharedAudio", new JSONObject()).getJSONArray("items").getJSONObject(0);
        assertEquals("content://app.other.files/song.mp3", item.getString("uri"));
        assertEquals("song.mp3", item.getString("name"));
    }

    @Test
    public void pickedFolderBecomesALibraryWhosePlaylistFilesAreImported() throws Exception {
        File music = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Music");
        music.mkdirs();
        // The playlist file lists b.mp3 and then a.mp3, the file names of the imported tracks'
        // audio paths.
        Files.write(new File(music, "mix.m3u").toPath(), "b.mp3\na.mp3\n".getBytes());
        // The document provider is rooted at the cache directory and registered under the
        // test.tree authority, so the tree URI built below resolves to the Music folder.
        ContentProviderController.of(new FolderTreeProvider(music.getParentFile())).create("test.tree");
        importAB();
        // The call opens the folder picker, so the host returns no reply yet; the test checks the
        // launched intent and then answers it with RESULT_OK.
        host.post("LibraryDb", "addLibraryFolder", new JSONObject(), 20_000);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, host.started().getAction());
        // The first message after the answer carries the new library, and its id is what the M3U
        // import needs.
        JSONObject picked = host.answer(Activity.RESULT_OK, new Intent().setData(FolderTreeProvider.treeUri("test.tree", music)), 20_000).get(0);
        String libraryId = picked.getJSONObject("data").getJSONObject("library").getString("id");
        // One import is expected, matching the single .m3u file in the picked folder.
        JSONObject imported = ok("importM3uForLibrary", new JSONObject().put("libraryId", libraryId));
        assertEquals(1, imported.getInt("imported"));
    }

    @Test
    public void favouriteIsReadBackAsUserDataAndSmartList() throws Exception {
        importAB();
        // changed is true because track b was not a favourite before this call.
        assertTrue(ok("setFavorite", new JSONObject().put("id", "b").put("favorite", true)).getBoolean("changed"));
        assertEquals("b", ids(ok("userData", new JSONObject()).getJSONArray("favorites")));
        // The favourites smart list reads the same flag that userData reports.
        assertEquals("b", ids(ok("smartList", new JSONObject().put("id", "favorites")).getJSONArray("items")));
    }

    @Test
    public void patchedDurationReachesItsAlbumAfterTheFlush() throws Exception {
        // The store is settled first, so only flushRecompute below can bring the album total up to
        // date.
        openSettled();
        importAB();
        JSONObject patch = new JSONObject().put("id", "a").put("durationMs", 50000);
        assertEquals(1, ok("patchTracks", new JSONObject().put("tracks", new JSONArray().put(patch))).getInt("patched"));
        ok("flushRecompute", new JSONObject());
        // Album First sums its tracks, 50000 for the patched a plus 200000 for b, giving 250000.
        assertEquals(250000, ok("albums", new JSONObject()).getJSONArray("items").getJSONObject(0).getLong("duration_ms"));
    }

    @Test
    public void importedLibraryTracksAreBrowsedByFolderAtOnce() throws Exception {
        openSettled();
        // An external library backed by a document tree; the tracks below refer to it by its id,
        // lib.
        ok("upsertExternalLibrary", new JSONObject().put("row", new JSONObject().put("id", "lib").put("name", "Music")
            .put("treeUri", "content://com.android.externalstorage.documents/tree/primary%3AMusic")));
        JSONArray tracks = new JSONArray();
        // Each id is the last character of the path, e.g. Rock/r gives r, and the document id
        // places the file under Music/Rock.
        for (String path : new String[] {"Rock/r", "Jazz/j", "t"}) {
            String id = path.substring(path.length() - 1);
            tracks.put(track(id, id).put("storageMode", "external").put("externalLibraryId", "lib").put("documentId", "primary:Music/" + path + ".mp3"));
        }
        ok("upsertTracks", new JSONObject().put("tracks", tracks));
        // An empty path asks for the library's top level: subfolders Jazz and Rock in that order,
        // plus the track t that sits directly in Music.
        JSONObject top = ok("folderChildren", new JSONObject().put("libraryId", "lib").put("path", ""));
        assertEquals("Jazz", top.getJSONArray("folders").getJSONObject(0).getString("path"));
        assertEquals("Rock", top.getJSONArray("folders").getJSONObject(1).getString("path"));
        assertEquals("t", ids(top.getJSONArray("tracks")));
    }

    @Test
    public void savedPlaylistIsListedWithItsOrder() throws Exception {
        importAB();
        // Track ids are given as b then a, against title order, so the check below shows that the
        // saved order is kept.
        ok("importPlaylist", new JSONObject().put("id", "p1").put("name", "Mix").put("trackIds", new JSONArray().put("b").put("a")));
        JSONObject listed = ok("playlists", new JSONObject()).getJSONArray("items").getJSONObject(0);
        assertEquals("Mix", listed.getString("name"));
        assertEquals(2, listed.getInt("trackCount"));
        assertEquals("b,a", ids(ok("playlistItems", new JSONObject().put("id", "p1")).getJSONArray("ids")));
    }

    @Test
    public void artworkIsStoredInTheArtworkFolder() throws Exception {
        // The data URL prefix comes before the base64 text; the reply gives the path of the
        // written file.
        JSONObject put = ok("putArtwork", new JSONObject().put("base64", "data:image/png;base64," + PNG));
        File file = new File(put.getString("path"));
        assertArrayEquals(Base64.getDecoder().decode(PNG), Files.readAllBytes(file.toPath()));
        // The artwork folder reported by the plugin is the folder the file was written to.
        assertEquals(file.getParent(), ok("artworkDir", new JSONObject()).getString("path"));
    }

    @Test
    public void lyricsAreSetAndReadBack() throws Exception {
        importAB();
        // Lyrics are stored as an object, and the text field is read back from the same object.
        ok("setLyrics", new JSONObject().put("id", "a").put("lyrics", new JSONObject().put("text", "la la")));
        assertEquals("la la", ok("lyrics", new JSONObject().put("id", "a")).getJSONObject("lyrics").getString("text"));
    }

    /** Stages one server track and commits the sync; returns the track's library id. */
    private String syncOneRemoteTrack() throws Exception {
        // Registers server s1 with provider jellyfin; the sync calls below name the same server.
        ok("remoteSetConfig", new JSONObject().put("provider", "jellyfin").put("serverId", "s1")
            .put("config", new JSONObject().put("baseUrl", "http://127.0.0.1:8096")));
        // The begin token must be sent with both stage and commit, which tie them to one sync.
        String token = ok("remoteSyncBegin", new JSONObject().put("serverId", "s1").put("provider", "jellyfin")).getString("token");
        // remoteId is the server's own item id, which a pending operation later carries.
        JSONObject remote = track("r1", "Remote").put("remoteId", "item-1");
        ok("remoteSyncStage", new JSONObject().put("serverId", "s1").put("token", token).put("tracks", new JSONArray().put(remote)));
        JSONObject committed = ok("remoteSyncCommit", new JSONObject().put("serverId", "s1").put("token", token));
        assertEquals(1, committed.getInt("written"));
        // The library's revision after the commit, the one status answers.
        assertEquals(ok("status", new JSONObject()).getLong("revision"), committed.getLong("revision"));
        // The library id of the first track listed for server s1.
        return ok("remoteTracks", new JSONObject().put("serverId", "s1")).getJSONArray("items").getJSONObject(0).getString("id");
    }

    @Test
    public void remoteSyncWritesTheStagedTrack() throws Exception {
        // The staged track keeps r1 as its library id.
        assertEquals("r1", syncOneRemoteTrack());
        JSONObject state = ok("remoteSyncState", new JSONObject().put("serverId", "s1"));
        // The sync state records the provider and counts the one committed track.
        assertEquals("jellyfin", state.getString("provider"));
        assertEquals(1, state.getInt("trackCount"));
    }

    @Test
    public void favouriteOfAServerTrackIsPendingUntilSent() throws Exception {
        String id = syncOneRemoteTrack();
        // Favouriting a server track queues an operation for the server.
        ok("setFavorite", new JSONObject().put("id", id).put("favorite", true));
        // The pending operation names its kind, the server item, the provider, and a payload
        // holding the new flag.
        JSONObject op = ok("pendingDue", new JSONObject()).getJSONArray("items").getJSONObject(0);
        assertEquals("favorite", op.getString("kind"));
        assertEquals("item-1", op.getString("remoteId"));
        assertEquals("jellyfin", op.getString("provider"));
        assertTrue(op.getJSONObject("payload").getBoolean("favorite"));
        // Marking the operation sent by its id removes it from the due list.
        ok("pendingSent", new JSONObject().put("id", op.getLong("id")));
        assertEquals(0, ok("pendingDue", new JSONObject()).getJSONArray("items").length());
    }

    @Test
    public void audiobookIsReadBackWithItsChaptersAndBookmarks() throws Exception {
        // A book is saved with its chapters in one call; the bookmark then refers to both the book
        // and chapter c1.
        ok("audiobookSave", new JSONObject().put("book", new JSONObject().put("id", "bk").put("title", "Tale"))
            .put("chapters", new JSONArray().put(new JSONObject().put("id", "c1").put("title", "One"))));
        ok("audiobookSaveBookmark", new JSONObject().put("bookmark",
            new JSONObject().put("id", "m1").put("bookId", "bk").put("chapterId", "c1").put("positionMs", 1000)));
        assertEquals("Tale", ok("audiobookGet", new JSONObject().put("id", "bk")).getJSONObject("book").getString("title"));
        assertEquals("c1", ids(ok("audiobookChapters", new JSONObject().put("bookId", "bk")).getJSONArray("items")));
        assertEquals("m1", ids(ok("audiobookBookmarks", new JSONObject().put("bookId", "bk")).getJSONArray("items")));
    }

    @Test
    public void librivoxSearchAndDetailReadTheCatalogAtTheSetUrl() throws Exception {
        // A loopback mock server; the search body is queued before the detail body, because
        // replies are served in the order the requests arrive.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"books\":[{\"id\":\"12\",\"title\":\"Moby Dick\",\"num_sections\":\"2\","
                + "\"authors\":[{\"first_name\":\"Herman\",\"last_name\":\"Melville\"}]}]}"));
            server.enqueue(new MockResponse().setBody("{\"books\":[{\"id\":\"12\",\"title\":\"Moby Dick\",\"totaltimesecs\":90,"
                + "\"sections\":[{\"id\":\"501\",\"section_number\":\"1\",\"title\":\"Loomings\",\"listen_url\":\"http://127.0.0.1/1.mp3\","
                + "\"playtime\":\"60\",\"readers\":[{\"display_name\":\"R\"}]},"
                + "{\"id\":\"502\",\"section_number\":\"2\",\"title\":\"Carpet-Bag\",\"playtime\":\"30\"}]}]}"));
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            // The plugin reads the catalogue URL from the librivox preferences; commit writes it
            // synchronously before the first call.
            RuntimeEnvironment.getApplication().getSharedPreferences("librivox", 0).edit()
                .putString("service_url", server.url("/api/feed/audiobooks").toString()).commit();

            // The search asks for 500 results, but the request checked below carries limit 100.
            JSONObject book = ok("audiobookLibrivoxSearch", new JSONObject().put("q", "moby").put("limit", 500))
                .getJSONArray("books").getJSONObject(0);
            // The book id gets the librivox: prefix, and the author is first name, a space, then
            // last name.
            assertEquals("librivox:12", book.getString("id"));
            assertEquals("Herman Melville", book.getString("author"));
            RecordedRequest search = server.takeRequest();
            assertEquals("moby", search.getRequestUrl().queryParameter("title"));
            assertEquals("100", search.getRequestUrl().queryParameter("limit"));

            // Detail takes the prefixed id and queries the catalogue with just 12.
            JSONObject detail = ok("audiobookLibrivoxDetail", new JSONObject().put("id", "librivox:12"));
            assertEquals("12", server.takeRequest().getRequestUrl().queryParameter("id"));
            // totaltimesecs 90 becomes 90000 ms.
            assertEquals(90000, detail.getJSONObject("book").getLong("totalDurationMs"));
            JSONArray chapters = detail.getJSONArray("chapters");
            // Chapter ids are the book id followed by the section id, e.g. librivox:12:501.
            assertEquals("librivox:12:501,librivox:12:502", ids(chapters));
            // A playtime of "60" seconds becomes 60000 ms; the second section has no listen URL
            // and still becomes a chapter.
            assertEquals(60000, chapters.getJSONObject(0).getLong("durationMs"));
            assertEquals("R", chapters.getJSONObject(0).getJSONArray("readers").getString(0));
        }
    }
}
