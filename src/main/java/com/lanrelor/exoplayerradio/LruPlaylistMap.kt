package com.lanrelor.exoplayerradio

/**
 * Access-ordered map that keeps at most eight entries; the least recently used entry is
 * evicted first.
 */
internal class LruPlaylistMap : LinkedHashMap<String, List<Any?>>(8, 0.75f, true) {
    /**
     * Checked after each insert, so adding a ninth entry evicts the least recently accessed one.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<Any?>>?): Boolean =
        size > 8
}
