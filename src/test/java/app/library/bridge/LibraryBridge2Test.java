/*
 * Drives LibraryBridge2 over a fresh store from TestStores, with an artwork folder inside the temp
 * dir and a fixed Function0 value. Each test calls bridge methods with JSON arguments and then
 * checks the stored rows directly, either by SQL through TestStores.rows or through the DAOs. The
 * tests cover track reimport, staged playlist parts, offline sets, artwork hashing, the on-the-go
 * list, external libraries with missing tracks, and lyrics. They also check that bad arguments are
 * refused as INVALID_ARGUMENT.
 */
package app.library.bridge;

import static app.music.TestStores.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.music.TestStores;
import com.getcapacitor.JSObject;
import com.jalvirix.librarydb.bridge.BridgeException;
import com.jalvirix.librarydb.db.LibraryStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Base64;

import artwork.ArtworkCache;
import artwork.CacheMode;
import kotlin.jvm.functions.Function0;

@RunWith(RobolectricTestRunner.class)
public class LibraryBridge2Test {

    /**
     * Every helper track shares the artist, album, genre, 200000 ms duration and addedAt 1000, so
     * tracks differ only by id, title and audioPath.
     */
    private static JSONObject track(String id, String title, String path) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("artist", "Art").put("album", "Alb")
                .put("genre", "Rock").put("duration_ms", 200000).put("addedAt", 1000).put("audioPath", path);
    }

    private static JSONObject tracks(JSONObject... rows) throws Exception {
        return new JSONObject().put("tracks", new JSONArray(Arrays.asList(rows)));
    }

    @Test
    public void reimportOfChangedTracksThroughTheBridgeKeepsUserDataAndDropsDuplicates() throws Exception {
        withBridge((store, bridge) -> {
            JSONObject a = track("a", "Song A", "/music/a.mp3").put("lyrics", new JSONObject().put("text", "la"));
            JSONObject b = track("b", "Song B", "/music/b.mp3");
            JSONObject args = tracks(a, b);
            // A plain string among the track objects must be counted as ignored, not written.
            args.getJSONArray("tracks").put("junk");
            JSObject first = bridge.importTracks(args, false);
            // Written 2 and ignored 1 come from the two objects and the junk string; lyrics is 1
            // because only track a carries lyrics.
            assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(first.getInt("written"), first.getInt("ignored"), first.getInt("lyrics")));
            bridge.setFavorite(new JSONObject().put("id", "a").put("favorite", true));
            bridge.setRating(new JSONObject().put("id", "a").put("stars", 4));
            // 42.5 is stored as 42500 in track_user, as checked below.
            bridge.setPosition(new JSONObject().put("id", "a").put("position", 42.5));

            // a changed, b unchanged, b2 is b again under another id.
            JSObject again = bridge.importTracks(tracks(track("a", "Song A (live)", "/music/a.mp3"), b,
                    track("b2", "Song B", "/music/b.mp3")), false);

            assertEquals(1, again.getInt("written"));
            // Written 1 is the changed a; skipped 1 is the unchanged b.
            assertEquals(1, again.getInt("skipped"));
            // b2 adds no row, so the duplicate of b is dropped.
            assertEquals(Arrays.asList("a|Song A (live)", "b|Song B"), rows(store, "SELECT id, display_title FROM track ORDER BY id"));
            // The favorite, rating and position set before the reimport survive it under the user
            // key t:a.
            assertEquals(Arrays.asList("1|4|42500"), rows(store, "SELECT favorite, rating, position FROM track_user WHERE user_key = 't:a'"));
            // The lyrics from the first import stay, although the second import sends none.
            assertEquals(Arrays.asList("{\"text\":\"la\"}"), rows(store, "SELECT json FROM lyrics"));
        });
    }

    @Test
    public void playlistIsSavedInPartsRenamedAndDeleted() throws Exception {
        withBridge((store, bridge) -> {
            bridge.importTracks(tracks(track("a", "A", "/a"), track("b", "B", "/b"), track("c", "C", "/c")), false);
            // Part 0 of 2 is only staged: changed is false and staged counts its two track ids.
            JSONObject part0 = new JSONObject().put("id", "p1").put("name", "Mix").put("parts", 2).put("part", 0)
                    .put("trackIds", new JSONArray().put("a").put("b"));
            JSObject staged = bridge.savePlaylist(part0);
            assertFalse(staged.getBoolean("changed"));
            assertEquals(2, staged.getInt("staged"));
            // The last part, sent with the same id and parts count, completes the playlist: three
            // items in part order.
            JSObject saved = bridge.savePlaylist(new JSONObject(part0.toString()).put("part", 1).put("trackIds", new JSONArray().put("c")));
            assertTrue(saved.getBoolean("changed"));
            assertEquals(3, saved.getInt("items"));
            assertEquals(Arrays.asList("t:a", "t:b", "t:c"), store.getDatabase().playlistDao().itemUserKeys("p1"));

            // The new name is stored trimmed; an unknown id gives ok false instead of an error.
            JSObject renamed = bridge.renamePlaylist(new JSONObject().put("id", "p1").put("name", " Road "));
            assertEquals("Road", renamed.getString("name"));
            assertFalse(bridge.renamePlaylist(new JSONObject().put("id", "nope").put("name", "x")).getBoolean("ok"));
            assertTrue(bridge.deletePlaylist(new JSONObject().put("id", "p1")).getBoolean("ok"));
            // A second delete of the same id finds nothing and gives ok false.
            assertFalse(bridge.deletePlaylist(new JSONObject().put("id", "p1")).getBoolean("ok"));
        });
    }

    @Test
    public void invalidArgumentsAreRefused() throws Exception {
        withBridge((store, bridge) -> {
            // Refused in turn: a smart-kind playlist, a part 1 sent first for playlist p, an
            // unknown status, lyrics given as a string instead of an object, an import with no
            // tracks array, and empty artwork bytes.
            assertInvalid(() -> bridge.savePlaylist(new JSONObject().put("kind", "smart").put("trackIds", new JSONArray())));
            assertInvalid(() -> bridge.savePlaylist(new JSONObject().put("id", "p").put("parts", 2).put("part", 1)
                    .put("trackIds", new JSONArray().put("a"))));
            assertInvalid(() -> bridge.setStatus(new JSONObject().put("status", "gone").put("ids", new JSONArray())));
            assertInvalid(() -> bridge.setLyrics(new JSONObject().put("id", "a").put("lyrics", "text")));
            assertInvalid(() -> bridge.importTracks(new JSONObject(), false));
            assertInvalid(() -> bridge.storeArtwork(new byte[0], "image/png"));
        });
    }

    @Test
    public void offlineSetIsWrittenAndRevisionMovesOnlyOnChange() throws Exception {
        withBridge((store, bridge) -> {
            // b, a, a holds a duplicate, so the offline set counts 2.
            JSObject first = bridge.markOffline(new JSONObject().put("ids", new JSONArray().put("b").put("a").put("a")));
            assertTrue(first.getBoolean("changed"));
            assertEquals(2, first.getInt("count"));
            // The same set in another order counts as unchanged.
            assertFalse(bridge.markOffline(new JSONObject().put("ids", new JSONArray().put("a").put("b"))).getBoolean("changed"));
            assertEquals(Arrays.asList("a", "b"), rows(store, "SELECT id FROM offline_track ORDER BY id"));
            // offline_revision is 1 after two calls, so only the call that changed the set moved
            // it.
            assertEquals(Long.valueOf(1L), store.getDatabase().metaDao().getLong("offline_revision"));
        });
    }

    @Test
    public void artworkIsStoredOnceUnderItsHashWhereTheCacheFindsIt() throws Exception {
        withBridge((store, bridge) -> {
            // A few bytes that begin like a PNG signature, enough for the mime type given.
            byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
            // The data-URL prefix is sent with the payload and must be stripped before decoding.
            JSObject stored = bridge.saveArtworkBase64(new JSONObject()
                    .put("base64", "data:image/png;base64," + Base64.getEncoder().encodeToString(png)));
            assertTrue(stored.getBoolean("created"));
            // The file is named after the content hash plus the .png extension.
            assertTrue(stored.getString("path").endsWith(stored.getString("hash") + ".png"));
            // The same bytes sent again hash to the same name, so nothing new is created.
            assertFalse(bridge.storeArtwork(png, "image/png").getBoolean("created"));
            File dir = new File(bridge.artworkPath().getString("path"));
            // A cache opened on the folder from artworkPath, with CacheMode.AUTO, resolves the
            // hash to the same file the bridge wrote.
            assertEquals(stored.getString("path"), new ArtworkCache(dir).fileFor(stored.getString("hash"), CacheMode.AUTO).getPath());
            assertEquals(Arrays.asList(stored.getString("hash") + "|image/png"), rows(store, "SELECT hash, mime FROM artwork"));
        });
    }

    @Test
    public void onTheGoTakesAndDropsTracks() throws Exception {
        withBridge((store, bridge) -> {
            bridge.importTracks(tracks(track("a", "A", "/a"), track("b", "B", "/b")), false);
            assertTrue(bridge.addToOnTheGo(new JSONObject().put("trackId", "a")).getBoolean("result"));
            assertTrue(bridge.addToOnTheGo(new JSONObject().put("trackId", "b")).getBoolean("result"));
            // An id that matches no track is not added, and result is false.
            assertFalse(bridge.addToOnTheGo(new JSONObject().put("trackId", "unknown")).getBoolean("result"));
            assertTrue(bridge.removeFromOnTheGo(new JSONObject().put("trackId", "a")).getBoolean("ok"));
            // The on-the-go playlist has the id otg and stores its items by user key.
            assertEquals(Arrays.asList("t:b"), store.getDatabase().playlistDao().itemUserKeys("otg"));
            assertTrue(bridge.clearOnTheGo().getBoolean("ok"));
            assertTrue(store.getDatabase().playlistDao().itemUserKeys("otg").isEmpty());
        });
    }

    @Test
    public void missingExternalTracksLeaveTheLibraryUntilAvailableAgain() throws Exception {
        withBridge((store, bridge) -> {
            JSONObject lib = new JSONObject().put("id", "lib1").put("name", "Music").put("treeUri", "content://tree");
            assertTrue(bridge.addExternalLibrary(new JSONObject().put("row", lib)).getBoolean("changed"));
            // Adding the same library row again changes nothing.
            assertFalse(bridge.addExternalLibrary(new JSONObject().put("row", lib)).getBoolean("changed"));
            bridge.importTracks(tracks(new JSONObject().put("id", "x").put("storageMode", "external").put("title", "X")
                    .put("documentId", "primary:Music/x.mp3").put("externalLibraryId", "lib1").put("externalStatus", "available")), false);
            // The external track, imported as available, counts as one song.
            assertEquals(1, bridge.getLibrarySnapshot().getInt("songs"));

            JSONObject missing = new JSONObject().put("status", "missing").put("ids", new JSONArray().put("x"));
            assertTrue(bridge.setStatus(missing).getBoolean("changed"));
            // Setting missing a second time reports no change.
            assertFalse(bridge.setStatus(missing).getBoolean("changed"));
            // A missing track no longer counts as a song, even though its row is still stored.
            assertEquals(0, bridge.getLibrarySnapshot().getInt("songs"));

            // Removing the library's tracks reports the one track deleted; the library row itself
            // goes only with removeExternalLibrary.
            assertEquals(1, bridge.removeLibrary(new JSONObject().put("libraryId", "lib1")).getInt("deleted"));
            assertTrue(bridge.removeExternalLibrary(new JSONObject().put("id", "lib1")).getBoolean("ok"));
            assertTrue(rows(store, "SELECT id FROM external_library").isEmpty());
        });
    }

    @Test
    public void lyricsAreSetClearedAndAllRemoved() throws Exception {
        withBridge((store, bridge) -> {
            bridge.importTracks(tracks(track("a", "A", "/a"), track("b", "B", "/b")), false);
            JSONObject set = new JSONObject().put("id", "a").put("lyrics", new JSONObject().put("text", "x")).put("userEdited", true);
            assertTrue(bridge.setLyrics(set).getBoolean("changed"));
            // Sending the same lyrics again reports no change.
            assertFalse(bridge.setLyrics(set).getBoolean("changed"));
            // JSONObject.NULL as lyrics clears them, and that counts as a change.
            assertTrue(bridge.setLyrics(new JSONObject().put("id", "a").put("lyrics", JSONObject.NULL)).getBoolean("changed"));
            bridge.setLyrics(set);
            bridge.setLyrics(new JSONObject(set.toString()).put("id", "b"));
            // The lyrics of a and b are set again first, so clearAllLyrics deletes 2 rows.
            assertEquals(2, bridge.clearAllLyrics().getInt("deleted"));
            assertTrue(rows(store, "SELECT user_key FROM lyrics").isEmpty());
        });
    }

    private interface Body {
        void run(LibraryStore store, LibraryBridge2 bridge) throws Exception;
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Only a BridgeException is caught; any other exception propagates and fails the test.
     */
    private static void assertInvalid(Call call) throws Exception {
        try {
            call.run();
            fail("expected INVALID_ARGUMENT");
        } catch (BridgeException e) {
            assertEquals("INVALID_ARGUMENT", e.getCode());
        }
    }

    /** Each body runs over a fresh store, off the main thread. */
    private static void withBridge(Body body) throws Exception {
        TestStores.withStore((store, dir) ->
                body.run(store, new LibraryBridge2(store, new File(dir, "artwork"), (Function0<Long>) () -> 5000L)));
    }
}
