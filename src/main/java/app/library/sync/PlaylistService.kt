package app.library.sync

import com.jalvirix.librarydb.db.ExternalLibraryEntity
import com.jalvirix.librarydb.db.ImportedPlaylistFileEntity
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.db.LyricsEntity
import com.jalvirix.librarydb.db.PlaylistEntity
import com.jalvirix.librarydb.db.Transaction
import java.util.UUID
import kotlin.math.roundToLong

/**
 * Playlist edits and the per-track user actions of the bridge. Playlist items are user keys, so an
 * entry survives a re-import of its track; track ids are turned into keys by [LibraryTrackSync].
 */
internal class PlaylistService(
    private val store: LibraryStore,
    private val tracks: LibraryTrackSync,
    private val clock: () -> Long,
) {
    fun setFavorite(trackId: String, favorite: Boolean): Boolean = tracks.setFavorite(trackId, favorite)

    fun setRating(trackId: String, stars: Int): Boolean = tracks.setRating(trackId, stars)

    /** The position comes in seconds and is stored in milliseconds. */
    fun setPosition(trackId: String, seconds: Double): Boolean = tracks.setPosition(trackId, (seconds * 1000.0).roundToLong())

    /** Records a play at [at]: one more play, and the last-played time moves forward to [at]. */
    fun touch(trackId: String, at: Long): Boolean = store.mutationHub.write { tx ->
        val track = tx.database.trackDao().findById(trackId) ?: return@write false
        val user = TrackUserData.getOrCreateUserData(tx, track).first
        tx.database.userDao().upsert(
            user.copy(playCount = user.playCount + 1, lastPlayedAt = maxOf(user.lastPlayedAt, at), updatedAt = clock()),
        )
        tx.markUserDataChanged()
        tx.markChanged("user_data")
        true
    }

    /** A new manual playlist named [name] (blank names become ""). */
    fun create(name: String?): PlaylistEntity = store.mutationHub.write { tx ->
        val now = clock()
        val playlist = PlaylistEntity(UUID.randomUUID().toString(), "manual", name?.trim() ?: "", null, now, now)
        tx.database.playlistDao().insert(playlist)
        tracks.notifyPlaylistChanged(tx, playlist.kind)
        playlist
    }

    /** Renames the playlist; null when it does not exist or [name] is blank. */
    fun rename(id: String, name: String?): PlaylistEntity? = store.mutationHub.write { tx ->
        val dao = tx.database.playlistDao()
        val playlist = dao.findById(id) ?: return@write null
        val trimmed = name?.trim().orEmpty()
        if (trimmed.isEmpty()) return@write null
        if (trimmed == playlist.name) return@write playlist
        val renamed = playlist.copy(name = trimmed, updatedAt = clock())
        dao.update(renamed)
        tracks.notifyPlaylistChanged(tx, playlist.kind)
        renamed
    }

    fun delete(id: String): Boolean = tracks.deletePlaylistById(id)

    /**
     * Stores the playlist [key] with these tracks in this order, creating it when missing. False
     * when nothing differs from what is stored.
     */
    fun save(key: String, kind: String, name: String, trackIds: List<String>, createdAt: Long?, updatedAt: Long?): Boolean =
        store.mutationHub.write { tx ->
            val dao = tx.database.playlistDao()
            val existing = dao.findById(key)
            val keys = tracks.resolveUserKeys(tx, trackIds)
            if (existing != null && existing.kind == kind && existing.name == name && dao.itemUserKeys(key) == keys) {
                return@write false
            }
            val now = clock()
            val playlist = PlaylistEntity(key, kind, name, existing?.serverId, createdAt ?: existing?.createdAt ?: now, updatedAt ?: now)
            if (existing == null) dao.insert(playlist) else dao.update(playlist)
            dao.replaceTracks(key, keys)
            tracks.notifyPlaylistChanged(tx, kind)
            true
        }

    /** Appends the tracks; returns how many were added, or -1 when the playlist does not exist. */
    fun addTracks(id: String, trackIds: List<String>): Int = store.mutationHub.write { tx ->
        val dao = tx.database.playlistDao()
        val playlist = dao.findById(id) ?: return@write -1
        val keys = tracks.resolveUserKeys(tx, trackIds)
        if (keys.isEmpty()) return@write 0
        dao.replaceTracks(id, dao.itemUserKeys(id) + keys)
        dao.update(playlist.copy(updatedAt = clock()))
        tracks.notifyPlaylistChanged(tx, playlist.kind)
        keys.size
    }

    fun replaceTracks(id: String, trackIds: List<String>): Boolean = tracks.setPlaylistTracks(id, trackIds)

    fun removeTrack(id: String, trackId: String): Boolean = tracks.removeFromPlaylist(id, listOf(trackId))

    /**
     * Moves the track's first entry by [delta] places (negative is up), stopping at either end.
     * False when the playlist or the entry is missing or the entry does not move.
     */
    fun moveTrack(id: String, trackId: String, delta: Int): Boolean = store.mutationHub.write { tx ->
        val dao = tx.database.playlistDao()
        val playlist = dao.findById(id) ?: return@write false
        val key = userKeyOf(tx, trackId) ?: return@write false
        val items = dao.itemUserKeys(id).toMutableList()
        val from = items.indexOf(key)
        if (from < 0) return@write false
        val to = (from.toLong() + delta).coerceIn(0L, (items.size - 1).toLong()).toInt()
        if (to == from) return@write false
        items.add(to, items.removeAt(from))
        dao.replaceTracks(id, items)
        dao.update(playlist.copy(updatedAt = clock()))
        tracks.notifyPlaylistChanged(tx, playlist.kind)
        true
    }

    /**
     * Stores the lyrics of the track's user row, or deletes them when [json] is null. False when
     * the id resolves to no user key or nothing changes.
     */
    fun setLyrics(trackId: String, json: String?, userEdited: Boolean): Boolean = store.mutationHub.write { tx ->
        val key = userKeyOf(tx, trackId) ?: return@write false
        putLyrics(tx, key, json, userEdited)
    }

    /** Applies each write as [setLyrics] does, in one transaction; returns how many changed. */
    fun writeLyrics(writes: List<LyricsWrite>): Int {
        if (writes.isEmpty()) return 0
        return store.mutationHub.write { tx ->
            writes.count { write ->
                val key = userKeyOf(tx, write.trackId)
                key != null && putLyrics(tx, key, write.json, write.userEdited)
            }
        }
    }

    private fun putLyrics(tx: Transaction, userKey: String, json: String?, userEdited: Boolean): Boolean {
        val dao = tx.database.userDao()
        val current = dao.getLyrics(userKey)
        if (json == null) {
            if (current == null) return false
            dao.deleteLyrics(userKey)
        } else {
            val next = LyricsEntity(userKey, json, userEdited)
            if (next == current) return false
            dao.insertLyrics(next)
        }
        tx.markChanged("lyrics")
        // User-edited lyrics are part of the user data backup.
        if (userEdited || current?.userEdited == true) tx.markUserDataChanged()
        return true
    }

    /** Deletes every stored lyrics row (the plugin's clearAllLyrics); returns how many. */
    fun clearAllLyrics(): Int = store.mutationHub.write { tx ->
        val db = tx.database.openHelper.writableDatabase
        val edited = db.query("SELECT COUNT(*) FROM lyrics WHERE user_edited = 1").use { it.moveToFirst() && it.getInt(0) > 0 }
        val deleted = db.delete("lyrics", null, null)
        if (deleted > 0) {
            tx.markChanged("lyrics")
            if (edited) tx.markUserDataChanged()
        }
        deleted
    }

    /** Stores the external library row; false when the same row is already stored. */
    fun addLibrary(library: ExternalLibraryEntity): Boolean = store.mutationHub.write { tx ->
        val dao = tx.database.sourceDao()
        if (dao.externalLibrary(library.id) == library) return@write false
        dao.upsertExternalLibrary(library)
        tx.markChanged("sources")
        true
    }

    /** Deletes the external library row [id] (its tracks are deleted apart); false when there is none. */
    fun removeExternalLibrary(id: String): Boolean = store.mutationHub.write { tx ->
        val dao = tx.database.sourceDao()
        dao.externalLibrary(id) ?: return@write false
        dao.deleteExternalLibrary(id)
        tx.markChanged("sources")
        true
    }

    fun saveImportedPlaylistFile(file: ImportedPlaylistFileEntity) {
        store.mutationHub.write { tx ->
            tx.database.playlistDao().insertImportedFile(file)
            tx.markChanged("playlists")
            tx.markUserDataChanged()
        }
    }

    /**
     * Appends the track to the On-The-Go list ("otg"), creating the list when missing (the
     * plugin's addToOnTheGo). False when the id resolves to no user key.
     */
    fun addToOnTheGo(trackId: String): Boolean = store.mutationHub.write { tx ->
        val keys = tracks.resolveUserKeys(tx, listOf(trackId))
        if (keys.isEmpty()) return@write false
        val dao = tx.database.playlistDao()
        val now = clock()
        val otg = dao.findById(OTG) ?: PlaylistEntity(OTG, OTG, "", null, now, now).also { dao.insert(it) }
        dao.replaceTracks(OTG, dao.itemUserKeys(OTG) + keys)
        dao.update(otg.copy(updatedAt = now))
        tracks.notifyPlaylistChanged(tx, OTG)
        true
    }

    /** Removes the track from the On-The-Go list (the plugin's removeFromOnTheGo). */
    fun removeFromOnTheGo(trackId: String): Boolean = tracks.removeFromPlaylist(OTG, listOf(trackId))

    /** Empties the On-The-Go list (the plugin's clearOnTheGo). */
    fun clearOnTheGo(): Boolean = tracks.clearOtgPlaylist()

    /**
     * Sets the external status of the given tracks and rebuilds them, since only "available"
     * external tracks are playable. True when a track changed.
     */
    fun setStatus(ids: List<String>, status: String): Boolean = store.mutationHub.write { tx ->
        val changed = tx.database.trackDao().findByIds(ids.distinct())
            .filter { it.externalStatus != status }
            .map { toRecord(it).copy(externalStatus = status) }
        changed.isNotEmpty() && tracks.upsertSources(changed).written > 0
    }

    /** The user key of a stored track, or of a remote id; creates no user data. */
    private fun userKeyOf(tx: Transaction, trackId: String): String? =
        tx.database.trackDao().findById(trackId)?.userKey ?: DetachedKeys.INSTANCE.parseRemote(trackId)?.userKey

    companion object {
        private const val OTG = "otg"

        /** The external statuses a track can be marked with. */
        fun statuses(): List<String> = listOf("available", "missing")
    }
}
