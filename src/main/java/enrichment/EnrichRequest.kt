package enrichment

/**
 * One enrichment pass: its [kind], the track [ids] it is limited to (null: the whole library),
 * whether genres the tracks have are replaced ([overwrite]), and whether a re-extraction takes
 * every local track rather than those without a cover ([all]).
 */
data class EnrichRequest @JvmOverloads constructor(
    val kind: EnrichKind,
    val ids: Set<String>?,
    val overwrite: Boolean = false,
    val all: Boolean = false,
)
