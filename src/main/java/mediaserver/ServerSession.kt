package mediaserver

/** A signed-in media-server user: the server's normalized [baseUrl], the access token and the user id. */
data class ServerSession(val baseUrl: String, val accessToken: String, val userId: String)
