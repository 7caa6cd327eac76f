/*
 * Wraps the LibriVox feed over HTTP and reshapes its JSON into book and chapter objects. Both
 * public calls build a query through get, which adds format=json, sends it on the shared client
 * and returns the "books" array or null. bookJson then maps each raw book to the store's fields,
 * and fetchBook also turns the book's sections into chapters keyed under the book's id.
 */
package app.library.core

import com.jalvirix.librarydb.audiobooks.LibrivoxException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The LibriVox catalog API ([baseUrl] is its audiobooks feed). Books come back in the shapes the
 * audiobook store takes: id "librivox:<id>", source "librivox", chapters from the book's sections.
 * A failed request throws IOException; an answer without the book, or one that cannot be read,
 * throws LibrivoxException.
 */
class LibrivoxApi @JvmOverloads constructor(private val baseUrl: String = "https://librivox.org/api/feed/audiobooks") {
    /**
     * One client per instance, shared by every call; connecting gives up after 15 seconds and
     * reading after 30.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Books whose title matches [query], at most [limit]; none for a blank query or no match. */
    fun search(query: String, limit: Int): List<JSONObject> {
        if (query.isBlank()) return emptyList()
        val books = get(mapOf("title" to query.trim(), "limit" to limit.toString())) ?: return emptyList()
        // Array entries that are not objects are dropped rather than failing the whole search.
        return (0 until books.length()).mapNotNull { books.optJSONObject(it)?.let(::bookJson) }
    }

    /** {book, chapters} of one book, by its LibriVox id with or without the "librivox:" prefix. */
    fun fetchBook(id: String): JSONObject {
        val raw = id.removePrefix(PREFIX)
        // Only the first book of the answer is used; a 404, a missing "books" key and an empty
        // array all end in LibrivoxException.
        val found = get(mapOf("id" to raw, "extended" to "1"))?.optJSONObject(0)
            ?: throw LibrivoxException("LibriVox book $raw not found")
        val book = bookJson(found)
        val sections = found.optJSONArray("sections") ?: JSONArray()
        val chapters = JSONArray()
        for (i in 0 until sections.length()) {
            val s = sections.optJSONObject(i) ?: continue
            // A section without a scalar id takes its index, so the third such section gets "2"
            // and the chapter id "librivox:<id>:2".
            val sectionId = s.opt("id")?.takeIf(JsonValues::isScalar)?.let(JsonValues::asString) ?: i.toString()
            val readers = JSONArray()
            // Readers with a blank or missing display_name are left out; with none left,
            // org.json's put of null leaves the chapter without a readers key.
            s.optJSONArray("readers")?.let { r ->
                for (j in 0 until r.length()) r.optJSONObject(j)?.optString("display_name")?.takeIf { it.isNotBlank() }?.let(readers::put)
            }
            // section_number given as 3, 3.0 or "3" yields chapter 3; otherwise the position plus
            // one. A playtime of "125" seconds yields 125000 ms, and an unreadable one 0.
            chapters.put(
                JSONObject()
                    .put("id", book.getString("id") + ":" + sectionId)
                    .put("bookId", book.getString("id"))
                    .put("sourceChapterId", sectionId)
                    .put("chapterNumber", JsonValues.toDouble(s.opt("section_number"))?.toInt() ?: (i + 1))
                    .put("sourceOrder", i)
                    .put("title", s.optString("title").ifBlank { null })
                    .put("sourceUrl", s.optString("listen_url").ifBlank { null })
                    .put("durationMs", JsonValues.toDouble(s.opt("playtime"))?.let { (it * 1000).toLong() } ?: 0L)
                    .put("readers", if (readers.length() > 0) readers else null),
            )
        }
        return JSONObject().put("book", book).put("chapters", chapters)
    }

    /** The "books" array of a feed query; null when LibriVox finds nothing (it answers 404). */
    private fun get(params: Map<String, String>): JSONArray? {
        // format=json comes before the caller's parameters; addQueryParameter encodes each value,
        // so a title holding spaces or "&" arrives intact.
        val url = baseUrl.toHttpUrl().newBuilder().addQueryParameter("format", "json")
        for ((k, v) in params) url.addQueryParameter(k, v)
        val request = Request.Builder().url(url.build()).header("Accept", "application/json").build()
        // use closes the response on every path, including the early null return and each throw.
        client.newCall(request).execute().use { response ->
            if (response.code == 404) return null
            // Transport and status failures are IOException, kept apart from LibrivoxException,
            // which marks bad content.
            if (!response.isSuccessful) throw IOException("LibriVox HTTP ${response.code}")
            val body = response.body?.string() ?: throw IOException("LibriVox sent no body")
            return try {
                val json = JSONObject(body)
                // An answer without "books" counts as no match; a "books" value that is not an
                // array makes getJSONArray throw, reported as unreadable.
                if (!json.has("books")) null else json.getJSONArray("books")
            } catch (e: JSONException) {
                throw LibrivoxException("LibriVox sent an unreadable answer")
            }
        }
    }

    private fun bookJson(b: JSONObject): JSONObject {
        // Numeric ids become text without a fraction, so 47.0 gives "librivox:47".
        val id = b.opt("id")?.takeIf(JsonValues::isScalar)?.let(JsonValues::asString) ?: ""
        val authors = b.optJSONArray("authors")
        // Each author is "first last" trimmed; entries with neither name are skipped and the rest
        // joined with ", ".
        val author = (0 until (authors?.length() ?: 0)).mapNotNull { i ->
            authors!!.optJSONObject(i)?.let { "${it.optString("first_name")} ${it.optString("last_name")}".trim() }?.takeIf { it.isNotEmpty() }
        }.joinToString(", ")
        // Blank text fields become null and so are absent from the object; a totaltimesecs of 3600
        // gives 3600000 ms, and a missing one 0.
        return JSONObject()
            .put("id", PREFIX + id)
            .put("source", "librivox")
            .put("sourceId", id)
            .put("sourceUri", b.optString("url_librivox").ifBlank { null })
            .put("title", b.optString("title"))
            .put("author", author.ifEmpty { null })
            .put("description", b.optString("description").ifBlank { null })
            .put("language", b.optString("language").ifBlank { null })
            .put("year", b.optString("copyright_year").ifBlank { null })
            .put("numSections", JsonValues.toDouble(b.opt("num_sections"))?.toInt() ?: 0)
            .put("totalDurationMs", JsonValues.toDouble(b.opt("totaltimesecs"))?.let { (it * 1000).toLong() } ?: 0L)
    }

    private companion object {
        /**
         * fetchBook strips this prefix and bookJson adds it, so ids from search can go straight to
         * fetchBook.
         */
        const val PREFIX = "librivox:"
    }
}
