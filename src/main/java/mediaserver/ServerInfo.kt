package mediaserver

/** A server's answer to GET /System/Info: [ok] when it named its id, its [name] and [version]. */
data class ServerInfo(val ok: Boolean, val name: String, val version: String)
