package app.library.core

import com.jalvirix.librarydb.bridge.BridgeException
import com.jalvirix.librarydb.db.AudiobookBookmarkEntity
import com.jalvirix.librarydb.db.AudiobookChapterEntity
import com.jalvirix.librarydb.db.AudiobookDao
import com.jalvirix.librarydb.db.AudiobookEntity
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.db.Transaction
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.roundToLong

/**
 * Audiobooks, their chapters and bookmarks over the audiobook, audiobook_chapter and
 * audiobook_bookmark tables, in the JSON shapes of the web layer (camelCase keys named after the
 * columns; keys the tables have no column for are kept in extra_json and given back).
 *
 * Reads go straight to the DAO; every write runs on the store's writer and reports the kind
 * "audiobooks", or "audiobook_progress" when only playback state changed.
 */
internal class AudiobookRepository @JvmOverloads constructor(
    private val store: LibraryStore,
    private val now: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    /** Counts of a legacy import; [skipped] counts entries that could not be stored. */
    class ImportSummary(val books: Int, val chapters: Int, val bookmarks: Int, val skipped: Int)

    private val dao: AudiobookDao get() = store.database.audiobookDao()

    fun all(): List<JSONObject> = dao.books().map(::bookJson)

    fun find(id: String?): JSONObject? = id?.let { dao.book(it) }?.let(::bookJson)

    fun chapters(bookId: String?): List<JSONObject> =
        if (bookId == null) emptyList() else dao.chapters(bookId).map(::chapterJson)

    /** The bookmarks of a book, in chapter order. */
    fun bookmarks(bookId: String?): List<JSONObject> =
        if (bookId == null) emptyList() else dao.bookmarks(bookId).map(::bookmarkJson)

    /** Deletes one bookmark. */
    fun deleteBookmark(id: String?) {
        if (id == null) return
        write("audiobooks") { dao.deleteBookmark(id) }
    }

    /** Deletes a book with its chapters and bookmarks; returns the book as it was, or null when there was none. */
    fun remove(id: String?): JSONObject? {
        if (id == null) return null
        return write("audiobooks") {
            val book = dao.book(id) ?: return@write null
            dao.deleteBookmarks(id)
            dao.deleteChapters(id)
            dao.deleteBook(id)
            bookJson(book)
        }
    }

    /** Saves a book and replaces its chapters; progress already stored for a chapter id is kept unless given. */
    fun saveBook(book: JSONObject, chapters: List<JSONObject>) {
        write("audiobooks") { storeBook(book, chapters, null) }
    }

    /**
     * Saves the books of one remote library under [scope]; books saved earlier under the same
     * scope and missing from [entries] are removed with their chapters and bookmarks.
     */
    fun saveEntries(scope: String, entries: List<BookWithChapters>) {
        write("audiobooks") {
            val kept = entries.mapTo(HashSet()) { storeBook(it.book, it.chapters, scope) }
            for (id in dao.bookIdsInScope(scope)) {
                if (id in kept) continue
                dao.deleteBookmarks(id)
                dao.deleteChapters(id)
                dao.deleteBook(id)
            }
        }
    }

    /** Saves a bookmark; null when it names no book or chapter. */
    fun saveBookmark(json: JSONObject): JSONObject? {
        val bookId = text(json, "bookId") ?: return null
        val chapterId = text(json, "chapterId") ?: return null
        return write("audiobooks") {
            val entity = toBookmark(json, bookId, chapterId)
            dao.upsertBookmark(entity)
            bookmarkJson(entity)
        }
    }

    /**
     * Stores the position in a chapter and makes it the book's last played place. [completed]
     * only ever sets the chapter's flag; [bookCompleted], when given, sets the book's.
     */
    fun saveProgress(chapterId: String?, positionMs: Double?, durationMs: Double?, completed: Boolean?, bookCompleted: Boolean?) {
        if (chapterId == null) return
        write("audiobook_progress") {
            val chapter = dao.chapter(chapterId) ?: return@write
            val position = positionMs?.let { it.roundToLong().coerceAtLeast(0L) } ?: chapter.positionMs
            val duration = durationMs?.takeIf { it > 0.0 }?.roundToLong() ?: chapter.durationMs
            dao.upsertChapters(listOf(chapter.copy(position, duration, completed ?: chapter.completed)))
            val book = dao.book(chapter.bookId) ?: return@write
            dao.upsertBook(book.copy(lastChapterId = chapterId, lastPositionMs = position, lastPlayedAt = now(), completed = bookCompleted ?: book.completed))
        }
    }

    /** Sets the book's playback speed (a missing or non-positive speed clears it); the book, or null when there is none. */
    fun setSpeed(bookId: String?, speed: Double?): JSONObject? {
        if (bookId == null) return null
        return write("audiobook_progress") {
            val book = dao.book(bookId) ?: return@write null
            val updated = book.copy(playbackSpeed = speed?.takeIf { it > 0.0 })
            dao.upsertBook(updated)
            bookJson(updated)
        }
    }

    /** Marks the book unavailable (its files are gone) or available again; the book, or null when there is none. */
    fun setUnavailable(bookId: String?, unavailable: Boolean): JSONObject? {
        if (bookId == null) return null
        return write("audiobooks") {
            val book = dao.book(bookId) ?: return@write null
            val updated = book.copy(unavailable = unavailable)
            dao.upsertBook(updated)
            bookJson(updated)
        }
    }

    /**
     * What playback resumes with: the book, its chapters, and the chapter to start (the given one,
     * else the book's last chapter, else the first) with the position in it. Null when the book is
     * unknown or has no chapters.
     */
    fun playbackContext(bookId: String?, chapterId: String?): JSONObject? {
        val book = bookId?.let { dao.book(it) } ?: return null
        val chapters = dao.chapters(book.id)
        if (chapters.isEmpty()) return null
        val index = chapters.indexOfFirst { it.id == chapterId }.takeIf { it >= 0 }
            ?: chapters.indexOfFirst { it.id == book.lastChapterId }.takeIf { it >= 0 }
            ?: 0
        val chapter = chapters[index]
        val position = if (chapter.id == book.lastChapterId) book.lastPositionMs else chapter.positionMs
        return JSONObject()
            .put("book", bookJson(book))
            .put("chapters", JSONArray(chapters.map(::chapterJson)))
            .put("chapterIndex", index)
            .put("chapterId", chapter.id)
            .put("positionMs", position)
    }

    /**
     * Stores books, chapters and bookmarks exported by the web layer's own store. Chapters and
     * bookmarks of a book that is neither imported nor stored are skipped.
     */
    fun importLibrary(books: List<JSONObject>, chapters: List<JSONObject>, bookmarks: List<JSONObject>): ImportSummary =
        write("audiobooks") {
            var skipped = 0
            var bookCount = 0
            val known = HashSet<String>()
            for (json in books) {
                val entity = text(json, "id")?.let { toBook(json, dao.book(it), null, emptyList()) }
                if (entity == null) { skipped++; continue }
                dao.upsertBook(entity)
                known.add(entity.id)
                bookCount++
            }
            fun bookKnown(id: String?) = id != null && (id in known || dao.book(id)?.also { known.add(id) } != null)
            var chapterCount = 0
            val orders = HashMap<String, Int>()
            for (json in chapters) {
                val bookId = text(json, "bookId")
                if (bookId == null || !bookKnown(bookId)) { skipped++; continue }
                val index = orders.merge(bookId, 1, Int::plus)!! - 1
                dao.upsertChapters(listOf(toChapter(json, bookId, index, dao.chapter(chapterId(json, bookId, index)))))
                chapterCount++
            }
            var bookmarkCount = 0
            for (json in bookmarks) {
                val bookId = text(json, "bookId")
                val chapterId = text(json, "chapterId")
                if (bookId == null || chapterId == null || !bookKnown(bookId)) { skipped++; continue }
                dao.upsertBookmark(toBookmark(json, bookId, chapterId))
                bookmarkCount++
            }
            ImportSummary(bookCount, chapterCount, bookmarkCount, skipped)
        }

    /** Writes the book and replaces its chapters; returns the book id. */
    private fun storeBook(book: JSONObject, chapters: List<JSONObject>, scope: String?): String {
        val id = text(book, "id") ?: throw BridgeException("INVALID_ARGUMENT", "book.id is required")
        val existing = dao.book(id)
        val oldChapters = dao.chapters(id).associateBy { it.id }
        val rows = chapters.mapIndexed { i, c -> toChapter(c, id, i, oldChapters[chapterId(c, id, i)]) }
        val entity = toBook(book, existing, scope, rows) ?: throw BridgeException("INVALID_ARGUMENT", "book.title is required")
        dao.upsertBook(entity)
        dao.deleteChapters(id)
        if (rows.isNotEmpty()) dao.upsertChapters(rows)
        return id
    }

    /** A chapter without an id is named after its book and place. */
    private fun chapterId(json: JSONObject, bookId: String, index: Int): String =
        text(json, "id") ?: "$bookId:${long(json, "sourceOrder")?.toInt() ?: index}"

    private fun <R> write(kind: String, block: () -> R): R = store.mutationHub.write { tx: Transaction ->
        val result = block()
        tx.markChanged(kind)
        result
    }

    // --- JSON <-> rows ---

    private fun toBook(json: JSONObject, old: AudiobookEntity?, scope: String?, chapters: List<AudiobookChapterEntity>): AudiobookEntity? {
        val title = text(json, "title")?.takeIf { it.isNotBlank() } ?: old?.title ?: return null
        val time = now()
        return AudiobookEntity(
            text(json, "id")!!,
            text(json, "source") ?: old?.source ?: "local",
            text(json, "sourceId") ?: old?.sourceId,
            text(json, "sourceUri") ?: old?.sourceUri,
            text(json, "sourceTreeUri") ?: old?.sourceTreeUri,
            scope ?: text(json, "remoteScope") ?: old?.remoteScope,
            title,
            text(json, "author") ?: old?.author,
            text(json, "description") ?: old?.description,
            text(json, "language") ?: old?.language,
            text(json, "year") ?: old?.year,
            long(json, "numSections")?.toInt() ?: chapters.size.takeIf { it > 0 } ?: old?.numSections ?: 0,
            long(json, "totalDurationMs") ?: chapters.sumOf { it.durationMs }.takeIf { it > 0L } ?: old?.totalDurationMs ?: 0L,
            text(json, "coverUrl") ?: old?.coverUrl,
            long(json, "addedAt") ?: old?.addedAt ?: time,
            time,
            text(json, "lastChapterId") ?: old?.lastChapterId,
            long(json, "lastPositionMs") ?: old?.lastPositionMs ?: 0L,
            long(json, "lastPlayedAt") ?: old?.lastPlayedAt ?: 0L,
            bool(json, "completed") ?: old?.completed ?: false,
            JsonValues.toDouble(json.opt("playbackSpeed"))?.takeIf { it > 0.0 } ?: old?.playbackSpeed,
            bool(json, "unavailable") ?: old?.unavailable,
            extra(json, BOOK_KEYS) ?: old?.extraJson,
        )
    }

    private fun toChapter(json: JSONObject, bookId: String, index: Int, old: AudiobookChapterEntity?): AudiobookChapterEntity {
        val order = long(json, "sourceOrder")?.toInt() ?: index
        val number = long(json, "chapterNumber")?.toInt() ?: (index + 1)
        val readers = json.opt("readers")
        return AudiobookChapterEntity(
            chapterId(json, bookId, index),
            bookId,
            text(json, "sourceChapterId") ?: old?.sourceChapterId,
            number,
            order,
            text(json, "title")?.takeIf { it.isNotBlank() } ?: old?.title ?: number.toString(),
            text(json, "sourceUrl") ?: old?.sourceUrl,
            long(json, "startMs") ?: old?.startMs,
            long(json, "endMs") ?: old?.endMs,
            long(json, "durationMs") ?: old?.durationMs ?: 0L,
            long(json, "positionMs") ?: old?.positionMs ?: 0L,
            bool(json, "completed") ?: old?.completed ?: false,
            // A list of readers is kept as its JSON text and given back as a list.
            if (readers is JSONArray) readers.toString() else text(json, "readers") ?: old?.readers,
            text(json, "localDocumentId") ?: old?.localDocumentId,
            extra(json, CHAPTER_KEYS) ?: old?.extraJson,
        )
    }

    private fun toBookmark(json: JSONObject, bookId: String, chapterId: String): AudiobookBookmarkEntity {
        val id = text(json, "id") ?: newId()
        val old = dao.bookmark(id)
        val time = now()
        return AudiobookBookmarkEntity(
            id, bookId, chapterId,
            long(json, "positionMs") ?: 0L,
            text(json, "note") ?: "",
            long(json, "createdAt") ?: old?.createdAt ?: time,
            time,
            extra(json, BOOKMARK_KEYS),
        )
    }

    // Nullable column values go in as Any?, so a null drops the key rather than reaching put(String, long).
    private fun bookJson(b: AudiobookEntity): JSONObject = withExtra(b.extraJson)
        .put("id", b.id).put("source", b.source).put("sourceId", b.sourceId).put("sourceUri", b.sourceUri)
        .put("sourceTreeUri", b.sourceTreeUri).put("remoteScope", b.remoteScope).put("title", b.title)
        .put("author", b.author).put("description", b.description).put("language", b.language).put("year", b.year)
        .put("numSections", b.numSections).put("totalDurationMs", b.totalDurationMs).put("coverUrl", b.coverUrl)
        .put("addedAt", b.addedAt).put("updatedAt", b.updatedAt).put("lastChapterId", b.lastChapterId)
        .put("lastPositionMs", b.lastPositionMs).put("lastPlayedAt", b.lastPlayedAt).put("completed", b.completed)
        .put("playbackSpeed", b.playbackSpeed as Any?).put("unavailable", b.unavailable as Any?)

    private fun chapterJson(c: AudiobookChapterEntity): JSONObject = withExtra(c.extraJson)
        .put("id", c.id).put("bookId", c.bookId).put("sourceChapterId", c.sourceChapterId)
        .put("chapterNumber", c.chapterNumber).put("sourceOrder", c.sourceOrder).put("title", c.title)
        .put("sourceUrl", c.sourceUrl).put("startMs", c.startMs as Any?).put("endMs", c.endMs as Any?)
        .put("durationMs", c.durationMs).put("positionMs", c.positionMs).put("completed", c.completed)
        .put("readers", c.readers?.let { r -> if (r.startsWith("[")) runCatching { JSONArray(r) }.getOrDefault(r) else r })
        .put("localDocumentId", c.localDocumentId)

    private fun bookmarkJson(m: AudiobookBookmarkEntity): JSONObject = withExtra(m.extraJson)
        .put("id", m.id).put("bookId", m.bookId).put("chapterId", m.chapterId).put("positionMs", m.positionMs)
        .put("note", m.note).put("createdAt", m.createdAt).put("updatedAt", m.updatedAt)

    private companion object {
        val BOOK_KEYS = setOf(
            "id", "source", "sourceId", "sourceUri", "sourceTreeUri", "remoteScope", "title", "author", "description",
            "language", "year", "numSections", "totalDurationMs", "coverUrl", "addedAt", "updatedAt", "lastChapterId",
            "lastPositionMs", "lastPlayedAt", "completed", "playbackSpeed", "unavailable", "chapters",
        )
        val CHAPTER_KEYS = setOf(
            "id", "bookId", "sourceChapterId", "chapterNumber", "sourceOrder", "title", "sourceUrl", "startMs", "endMs",
            "durationMs", "positionMs", "completed", "readers", "localDocumentId",
        )
        val BOOKMARK_KEYS = setOf("id", "bookId", "chapterId", "positionMs", "note", "createdAt", "updatedAt")

        fun text(json: JSONObject, key: String): String? =
            json.opt(key)?.takeIf(JsonValues::isScalar)?.let(JsonValues::asString)

        fun long(json: JSONObject, key: String): Long? = JsonValues.toDouble(json.opt(key))?.roundToLong()

        fun bool(json: JSONObject, key: String): Boolean? = json.opt(key) as? Boolean

        /** The keys the table has no column for, as JSON text; null when there are none. */
        fun extra(json: JSONObject, known: Set<String>): String? {
            val out = JSONObject()
            for (key in json.keys()) if (key !in known && !json.isNull(key)) out.put(key, json.get(key))
            return if (out.length() == 0) null else out.toString()
        }

        fun withExtra(extraJson: String?): JSONObject =
            extraJson?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

        fun AudiobookEntity.copy(
            lastChapterId: String? = this.lastChapterId, lastPositionMs: Long = this.lastPositionMs,
            lastPlayedAt: Long = this.lastPlayedAt, completed: Boolean = this.completed,
            playbackSpeed: Double? = this.playbackSpeed, unavailable: Boolean? = this.unavailable,
        ) = AudiobookEntity(
            id, source, sourceId, sourceUri, sourceTreeUri, remoteScope, title, author, description, language, year,
            numSections, totalDurationMs, coverUrl, addedAt, updatedAt, lastChapterId, lastPositionMs, lastPlayedAt,
            completed, playbackSpeed, unavailable, extraJson,
        )

        fun AudiobookChapterEntity.copy(positionMs: Long, durationMs: Long, completed: Boolean) = AudiobookChapterEntity(
            id, bookId, sourceChapterId, chapterNumber, sourceOrder, title, sourceUrl, startMs, endMs, durationMs,
            positionMs, completed, readers, localDocumentId, extraJson,
        )
    }
}
