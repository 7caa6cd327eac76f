package app.sync

import androidx.sqlite.db.SimpleSQLiteQuery
import app.library.bridge.EntityJsonMapper
import app.library.bridge.PageArgs
import app.library.bridge.TrackJsonMapper
import app.sync2.PlaylistRow
import app.sync2.RemoteSyncManager
import app.sync2.RemoteTrack
import app.sync2.SyncResult
import com.jalvirix.librarydb.bridge.BridgeException
import com.jalvirix.librarydb.db.LibraryDatabase2
import com.jalvirix.librarydb.db.LyricsEntity
import com.jalvirix.librarydb.db.TrackEntity
import com.jalvirix.librarydb.db.Transaction
import com.jalvirix.librarydb.sync.SyncBusyException
import com.jalvirix.librarydb.sync.SyncEmptyStagingException
import com.getcapacitor.JSObject
import org.json.JSONArray
import org.json.JSONObject

/**
 * Server-sync bridge logic returning Capacitor [JSObject] results
 *
 */
class RemoteSyncPlugin internal constructor(
    private val store: LibraryDatabase2,
    private val sync: RemoteSyncManager =
        RemoteSyncManager.forStore(store),
) {

    companion object {
        /** Public config fields kept by [sanitizeConfig]; every other field is dropped */
        val allowedKeys = listOf("baseUrl", "username", "userId",
            "deviceId", "machineIdentifier", "remoteBaseUrl")
        private val urlPattern = Regex("^https?://[^/?#@\\s]+(/[^?#\\s]*)?$", RegexOption.IGNORE_CASE)

        /** Filter a raw config down to the allow-listed public fields. Returns null when nothing valid remains
         * or when baseUrl is invalid. */
        fun sanitizeConfig(raw: JSONObject): JSONObject? {
            val clean = JSONObject()
            for (key in allowedKeys) {
                // Missing and non-string values are skipped rather than converted.
                val value = raw.opt(key) as? String ?: continue
                val trimmed = value.trim()
                // Values are limited to 1024 characters and must have no control characters below
                // code 32.
                if (trimmed.isEmpty() || trimmed.length > 1024) continue
                if (trimmed.any { it.code < 32 }) continue
                if (key == "baseUrl" && !urlPattern.matches(trimmed)) {
                    // an invalid baseUrl voids the whole config
                    return null
                }
                if (key == "remoteBaseUrl" && !urlPattern.matches(trimmed)) {
                    // an invalid remoteBaseUrl is just dropped
                    continue
                }
                clean.put(key, trimmed)
            }
            return if (clean.length() == 0) null else clean
        }
        
        private fun applyBatch(
            plugin: RemoteSyncPlugin,
            serverId: String,
            token: String,
            obj: JSONObject
        ): SyncResult {
            return plugin.sync.endSync(
                serverId, token, TrackJsonMapper.INSTANCE.stringField(obj, "fingerprint"))
        }
        
        private fun stageChanges(
            tracks: List<RemoteTrack>,
            plugin: RemoteSyncPlugin,
            serverId: String, token: String,
            playlists: List<PlaylistRow>
        ) {
            // An empty list skips its call, so an empty playlists array leaves the existing
            // playlist staging as it is.
            if (tracks.isNotEmpty()) {
                plugin.sync.stageTracks(serverId, token, tracks)
            }
            if (playlists.isNotEmpty()) {
                plugin.sync.replacePlaylistStaging(serverId, token, playlists)
            }
        }
        
        private fun loadTrackPage(
            plugin: RemoteSyncPlugin,
            serverId: String?,
            pageArgs: PageArgs
        ): Pair<List<TrackEntity>, Int> {
            // ids on this page
            val ids = plugin.listRemoteTrackIds(serverId, pageArgs)
            // byIds is not relied on for order; rows are put back into the order of ids, and ids
            // with no row are dropped.
            val loadedTracks = plugin.store.database.trackDao().byIds(ids).associateBy { it.id }
            val tracks = ids.mapNotNull(loadedTracks::get)
            // The total is counted in a separate query, so it can disagree with the page unless
            // readConsistent sees no revision change.
            return Pair(tracks, plugin.countRemoteTracks(serverId))
        }


        private fun pairWithRevision(
            read: () -> Any?,
            plugin: RemoteSyncPlugin,
            tx: Transaction,
        ): Pair<Any?, Long> = Pair(read.invoke(), plugin.store.revision)

    }
    
    
    
    /**
     * Begin a sync for a server.
     * returns: {ok, token}; fails with SYNC_BUSY when a sync is already in progress
     */
    fun beginSync(obj: JSONObject): JSObject {
        val server = readServerId(obj)
        // Normalized the same way as in ServerWriter, so provider names match across both.
        val provider = PageArgs.requireString("provider", TrackJsonMapper.INSTANCE.stringField(obj, "provider"))
            .trim().lowercase()

        val token = try {
            sync.beginSync( server, provider)
        } catch (e: SyncBusyException) {
            throw BridgeException("SYNC_BUSY", e.message ?: "sync already in progress for $server",
            )
        }

        return okResult().put("token", token)
    }

    /**
     * @param obj {serverId, token, fingerprint?}
     * returns: {written, deleted, ratingsApplied, playlistsChanged, revision}
     */
    fun applyChanges(obj: JSONObject): JSObject {
        val server = readServerId(obj)
        val token = readToken(obj)

        // runSync returns Any?, so the outcome is cast back.
        val outcome: SyncResult = runSync(server) {
            applyBatch(this, server, token, obj)
        } as SyncResult
        return JSObject()
            .put("written", outcome.written)
            .put("deleted", outcome.deleted)
            .put("ratingsApplied", outcome.ratingsApplied)
            .put("playlistsChanged", outcome.playlistsChanged)
            .put("revision", outcome.revision)
    }

    /**
     * Finish the sync for serverId.
     * @return {ok: true}
     */
    fun disconnect(obj: JSONObject): JSObject {
        val serverId = readServerId(obj)

        // No token is read, and errors here are not mapped by runSync.
        sync.removeServer(serverId)
        return okResult()
    }

    /**
     * @param obj {serverId, token, error?}
     * Abort the sync in progress for the server, passing the error
     * (at most 500 chars). Returns {ok}
     */
    fun failSync(obj: JSONObject): JSObject {
        val server = readServerId(obj)
        val token = readToken(obj)
        val reason = TrackJsonMapper.INSTANCE.stringField(obj, "error")

        // The reason is cut to 500 chars, and "ok" is false when abortSync returns false.
        val aborted = sync.abortSync(server, token, reason?.take(500))
        return JSObject().put("ok", aborted)
    }

    /**
     * Write config to the server instance
     * @param obj {provider, serverId?, config?}
     *
     * Require provider
     * if serverId is blank or config is missing, clear the config of every server of that provider
     */
    fun updateConfig(obj: JSONObject): JSObject {
        val provider = PageArgs.requireString( "provider", TrackJsonMapper.INSTANCE.stringField(obj, "provider"))
            .trim().lowercase()
        val serverId = TrackJsonMapper.INSTANCE.stringField(obj, "serverId")
            ?.takeIf { it.isNotBlank() }
        val config = obj.optJSONObject("config")

        val writer = ServerWriter(store)
        val changed = if (serverId != null && config != null) {
                // Checked here so an empty config fails through PageArgs.fail, not through the
                // IllegalArgumentException of saveConfig.
                if (sanitizeConfig(config) == null) {
                    PageArgs.fail("config has no valid public field")
                }
                writer.saveConfig(provider, serverId, config)
            } else {
                writer.clearProviderConfig(provider)
            }
        
        return okResult().put("changed", changed)
    }




    /**
     * Stage the remote tracks and playlists of the sync in progress.
     * Entries that don't parse are counted as ignored.
     * @param obj {serverId, token, tracks?, playlists?}
     */
    fun stageRemoteChanges(obj: JSONObject): JSObject {
        val server = readServerId(obj)
        val token = readToken(obj)

        // Each array may hold at most 500 entries; entries that are not objects become null.
        val rawTracks = readObjectArray(obj.optJSONArray("tracks"),"tracks")
        val rawPlaylists = readObjectArray(obj.optJSONArray("playlists"),
            "playlists")

        // Null and unparsable entries are dropped. With 10 raw tracks, 2 non-objects and 1
        // unparsable entry, staged is 7 and ignored is 3. Playlists have no ignored count.
        val tracks = rawTracks.mapNotNull { it?.let { RemoteChangeParser.parseTrack(it, server) } }
        val playlists = rawPlaylists.mapNotNull{ it?.let { RemoteChangeParser.parsePlaylist(it) } }

        runSync(server) {
            stageChanges(tracks, this, server, token, playlists)
        }

        return JSObject()
            .put("staged", tracks.size)
            .put("ignored", rawTracks.size - tracks.size)
            .put("playlists", playlists.size)
    }

    /**
     * Server instance sync status.
     * Exposes: exists, provider?, lastSyncAt, lastError?, fingerprint?, trackCount, playlistCount
     */
    fun getSyncStatus(obj: JSONObject): JSObject {
        val serverId = readServerId(obj)

        val source = store.database.sourceDao()
        val server = source.server(serverId)
        val state = source.syncState(serverId)
        val status = JSObject()
            .put("exists", server != null)
        if (server != null) {
            status.put("provider", server.provider)
        }
        // 0 when no sync state exists yet.
        status.put("lastSyncAt", state?.lastSyncAt ?: 0L)
        if (state?.lastError != null) {
            status.put("lastError", state.lastError)
        }
        if (state?.fingerprint != null) {
            status.put("fingerprint", state.fingerprint)
        }
        // Counted by syncDao, not by countRemoteTracks.
        val trackCount = store.database.syncDao().countTracks(serverId)
        status.put("trackCount", trackCount)
        status.put("playlistCount", state?.playlistCount ?: 0)
        return status
    }

    /**
     * List the currently-synced tracks for a server instance.
     * If serverId is null, list tracks from any remote server
     *
     * @param obj {serverId?, offset?, limit?}
     */
    fun listTracks(obj: JSONObject): JSObject {
        // Fractional values are truncated by toInt.
        val rawOffset = TrackJsonMapper.INSTANCE.numberField(obj, "offset")?.toInt()
        val rawLimit = TrackJsonMapper.INSTANCE.numberField(obj, "limit")?.toInt()
        val pageArgs = PageArgs.of(rawOffset, rawLimit)
        val serverId = TrackJsonMapper.INSTANCE.stringField(obj, "serverId")

        val consistent = readConsistent {
            loadTrackPage(this, serverId, pageArgs)
        }

        val (tracks, total) = consistent.first  as  Pair<List<TrackEntity>, Int>
        val items = buildTrackEntries(tracks)
        val result = EntityJsonMapper.INSTANCE.itemsToJson(items, total, consistent.second)

        return result
    }

    /**
     * Run [read] and pair its result with the store revision.
     * Retries up to three times while the revision changes, then falls back to a write transaction
     */
    private fun readConsistent(read: () -> Any?): Pair<Any?, Long> {
        // Optimistic read: the result holds only if the revision is the same before and after. For
        // example, with revision 42 before and 43 after, the read is retried.
        repeat(3) {
            val before = store.revision
            val result = read.invoke()
            if (store.revision == before) {
                return Pair(result, before)
            }
        }
        // After three changed reads, the last read runs inside a write transaction.
        return store.mutationHub.write { tx ->
            pairWithRevision(read, this, tx)
        }
    }

    /** Run [action], mapping sync errors to bridge errors: SYNC_EMPTY_STAGING when nothing was staged, SYNC_NOT_STARTED when no sync is in progress. */
    private fun runSync(serverId: String, action: () -> Any?): Any? {
        try {
            return action.invoke()
        } catch (e: SyncEmptyStagingException) {
            throw BridgeException( "SYNC_EMPTY_STAGING",
                e.message ?: "nothing staged for $serverId" )
        } catch (e: IllegalStateException) {
            // Matched on message text, so this mapping stops working if the sync manager words the
            // message differently. Any other IllegalStateException is rethrown unchanged.
            if (e.message?.contains("no sync in progress") == true) {
                throw BridgeException("SYNC_NOT_STARTED",
                        "no sync in progress for $serverId: call remoteSyncBegin first")
            }
            throw e
        }
    }

    /**
     * IDs of the tracks synced for a server id
     */
    private fun listRemoteTrackIds(serverId: String?, paging: PageArgs): List<String> {
        // sorted by id
        val query = if (serverId == null) {
            // ORDER BY id keeps LIMIT/OFFSET pages stable between calls.
            SimpleSQLiteQuery("SELECT id FROM track WHERE origin = 'remote' ORDER BY id LIMIT ? OFFSET ?",
                arrayOf<Any?>(paging.limit, paging.offset))
        } else {
            SimpleSQLiteQuery(
                "SELECT id FROM track WHERE origin = 'remote' AND server_id = ? ORDER BY id LIMIT ? OFFSET ?",
                arrayOf<Any?>(serverId, paging.limit, paging.offset))
        }
        store.database.query(query).use { cursor ->
            val ids = mutableListOf<String>()
            while (cursor.moveToNext()) {
                ids.add( cursor.getString(0) )
            }
            return ids.toList()
        }
    }

    /** Number of remote tracks, of all servers or of one server */
    private fun countRemoteTracks(serverId: String?): Int {
        val query = if (serverId == null) {
            SimpleSQLiteQuery("SELECT COUNT(*) FROM track WHERE origin = 'remote'")
        } else {
            SimpleSQLiteQuery("SELECT COUNT(*) FROM track WHERE origin = 'remote' AND server_id = ?",
                arrayOf<Any?>(serverId))
        }
        store.database.query(query).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }


    private fun readObjectArray(array: JSONArray?, name: String):  List<JSONObject?> {
        if (null == array) {
            return emptyList()
        }
        if (array.length() > 500) {
            PageArgs.fail("$name must have at most 500 entries")
        }
        val objects = ArrayList<JSONObject?>(array.length())
        for (i in 0 until array.length()) {
            objects.add(array.optJSONObject(i))
        }
        return objects
    }


    /**
     * Expand the rows into full track entries.
     * The provider map is loaded once per read
     */
    private fun buildTrackEntries(tracks: List<TrackEntity>): List<JSObject> {
        // Returns before any query when there are no tracks.
        if (tracks.isEmpty()) {
            return emptyList()
        }

        // Servers and lyrics are each loaded once for the whole page rather than once per track.
        val providers = HashMap<String, String>()
        for (server in store.database.sourceDao().servers()) {
            providers[server.id] = server.provider
        }
        val userDao = store.database.userDao()
        val userKeys = tracks.map { it.userKey }.distinct()
        val lyrics = HashMap<String, LyricsEntity>()
        for (row in userDao.getLyricsByKeys(userKeys)) {
            // When several lyrics rows share a userKey, the last one wins.
            lyrics[row.userKey] = row
        }

        val items = ArrayList<JSObject>(tracks.size)
        for (track in tracks) {
            val item = EntityJsonMapper.INSTANCE.trackToJsonFull(track, providers, lyrics[track.userKey])
            items.add(item)
        }

        return items
    }


    private fun okResult(): JSObject  {
        return JSObject().put("ok", true)
    }


    private fun readServerId(obj: JSONObject): String {
        return PageArgs.requireString("serverId", TrackJsonMapper.INSTANCE.stringField(obj, "serverId"))
    }

    private fun readToken(obj: JSONObject): String {
        return PageArgs.requireString("token", TrackJsonMapper.INSTANCE.stringField(obj, "token"))
    }

}
