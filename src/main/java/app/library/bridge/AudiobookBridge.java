/*
 * Turns plugin calls into repository, import-service and LibriVox operations, and packs each
 * result into a response object. Instance methods read their arguments with optText and
 * readObjects, call the AudiobookRepository built over the given store, and wrap the results.
 * Lists go under "items", and a missing record becomes a JSON null. The companion's LibriVox calls
 * take the API client as an argument and turn its failures into NOT_FOUND bridge errors. The
 * import service and its artwork store are built lazily on the first importFiles call. Removing a
 * book passes its stored source URI to the releaser function.
 */
package app.library.bridge;

import android.content.Context;
import android.net.Uri;

import app.library.core.ArtworkStore;
import app.library.core.AudiobookRepository;
import app.library.core.BookWithChapters;
import app.library.core.ImportFileMapper;
import app.library.core.JsonValues;
import app.library.core.LibraryImportService;
import app.library.core.LibrivoxApi;

import com.jalvirix.librarydb.audiobooks.LibrivoxException;
import com.jalvirix.librarydb.bridge.BridgeException;
import com.jalvirix.librarydb.db.ArtworkFileStore;
import com.jalvirix.librarydb.db.LibraryStore;
import com.getcapacitor.JSObject;

import kotlin.collections.CollectionsKt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.KotlinNothingValueException;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONObject;

/** Wires the audiobook plugin entry points — LibriVox, on-device import and
 *  persistence — onto the repository.
 *
 *  Every function takes the parsed args object and returns its response
 *  object. */
public final class AudiobookBridge {
    public static final Companion companion = new Companion(null);
    private final Context context;
    /**
     * Called with a removed book's source URI string; whatever it returns is ignored.
     */
    private final Function1 releaser;
    private final AudiobookRepository repository;
    /**
     * Holds the import service, which is built on the first getService call, so the artwork
     * directory and store are only set up once files are imported.
     */
    private final Lazy service;

    public AudiobookBridge(Context context, LibraryStore store, Function1 releaser) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(store, "store");
        Intrinsics.checkNotNullParameter(releaser, "release");
        this.context = context;
        this.releaser = releaser;
        this.repository = new AudiobookRepository(store);
        this.service = LazyKt.lazy(new Function0() {
            public final Object invoke() {
                return AudiobookBridge.createService(AudiobookBridge.this, store);
            }
        });
    }

    /**
     * Default-argument constructor: when bit 4 of mask is set, the supplied releaser is ignored
     * and replaced by one that drops the persisted read grant through releaseUriPermission.
     */
    public AudiobookBridge(Context context, LibraryStore store, Function1 releaser, int mask, DefaultConstructorMarker marker) {
        this(context, store, (mask & 4) != 0 ? new Function1() {
            public final Object invoke(Object obj) {
                return AudiobookBridge.releaseUriPermission(context, (String) obj);
            }
        } : releaser);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * Runs one LibriVox operation and maps its failures. A LibrivoxException becomes a
         * NOT_FOUND bridge error carrying its message, or a fixed text when the message is null.
         * An IOException becomes NOT_FOUND with a generic text. Any other exception propagates
         * unchanged.
         */
        private final Object callLibrivox(Function0 operation) {
            try {
                return operation.invoke();
            } catch (Exception e) {
                if (e instanceof LibrivoxException) {
                    String message = e.getMessage();
                    if (message == null) {
                        message = "LibriVox error";
                    }
                    // sneakyThrow never returns; the throw keyword only lets this branch end
                    // without producing a value.
                    throw sneakyThrow(new BridgeException("NOT_FOUND", message));
                }
                if (e instanceof IOException) {
                    throw sneakyThrow(new BridgeException("NOT_FOUND", "LibriVox request failed"));
                }
                throw e;
            }
        }

        private static final JSONObject findBookById(LibrivoxApi librivox, JSONObject a) {
            return librivox.fetchBook(a.optString("id"));
        }

        private static final List queryLibrivox(LibrivoxApi librivox, JSONObject a, int limit) {
            return librivox.search(a.optString("q"), limit);
        }

        /**
         * Fetches one LibriVox book by the "id" argument and answers with book and chapters;
         * chapters falls back to an empty array when the detail has none or holds a non-array.
         */
        public final JSObject getBookDetails(LibrivoxApi librivox, JSONObject a) {
            Intrinsics.checkNotNullParameter(librivox, "librivox");
            Intrinsics.checkNotNullParameter(a, "a");
            JSONObject detail = (JSONObject) callLibrivox(() -> findBookById(librivox, a));
            JSObject put = new JSObject().put("book", detail.opt("book"));
            JSONArray optJSONArray = detail.optJSONArray("chapters");
            JSObject put2 = put.put("chapters", optJSONArray == null ? new JSONArray() : optJSONArray);
            Intrinsics.checkNotNullExpressionValue(put2, "put(...)");
            return put2;
        }

        public final JSObject searchLibrivox(LibrivoxApi librivox, JSONObject a) {
            Intrinsics.checkNotNullParameter(librivox, "librivox");
            Intrinsics.checkNotNullParameter(a, "a");
            // Clamps the requested limit to 1..100 and defaults to 30 when it is absent or not
            // numeric: 0 gives 1 and 250 gives 100.
            final int limit = RangesKt.coerceIn(a.optInt("limit", 30), 1, 100);
            List results = (List) callLibrivox(() -> queryLibrivox(librivox, a, limit));
            JSObject response = new JSObject();
            JSONArray books = new JSONArray();
            Iterator it = results.iterator();
            while (it.hasNext()) {
                books.put((JSONObject) it.next());
            }
            JSObject put = response.put("books", books);
            Intrinsics.checkNotNullExpressionValue(put, "put(...)");
            return put;
        }

        /**
         * Rethrows any Throwable, checked ones included, without declaring it; the cast to T is
         * erased at runtime, so the original exception object escapes unchanged.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Releases the persisted read grant (flag 1, Intent.FLAG_GRANT_READ_URI_PERMISSION) for uri.
     * Any failure here, such as no grant being held, is swallowed so that removing a book does not
     * fail at this step.
     */
    private static final Unit releaseUriPermission(Context context, String uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        try {
            context.getContentResolver().releasePersistableUriPermission(Uri.parse(uri), 1);
        } catch (Throwable th) {
        }
        return Unit.INSTANCE;
    }

    private final LibraryImportService getService() {
        return (LibraryImportService) this.service.getValue();
    }

    private static final LibraryImportService createService(AudiobookBridge bridge, LibraryStore store) {
        // Artwork files live in an "artwork" folder under the app's private files directory and
        // are indexed through the same store the repository uses.
        return new LibraryImportService(bridge.repository, new ArtworkStore(bridge.context, new ArtworkFileStore(store, new File(bridge.context.getFilesDir(), "artwork"))));
    }

    /**
     * Maps a missing record to JSONObject.NULL, so the response key is present with a JSON null
     * rather than left out.
     */
    private final Object orNullJson(JSONObject json) {
        Object objOpt;
        if (json != null) {
            objOpt = json;
        } else {
            objOpt = JSONObject.NULL;
            Intrinsics.checkNotNullExpressionValue(objOpt, "NULL");
        }
        return objOpt;
    }

    /**
     * Copies repository rows into a JSON array; each item must already be a JSONObject or the cast
     * throws.
     */
    private final JSONArray toJsonArray(List items) {
        JSONArray it = new JSONArray();
        Iterator it2 = items.iterator();
        while (it2.hasNext()) {
            it.put((JSONObject) it2.next());
        }
        return it;
    }

    /** Reads the objects of [array], skipping non-object entries; a missing array is empty. */
    private final List readObjects(JSONArray array, String label) {
        if (array == null) {
            return CollectionsKt.emptyList();
        }
        // Rejects arrays longer than 50000 with an error naming label, before any entry is read.
        if (array.length() > 50000) {
            PageArgs.Companion.fail(label + " must have at most 50000 entries");
            throw new KotlinNothingValueException();
        }
        // Walks indices 0..length-1 and keeps only object entries: [{..}, 5, null, {..}] yields
        // two objects.
        Iterable indices = RangesKt.until(0, array.length());
        Collection destination = new ArrayList();
        Iterator it = indices.iterator();
        while (it.hasNext()) {
            JSONObject item = array.optJSONObject(((IntIterator) it).nextInt());
            if (item != null) {
                destination.add(item);
            }
        }
        return (List) destination;
    }

    /**
     * Returns key as text only when JsonValues.isScalar accepts its value, converting it with
     * asString. Missing keys and rejected values give null, and that null is what the repository
     * receives as the id.
     */
    private final String optText(JSONObject json, String key) {
        Object obj = json.opt(key);
        JsonValues jsonValues = JsonValues.INSTANCE;
        if (!jsonValues.isScalar(obj)) {
            obj = null;
        }
        if (obj != null) {
            return jsonValues.asString(obj);
        }
        return null;
    }

    /**
     * Lists bookmarks for bookId under "items"; a missing or rejected bookId reaches the
     * repository as null.
     */
    public final JSObject listBookmarks(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        JSObject put = new JSObject().put("items", toJsonArray(this.repository.bookmarks(optText(a, "bookId"))));
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    public final JSObject listChapters(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        JSObject put = new JSObject().put("items", toJsonArray(this.repository.chapters(optText(a, "bookId"))));
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    /**
     * Answers ok true once the repository call returns; the repository decides what a null id
     * does.
     */
    public final JSObject deleteBookmark(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        this.repository.deleteBookmark(optText(a, "id"));
        JSObject put = new JSObject().put("ok", true);
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    /**
     * Answers the stored book for id, or a JSON null when the repository finds none.
     */
    public final JSObject getBookById(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        JSObject put = new JSObject().put("book", orNullJson(this.repository.find(optText(a, "id"))));
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    public final JSObject listAll() {
        JSObject put = new JSObject().put("items", toJsonArray(this.repository.all()));
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    /**
     * Converts each file entry with ImportFileMapper, then hands the list and the optional tree
     * URI to the lazily built import service. The counts come from its result, and canceled is
     * fixed at false.
     */
    public final JSObject importFiles(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        Iterable files = readObjects(a.optJSONArray("files"), "files");
        ImportFileMapper.Companion importFileMapper = ImportFileMapper.Companion;
        Collection destination = new ArrayList(CollectionsKt.collectionSizeOrDefault(files, 10));
        Iterator it = files.iterator();
        while (it.hasNext()) {
            destination.add(importFileMapper.fromJson((JSONObject) it.next()));
        }
        LibraryImportService.ImportResult summary = getService().importFiles((List) destination, optText(a, "treeUri"));
        JSObject put = new JSObject().put("imported", summary.getImported()).put("skipped", summary.getSkipped()).put("failed", summary.getFailed()).put("upgraded", summary.getUpgraded()).put("canceled", false);
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    public final JSObject importLibrary(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        // Each of the three arrays is capped and filtered on its own, so a book list over 50000
        // fails the whole call even when chapters and bookmarks are empty.
        AudiobookRepository.ImportSummary result = this.repository.importLibrary(readObjects(a.optJSONArray("books"), "books"), readObjects(a.optJSONArray("chapters"), "chapters"), readObjects(a.optJSONArray("bookmarks"), "bookmarks"));
        JSObject put = new JSObject().put("books", result.getBooks()).put("chapters", result.getChapters()).put("bookmarks", result.getBookmarks()).put("skipped", result.getSkipped());
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    public final JSObject saveProgress(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        AudiobookRepository audiobookRepository = this.repository;
        String chapterId = optText(a, "chapterId");
        JsonValues jsonValues = JsonValues.INSTANCE;
        Double positionMs = jsonValues.toDouble(a.opt("positionMs"));
        Double durationMs = jsonValues.toDouble(a.opt("durationMs"));
        Object completedValue = a.opt("completed");
        Boolean yes = Boolean.TRUE;
        // completed is passed only as true or null: false, a string or a missing key all give
        // null.
        Boolean completed = Intrinsics.areEqual(completedValue, yes) ? yes : null;
        // bookCompleted tells absence apart from false. A missing key gives null, an exact boolean
        // true gives true, and any other present value (false, "true", 1) gives false.
        Boolean bookCompleted = a.has("bookCompleted") ? Boolean.valueOf(Intrinsics.areEqual(a.opt("bookCompleted"), yes)) : null;
        audiobookRepository.saveProgress(chapterId, positionMs, durationMs, completed, bookCompleted);
        JSObject put = new JSObject().put("ok", true);
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    public final JSObject removeBook(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        // Removes the book, then reads its stored sourceUri as scalar text; the releaser is called
        // only when such a URI exists.
        JSONObject removed = this.repository.remove(optText(a, "id"));
        String str = null;
        if (removed != null) {
            Object obj = removed.opt("sourceUri");
            if (obj != null) {
                JsonValues jsonValues = JsonValues.INSTANCE;
                if (!jsonValues.isScalar(obj)) {
                    obj = null;
                }
                if (obj != null) {
                    str = jsonValues.asString(obj);
                }
            }
        }
        String str2 = str;
        if (str2 != null) {
            this.releaser.invoke(str2);
        }
        // released reports that a URI was handed to the releaser, not that the release succeeded.
        JSObject put = new JSObject().put("removed", removed != null).put("released", str != null);
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    public final JSObject getPlaybackContext(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        JSObject put = new JSObject().put("context", orNullJson(this.repository.playbackContext(optText(a, "bookId"), optText(a, "chapterId"))));
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    /**
     * A book object is mandatory; the chapters array is optional and reads as an empty list when
     * absent.
     */
    public final JSObject saveBook(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        JSONObject book = a.optJSONObject("book");
        if (book == null) {
            // The throw stops execution here even if fail were to return normally.
            PageArgs.Companion.fail("book is required");
            throw new KotlinNothingValueException();
        }
        this.repository.saveBook(book, readObjects(a.optJSONArray("chapters"), "chapters"));
        JSObject put = new JSObject().put("ok", true);
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    public final JSObject saveBookmark(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        // Without a bookmark object the repository is not called, and the response carries a JSON
        // null bookmark.
        JSObject put = new JSObject().put("bookmark", orNullJson(a.optJSONObject("bookmark") != null ? this.repository.saveBookmark(a.optJSONObject("bookmark")) : null));
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    public final JSObject saveEntries(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        // A scope that is missing or not scalar text aborts the call before any entry is read.
        String scope = optText(a, "scope");
        if (scope == null) {
            PageArgs.Companion.fail("scope is required");
            throw new KotlinNothingValueException();
        }
        Iterable entries = readObjects(a.optJSONArray("entries"), "entries");
        Collection destination = new ArrayList();
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            JSONObject entry = (JSONObject) it.next();
            JSONObject optJSONObject = entry.optJSONObject("book");
            // Entries lacking a book object are dropped without error; each entry's chapters array
            // is capped and filtered like a top-level one.
            BookWithChapters bookWithChapters = optJSONObject != null ? new BookWithChapters(optJSONObject, readObjects(entry.optJSONArray("chapters"), "chapters")) : null;
            if (bookWithChapters != null) {
                destination.add(bookWithChapters);
            }
        }
        this.repository.saveEntries(scope, (List) destination);
        JSObject put = new JSObject().put("ok", true);
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    public final JSObject setSpeed(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        JSObject put = new JSObject().put("book", orNullJson(this.repository.setSpeed(optText(a, "bookId"), JsonValues.INSTANCE.toDouble(a.opt("speed")))));
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    public final JSObject setUnavailable(JSONObject a) {
        Intrinsics.checkNotNullParameter(a, "a");
        // Only an exact boolean false marks the book available; a missing key, a JSON null or the
        // string "false" all count as unavailable.
        JSObject put = new JSObject().put("book", orNullJson(this.repository.setUnavailable(optText(a, "bookId"), !Intrinsics.areEqual(a.opt("unavailable"), Boolean.FALSE))));
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }
}
