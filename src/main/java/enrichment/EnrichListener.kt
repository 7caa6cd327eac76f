package enrichment

/** Progress and end of the passes of the Enricher; called on its worker thread. */
interface EnrichListener {
    fun onProgress(token: Long, kind: EnrichKind, phase: String, done: Int, total: Int, updated: Int)

    fun onDone(token: Long, kind: EnrichKind, result: EnrichResult)
}
