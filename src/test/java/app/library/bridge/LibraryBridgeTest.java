/*
 * Fills a fresh store with TrackEntity rows of one external library, lib1, written in a single
 * MutationHub transaction. The tests then read those tracks back through LibraryBridge, TrackPager
 * and LibraryBrowser. They check that sorted pages, letter jumps and list positions all agree on
 * the same title order, and that folder browsing counts tracks through subfolders. They also check
 * that page limits, unknown sorts and unknown libraries are refused as INVALID_ARGUMENT.
 */
package app.library.bridge;

import static app.music.TestStores.offMainThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.music.TestStores;
import com.getcapacitor.JSObject;
import com.jalvirix.librarydb.bridge.BridgeException;
import com.jalvirix.librarydb.db.ExternalLibraryEntity;
import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.TrackEntity;
import com.jalvirix.librarydb.db.TrackSort;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryBridgeTest {
    /** A playable track of external library lib1, in folder [folder] ("" for none). */
    private static TrackEntity track(String title, String folder) {
        // The lowercased title serves as id suffix, sort keys and file name, so titles must differ
        // ignoring case.
        String sort = title.toLowerCase();
        String key = folder.toLowerCase();
        return new TrackEntity("id-" + sort, "external", title, "Artist", "Artist", "Album", "Pop", null, null, null,
                180000L, 1L, null, "content://t/" + sort, null, sort + ".flac", null, null, null, null, "lib1", null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, false, null, null, null, null, null, "u:" + sort, null, "album", "album|artist",
                "album", "artist", "pop", null, sort, "artist", "album", title.substring(0, 1), sort, true, sort,
                "artist album", title, "Artist", "Artist", "Album", "Pop", null, null, null, null, null, null, null,
                null, null, folder.isEmpty() ? null : folder, folder.isEmpty() ? null : key, "artist", "artist");
    }

    /** Opens a store the way the plugin does and writes the tracks through the DAO in one transaction. */
    private LibraryStore storeWith(TrackEntity... tracks) throws Exception {
        LibraryStore store = TestStores.open(Files.createTempDirectory("bridge").toFile());
        // The library row is written before its tracks, in the same transaction;
        // markChanged("tracks") flags the change, and the lambda must return a value, here null.
        store.getMutationHub().write(tx -> {
            tx.getDatabase().sourceDao().upsertExternalLibrary(
                    new ExternalLibraryEntity("lib1", "Music", "content://tree", 0L, tracks.length, "ok", false, false, null));
            tx.getDatabase().trackDao().upsertAll(Arrays.asList(tracks));
            tx.markChanged("tracks");
            return null;
        });
        return store;
    }

    private static List<String> ids(JSONArray items) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            Object item = items.get(i);
            // Some results list objects with an id, others list bare id strings, as
            // pager.queryTracksJson does; this helper accepts both.
            out.add(item instanceof JSONObject ? ((JSONObject) item).getString("id") : (String) item);
        }
        return out;
    }

    /**
     * Runnable cannot throw checked exceptions, so any exception is caught here; anything that is
     * not a BridgeException is rethrown wrapped in an AssertionError.
     */
    private static void assertInvalid(Runnable call) {
        try {
            call.run();
            fail("expected INVALID_ARGUMENT");
        } catch (Exception e) {
            if (!(e instanceof BridgeException)) throw new AssertionError(e);
            assertEquals("INVALID_ARGUMENT", ((BridgeException) e).getCode());
        }
    }

    @Test
    public void pagesLettersAndPositionsAgreeWithWhatWasWritten() throws Exception {
        offMainThread(() -> {
            // Written out of order; the title order is Alpha, Beta, Bravo, Charlie, Delta.
            LibraryStore store = storeWith(track("Delta", ""), track("Beta", ""), track("Alpha", ""),
                    track("Charlie", ""), track("Bravo", ""));
            LibraryBridge reads = new LibraryBridge(store);
            TrackPager pager = new TrackPager(store);

            // Offset 1 and limit 2 skip Alpha and take Beta and Bravo; total still counts all 5.
            JSObject head = reads.queryTracksSorted(TrackSort.TITLE, PageArgs.Companion.of(1, 2), true, false);
            assertEquals(Arrays.asList("id-beta", "id-bravo"), ids(head.getJSONArray("items")));
            assertEquals(5, head.getInt("total"));
            // Past the middle the store reads from the end and flips the rows back.
            JSObject tail = reads.queryTracksSorted(TrackSort.TITLE, PageArgs.Companion.of(3, 2), true, false);
            // Offset 3 of 5 gives Charlie and Delta, which must come back in ascending order.
            assertEquals(Arrays.asList("id-charlie", "id-delta"), ids(tail.getJSONArray("items")));
            // The offline page (LibraryQueries takes limit before offset) gives the same rows.
            JSObject offline = reads.queryTracksSorted(TrackSort.TITLE, PageArgs.Companion.of(1, 2), true, true);
            assertEquals(Arrays.asList("id-beta", "id-bravo"), ids(offline.getJSONArray("items")));

            JSObject letters = reads.queryListPageEntry("songs", null, null, null, null, false);
            assertEquals(5, letters.getInt("total"));
            // Letter index 1 is B, after A: Beta and Bravo give count 2, and start 1 is Beta's
            // place in the title order.
            JSONObject b = letters.getJSONArray("letters").getJSONObject(1);
            assertEquals("B", b.getString("letter"));
            assertEquals(2, b.getInt("count"));
            assertEquals(1, b.getInt("start"));

            JSObject ids = pager.queryTracksJson("title", null, null, 0, 10, false, false);
            assertEquals(Arrays.asList("id-alpha", "id-beta", "id-bravo", "id-charlie", "id-delta"), ids(ids.getJSONArray("ids")));
            // The pager's index for id-beta must equal the start of letter B.
            assertEquals(b.getInt("start"), pager.getTrackPosition("id-beta").getInt("index"));
            JSObject position = pager.getListPosition("id-charlie", "songs", null, null, null, false);
            // Charlie is at index 3 of the 5 titles.
            assertEquals(3, position.getInt("index"));
            assertEquals(5, position.getInt("total"));
        });
    }

    @Test
    public void invalidPageArgumentsAreRefused() throws Exception {
        // A negative offset is refused, and so is a page limit of 501.
        assertInvalid(() -> PageArgs.Companion.of(-1, null));
        assertInvalid(() -> PageArgs.Companion.of(0, 501));
        offMainThread(() -> {
            TrackPager pager = new TrackPager(storeWith(track("Alpha", "")));
            // The pager refuses a limit of 20001 and the sort name shuffle.
            assertInvalid(() -> pager.queryTracksJson("title", null, null, 0, 20001, false, false));
            assertInvalid(() -> pager.queryTracksJson("shuffle", null, null, 0, 10, false, false));
        });
    }

    @Test
    public void folderBrowsingListsWhatWasWritten() throws Exception {
        offMainThread(() -> {
            // Delta sits in Rock/Live, a subfolder of Rock, so Rock's count takes it in.
            LibraryStore store = storeWith(track("Alpha", "Rock"), track("Beta", "Rock"), track("Gamma", "Jazz"),
                    track("Delta", "Rock/Live"));
            LibraryBrowser browser = new LibraryBrowser(store);

            JSObject root = browser.children("lib1", "", true);
            JSONArray folders = root.getJSONArray("folders");
            assertEquals(2, folders.length());
            // Root folders come sorted by name: Jazz with one track, then Rock with 3, Delta
            // included.
            assertEquals("Jazz", folders.getJSONObject(0).getString("name"));
            assertEquals(1, folders.getJSONObject(0).getInt("trackCount"));
            assertEquals("Rock", folders.getJSONObject(1).getString("path"));
            assertEquals(3, folders.getJSONObject(1).getInt("trackCount"));

            JSObject rock = browser.children("lib1", "Rock", true);
            // Rock's own tracks are only Alpha and Beta; Delta is reached through the Rock/Live
            // subfolder.
            assertEquals(Arrays.asList("id-alpha", "id-beta"), ids(rock.getJSONArray("tracks")));
            assertEquals("Rock/Live", rock.getJSONArray("folders").getJSONObject(0).getString("path"));
            // With true the ids include the subfolder's Delta; with false only Rock's direct
            // tracks, both within the limit of 10.
            assertEquals(Arrays.asList("id-alpha", "id-beta", "id-delta"), browser.listFolderTrackIds("lib1", "Rock", true, 10));
            assertEquals(Arrays.asList("id-alpha", "id-beta"), browser.listFolderTrackIds("lib1", "Rock", false, 10));
            // An unknown library is the caller's mistake, not a database error.
            assertInvalid(() -> browser.children("nope", "", true));
        });
    }
}
