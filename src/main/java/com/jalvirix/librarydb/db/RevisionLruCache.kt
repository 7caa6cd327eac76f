package com.jalvirix.librarydb.db

/** LRU por acesso: cada valor guarda a revisão em que foi calculado; no máximo 256 entradas. */
internal class RevisionLruCache : LinkedHashMap<String, Pair<Long, Any?>>(64, 0.75f, true) {
    /**
     * Access order makes reads refresh recency. The class does no locking of its own; readThrough
     * synchronizes.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, Any?>>?): Boolean = size > 256
}
