package app.auth

import org.json.JSONObject

/** The library reads [LibrarySync] makes against the Apple Music API. */
interface SyncApi {
    /** Total number of library resources of [kind] ("songs", "playlists"). */
    suspend fun count(kind: String): Int

    /** Pages through the library songs; [page] gets each page, its 1-based index and the page total when known. */
    suspend fun syncTracks(page: suspend (List<JSONObject>, Int, Int?) -> Unit)

    suspend fun fetchPlaylists(): List<JSONObject>

    suspend fun fetchPlaylistTracks(id: String): List<JSONObject>
}
