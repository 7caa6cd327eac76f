package model

/** Picks the user-data row a track without user data takes over (same song re-imported under a new key). */
object MatchResolver {
    /** Durations of one song from two imports differ by encoder padding, not by seconds. */
    private const val DURATION_TOLERANCE_MS = 2_000L

    /**
     * The candidate with the same match key and origin kind (a row without an origin kind fits any)
     * whose duration is closest to [durationMs], within the tolerance. Null without a match key or
     * duration, when none fits, or when two fit equally well.
     */
    fun resolve(originKind: String, matchKey: String?, durationMs: Long?, candidates: List<MatchCandidate>): MatchCandidate? {
        if (matchKey.isNullOrEmpty() || durationMs == null) return null
        val fitting = candidates
            .filter { it.matchKey == matchKey && (it.originKind == null || it.originKind == originKind) }
            .mapNotNull { c -> c.durationMs?.let { c to Math.abs(it - durationMs) } }
            .filter { it.second <= DURATION_TOLERANCE_MS }
            .sortedBy { it.second }
        if (fitting.isEmpty()) return null
        if (fitting.size > 1 && fitting[1].second == fitting[0].second) return null
        return fitting[0].first
    }
}
