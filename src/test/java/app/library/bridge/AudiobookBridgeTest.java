/*
 * Runs AudiobookBridge over a fresh store from TestStores, checking its JSON arguments and
 * results. The tests cover saving a book with its chapters, progress, bookmarks, importing a
 * picked folder, and removing a book. withBridge hands each body the bridge together with a list
 * that records every source uri the bridge passes to its release callback. A separate test points
 * LibrivoxApi at a MockWebServer and checks that each kind of failure becomes a NOT_FOUND
 * BridgeException.
 */
package app.library.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.music.TestStores;
import com.getcapacitor.JSObject;
import com.jalvirix.librarydb.bridge.BridgeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.library.core.LibrivoxApi;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AudiobookBridgeTest {

    /**
     * Every chapter lasts 60000 ms; a null id leaves the id key out, so the bridge has to assign
     * one.
     */
    private static JSONObject chapter(String id, int number, String title) throws Exception {
        JSONObject c = new JSONObject().put("title", title).put("chapterNumber", number).put("durationMs", 60000);
        return id == null ? c : c.put("id", id);
    }

    /**
     * The chapters arrive out of order (c2, c1, then one with no id and number 3), so the readback
     * shows both the sorting and the generated id.
     */
    private static JSONObject saveArgs() throws Exception {
        JSONObject book = new JSONObject().put("id", "b1").put("title", "Book").put("author", "A").put("shelf", "x")
                .put("sourceUri", "content://t/1");
        return new JSONObject().put("book", book).put("chapters", new JSONArray(Arrays.asList(
                chapter("c2", 2, "Two"), chapter("c1", 1, "One"), chapter(null, 3, "Three"))));
    }

    private static List<String> ids(JSONArray items) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) out.add(items.getJSONObject(i).getString("id"));
        return out;
    }

    @Test
    public void bookWithChaptersIsSavedAndReadBackInChapterOrder() throws Exception {
        withBridge((bridge, released) -> {
            bridge.saveBook(saveArgs());

            JSObject chapters = bridge.listChapters(new JSONObject().put("bookId", "b1"));
            // The id-less third chapter comes back as b1:2, the book id joined with 2.
            assertEquals(Arrays.asList("c1", "c2", "b1:2"), ids(chapters.getJSONArray("items")));
            JSONObject book = bridge.getBookById(new JSONObject().put("id", "b1")).getJSONObject("book");
            assertEquals(3, book.getInt("numSections"));
            // Three chapters of 60000 ms each give 180000.
            assertEquals(180000, book.getLong("totalDurationMs"));
            assertEquals("x", book.getString("shelf"));

            // Removing the book drops its chapters and hands its source uri to the releaser.
            JSObject removed = bridge.removeBook(new JSONObject().put("id", "b1"));
            assertTrue(removed.getBoolean("removed") && removed.getBoolean("released"));
            // Removing the book hands its sourceUri to the release callback exactly once.
            assertEquals(Arrays.asList("content://t/1"), released);
            assertEquals(0, bridge.listChapters(new JSONObject().put("bookId", "b1")).getJSONArray("items").length());
        });
    }

    @Test
    public void progressAndBookmarksAreStoredAndRestored() throws Exception {
        withBridge((bridge, released) -> {
            bridge.saveBook(saveArgs());
            // positionMs is given as a fraction and completed is set, to show how each is stored.
            bridge.saveProgress(new JSONObject().put("chapterId", "c2").put("positionMs", 1500.4).put("completed", true));

            JSONObject context = bridge.getPlaybackContext(new JSONObject().put("bookId", "b1")).getJSONObject("context");
            assertEquals("c2", context.getString("chapterId"));
            // c2 has index 1 because chapters are listed in chapter-number order, with c1 first.
            assertEquals(1, context.getInt("chapterIndex"));
            // 1500.4 is stored as the whole number 1500.
            assertEquals(1500, context.getLong("positionMs"));
            assertTrue(context.getJSONArray("chapters").getJSONObject(1).getBoolean("completed"));

            // Saving the book again keeps the stored progress of its chapters.
            bridge.saveBook(saveArgs());
            // Item 1 is c2, whose saved position must outlast the second saveBook.
            assertEquals(1500, bridge.listChapters(new JSONObject().put("bookId", "b1"))
                    .getJSONArray("items").getJSONObject(1).getLong("positionMs"));

            // The bookmark is sent without an id, so the id checked below is the one the bridge
            // assigned and returned.
            JSONObject saved = bridge.saveBookmark(new JSONObject().put("bookmark",
                    new JSONObject().put("bookId", "b1").put("chapterId", "c1").put("positionMs", 42).put("note", "here")))
                    .getJSONObject("bookmark");
            JSONArray marks = bridge.listBookmarks(new JSONObject().put("bookId", "b1")).getJSONArray("items");
            assertEquals(Arrays.asList(saved.getString("id")), ids(marks));
            assertEquals("here", marks.getJSONObject(0).getString("note"));
            // A bookmark without a chapter is not stored.
            assertTrue(bridge.saveBookmark(new JSONObject().put("bookmark", new JSONObject().put("bookId", "b1")))
                    .isNull("bookmark"));

            bridge.deleteBookmark(new JSONObject().put("id", saved.getString("id")));
            // After the delete, the book's bookmark list is empty again.
            assertEquals(0, bridge.listBookmarks(new JSONObject().put("bookId", "b1")).getJSONArray("items").length());
        });
    }

    @Test
    public void pickedFolderImportsItsAudioFilesAsChapters() throws Exception {
        withBridge((bridge, released) -> {
            JSONArray files = new JSONArray();
            // Two audio files are given in reverse name order, plus a text file that must not
            // become a chapter.
            for (String[] f : new String[][]{{"b.mp3", "audio/mpeg"}, {"a.mp3", "audio/mpeg"}, {"notes.txt", "text/plain"}}) {
                files.put(new JSONObject().put("uri", "content://t/" + f[0]).put("name", f[0]).put("mimeType", f[1])
                        .put("relativePath", "Book/" + f[0]));
            }
            JSObject result = bridge.importFiles(new JSONObject().put("files", files).put("treeUri", "content://t/tree"));
            // imported counts books: the folder "Book" becomes one book.
            assertEquals(1, result.getInt("imported"));
            String bookId = bridge.listAll().getJSONArray("items").getJSONObject(0).getString("id");
            JSONArray chapters = bridge.listChapters(new JSONObject().put("bookId", bookId)).getJSONArray("items");
            assertEquals(2, chapters.length());
            // a.mp3 sorts before b.mp3, and its chapter title drops the extension.
            assertEquals("a", chapters.getJSONObject(0).getString("title"));
        });
    }

    @Test
    public void librivoxFailuresBecomeNotFound() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The three queued answers are used one per request, in order: a 500 status, a body
            // that is not JSON, and a 404. Each maps to its own message below.
            server.enqueue(new MockResponse().setResponseCode(500));
            server.enqueue(json("not json"));
            server.enqueue(new MockResponse().setResponseCode(404));
            // Port 0 lets the server take any free loopback port; server.url then gives the real
            // address.
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            LibrivoxApi api = new LibrivoxApi(server.url("/feed").toString());
            JSONObject args = new JSONObject().put("id", "7");

            assertNotFound(() -> AudiobookBridge.companion.getBookDetails(api, args), "LibriVox request failed");
            assertNotFound(() -> AudiobookBridge.companion.getBookDetails(api, args), "LibriVox sent an unreadable answer");
            assertNotFound(() -> AudiobookBridge.companion.getBookDetails(api, args), "LibriVox book 7 not found");
        }
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * The AssertionError from fail is an Error, not an Exception, so the catch does not swallow it
     * and a call that succeeds still fails the test.
     */
    private static void assertNotFound(Call call, String message) {
        try {
            call.run();
            fail("expected NOT_FOUND");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof BridgeException);
            assertEquals("NOT_FOUND", ((BridgeException) e).getCode());
            assertEquals(message, e.getMessage());
        }
    }

    private interface Call {
        void run() throws Exception;
    }

    private interface Body {
        void run(AudiobookBridge bridge, List<String> released) throws Exception;
    }

    /** Runs the body off the main thread (Room refuses it) over a fresh store. */
    private static void withBridge(Body body) throws Exception {
        TestStores.withStore((store, dir) -> {
            List<String> released = new ArrayList<>();
            // The release callback returns Unit as a Kotlin Function1 must, and records each uri
            // so the body can check what was released.
            body.run(new AudiobookBridge(RuntimeEnvironment.getApplication(), store,
                    (Function1<Object, Unit>) uri -> { released.add((String) uri); return Unit.INSTANCE; }), released);
        });
    }
}
