package lyrics

/**
 * The end of a missing-lyrics pass: of [total] tracks, [done] were looked up, [found] got lyrics
 * and [errors] failed. [stopped] says why a pass ended early on its own ("disabled", "offline",
 * "no_service"); null when it ran to the end or was cancelled.
 */
data class ReconcileResult(
    val token: Long,
    val found: Int,
    val errors: Int,
    val total: Int,
    val done: Int,
    val cancelled: Boolean,
    val stopped: String?,
)
