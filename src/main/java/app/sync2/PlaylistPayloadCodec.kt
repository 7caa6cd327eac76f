package app.sync2

import org.json.JSONArray
import org.json.JSONObject

/** The payload column of remote_playlist_staging: a staged playlist's name and item ids as JSON. */
object PlaylistPayloadCodec {
    fun encode(playlist: PlaylistRow): String =
        JSONObject().put("name", playlist.name).put("trackIds", JSONArray(playlist.trackIds)).toString()

    fun decode(id: String, payload: String): PlaylistRow {
        val json = JSONObject(payload)
        val ids = json.optJSONArray("trackIds") ?: JSONArray()
        return PlaylistRow(id, json.optString("name"), List(ids.length()) { ids.getString(it) })
    }
}
