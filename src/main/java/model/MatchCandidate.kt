package model

/** An existing user-data row that a track may adopt: its key, origin kind, match key and duration. */
data class MatchCandidate(
    val userKey: String,
    val originKind: String?,
    val matchKey: String?,
    val durationMs: Long?,
)
