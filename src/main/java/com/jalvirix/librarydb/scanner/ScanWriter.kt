package com.jalvirix.librarydb.scanner

import app.model.TrackRecord
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.db.TrackEntity
import model.ContentHasher
import model.TrackResolver

/**
 * What a finished scan writes to the track table, one store transaction per call. Rows are built
 * the way the library's own upsert builds them (normalized record, resolved keys and display
 * columns, content hash; the stored album key and added time survive while they still apply).
 */
internal class ScanWriter(private val store: LibraryStore, private val clock: () -> Long) {

    /** Writes [records]; a record whose content hash is unchanged is skipped. Returns the rows written. */
    fun upsert(records: List<TrackRecord>): Int = if (records.isEmpty()) 0 else store.mutationHub.write { tx ->
        val dao = tx.database.trackDao()
        val now = clock()
        val rows = ArrayList<TrackEntity>()
        for (record in records.map { TrackResolver.normalize(it) }.associateBy { it.id }.values) {
            val existing = dao.findById(record.id)
            val contentHash = ContentHasher.hash(record)
            if (existing != null && existing.contentHash == contentHash) continue
            rows.add(build(record, existing, contentHash, now))
        }
        if (rows.isNotEmpty()) {
            dao.upsertAll(rows)
            tx.markChanged("tracks")
        }
        rows.size
    }

    /** Deletes the tracks with these ids; returns how many went. */
    fun remove(ids: List<String>): Int = if (ids.isEmpty()) 0 else store.mutationHub.write { tx ->
        val deleted = tx.database.trackDao().deleteByIds(ids)
        if (deleted > 0) tx.markChanged("tracks")
        deleted
    }

    private fun build(record: TrackRecord, existing: TrackEntity?, contentHash: String, now: Long): TrackEntity {
        val resolved = TrackResolver.resolve(record, null)
        val keys = resolved.keys
        return TrackEntity(
            id = record.id,
            origin = record.origin,
            title = record.title ?: resolved.displayTitle,
            artist = record.artist,
            albumArtist = record.albumArtist,
            album = record.album,
            genre = record.genre,
            year = record.year,
            trackNo = record.trackNo,
            discNo = record.discNo,
            durationMs = record.durationMs,
            addedAt = existing?.addedAt ?: record.addedAt ?: now,
            audioPath = record.audioPath,
            sourceUri = record.contentUri,
            documentId = record.documentId,
            sourceName = record.sourceName,
            sourceSize = record.sourceSize,
            sourceMtime = record.sourceMtime,
            sourceMime = record.sourceMime,
            fingerprint = record.fingerprint,
            externalLibraryId = resolved.externalLibraryId,
            externalStatus = record.externalStatus,
            serverId = record.serverId,
            remoteId = record.remoteId,
            remoteAlbumId = record.remoteAlbumId,
            remoteArtistId = record.remoteArtistId,
            remotePath = record.remotePath,
            providerExtra = record.providerExtra,
            contentHash = contentHash,
            codec = record.codec,
            container = record.container,
            sampleRate = record.sampleRate,
            bitDepth = record.bitDepth,
            bitrate = record.bitrate,
            channels = record.channels,
            lossless = record.lossless,
            audioMime = record.audioMime,
            coverHash = record.coverHash,
            coverUrl = record.coverUrl,
            sortTitle = record.sortTitle,
            sortArtist = record.sortArtist,
            sortAlbumArtist = record.sortAlbumArtist,
            sortAlbum = record.sortAlbum,
            compilation = record.compilation,
            composer = record.composer,
            rgTrackGain = record.rgTrackGain,
            rgTrackPeak = record.rgTrackPeak,
            rgAlbumGain = record.rgAlbumGain,
            rgAlbumPeak = record.rgAlbumPeak,
            userKey = keys.userKey,
            matchKey = keys.matchKey,
            albumCanon = keys.albumCanon,
            // The stored album key stays while the canonical album is unchanged.
            albumKey = if (existing != null && existing.albumCanon == keys.albumCanon) existing.albumKey else keys.albumCanon,
            albumTitleKey = keys.albumTitleKey,
            artistKey = keys.artistKey,
            genreKey = keys.genreKey,
            composerKey = keys.composerKey,
            titleSort = resolved.titleSort,
            artistSort = resolved.artistSort,
            albumSort = resolved.albumSort,
            titleLetter = resolved.titleLetter,
            searchText = resolved.searchText,
            playable = resolved.playable,
            titleSearch = resolved.titleSearch,
            artistAlbumSearch = resolved.artistAlbumSearch,
            displayTitle = resolved.displayTitle,
            displayArtist = resolved.displayArtist,
            displayAlbumArtist = resolved.displayAlbumArtist,
            displayAlbum = resolved.displayAlbum,
            displayGenre = resolved.displayGenre,
            displayYear = resolved.displayYear,
            displayTrackNo = resolved.displayTrackNo,
            displayDiscNo = resolved.displayDiscNo,
            displayComposer = resolved.displayComposer,
            // Built without the user's overrides, so no overrides hash is stored.
            overridesHash = null,
            extraJson = record.extraJson,
            volumeId = resolved.volumeId,
            mediastoreId = record.mediaStoreId,
            mediaKind = record.mediaKind,
            folderPath = existing?.folderPath,
            folderKey = existing?.folderKey,
            trackArtistKey = keys.trackArtistKey,
            trackArtistSort = resolved.trackArtistSort,
        )
    }
}
