/*
 * Checks raw bridge arguments and turns them into typed values, throwing through fail on anything
 * out of range or unknown. of applies defaults before its range checks. The order, sort and fields
 * parsers lowercase their input before matching, while groupOf matches exactly.
 */
package app.library.bridge

import com.jalvirix.librarydb.bridge.BridgeException
import com.jalvirix.librarydb.db.SortOrder
import com.jalvirix.librarydb.db.TrackSort

/**
 * Argument validation for bridge calls: page offset and size (offset defaults to 0, limit to
 * 100 and at most 500), plus order, sort, group, fields and id-list parsing. Invalid input
 * fails with an `INVALID_ARGUMENT` [BridgeException].
 */
data class PageArgs(val offset: Int, val limit: Int) {
    companion object {
        fun of(offset: Int?, limit: Int?): PageArgs {
            val off = offset ?: 0
            val lim = limit ?: 100
            // Defaults apply first, so of(null, null) gives offset 0 and limit 100, while of(null,
            // 501) fails the upper bound.
            if (off < 0) fail("offset must be >= 0")
            if (lim < 1) fail("limit must be >= 1")
            if (lim > 500) fail("limit must be <= 500")
            return PageArgs(off, lim)
        }

        fun albumSortOf(raw: String?): SortOrder =
            when (raw?.lowercase() ?: "albums") {
                "albums" -> SortOrder.TITLE
                "coverflow" -> SortOrder.COVER_FLOW
                "genre" -> SortOrder.GENRE
                "added" -> SortOrder.ADDED
                else -> fail("unknown order '$raw' (albums|coverflow|genre|added)")
            }

        fun trackSortOf(raw: String?): TrackSort =
            when (raw?.lowercase() ?: "title") {
                "title" -> TrackSort.TITLE
                "artist" -> TrackSort.ARTIST
                "added" -> TrackSort.ADDED
                "album" -> TrackSort.ALBUM
                else -> fail("unknown sort '$raw' (title|artist|album|added)")
            }

        fun groupOf(raw: String?): Boolean =
            when (raw ?: "albumArtist") {
                "albumArtist" -> false
                "artist" -> true
                else -> fail("unknown group '$raw' (albumArtist|artist)")
            }

        fun requireString(name: String, value: String?): String {
            if (value.isNullOrBlank()) fail("$name is required")
            return value
        }

        fun requireIds(ids: List<String>?): List<String> {
            // An empty list passes; only null or more than 500 entries fail, and the entries
            // themselves are not checked.
            if (ids == null) fail("ids is required")
            if (ids.size > 500) fail("ids must have at most 500 entries")
            return ids
        }

        fun leanOf(raw: String?): Boolean =
            when (raw?.lowercase() ?: "full") {
                "full" -> false
                "list" -> true
                else -> fail("unknown fields '$raw' (full|list)")
            }

        /**
         * Returns Nothing, so callers can use it in when branches and after null checks.
         */
        fun fail(message: String): Nothing {
            throw BridgeException("INVALID_ARGUMENT", message)
        }
    }
}
