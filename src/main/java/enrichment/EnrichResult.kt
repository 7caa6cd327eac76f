package enrichment

/**
 * The end of an enrichment pass: [covers] covers and [genres] genres set, on [artists] artists and
 * [updated] track rows in all; [done] of [total] items handled and [errors] failed. [offline] is
 * set when the pass ended because the online service was out of reach or none is set.
 */
data class EnrichResult(
    val covers: Int,
    val genres: Int,
    val artists: Int,
    val updated: Int,
    val errors: Int,
    val total: Int,
    val done: Int,
    val cancelled: Boolean,
    val offline: Boolean,
)
