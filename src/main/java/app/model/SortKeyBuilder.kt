package app.model

import java.util.Locale

/**
 * Builds the origin kind stored with user data (`track_user.origin_kind`): "file" for local
 * tracks, "server:<provider>" for server tracks. Remote ids read "remote:<provider>:<server>:<item>",
 * so without a known provider it is taken from the id, then from the server id.
 */
object SortKeyBuilder {
    fun build(record: TrackRecord, provider: String?): String {
        if (record.origin != "remote" && !record.id.startsWith("remote:")) return "file"
        val fromId = if (record.id.startsWith("remote:")) record.id.removePrefix("remote:").substringBefore(':', "") else ""
        val source = provider?.trim()?.takeIf { it.isNotEmpty() }
            ?: fromId.trim().takeIf { it.isNotEmpty() }
            ?: record.serverId?.trim()
            ?: ""
        return "server:" + source.lowercase(Locale.ROOT)
    }
}
