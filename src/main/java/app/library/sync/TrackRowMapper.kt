package app.library.sync

import app.model.TrackRecord
import com.jalvirix.librarydb.db.RecomputeRow
import com.jalvirix.librarydb.db.TrackEntity
import com.jalvirix.librarydb.db.TrackUserEntity
import com.jalvirix.librarydb.db.Transaction
import folders.FolderBackfill
import model.ContentHasher
import model.ResolvedTrack
import model.TrackOverrides
import util.PathUtils

/**
 * Maps between the stored rows (`track`, `track_user`) and the import model: a track row back to
 * its source record, the override columns of a user row to [TrackOverrides], and a record with
 * its resolution to the row that is stored.
 */
object TrackRowMapper {
    @JvmStatic
    fun toOverrides(user: TrackUserEntity?): TrackOverrides? = overridesOf(user)

    @JvmStatic
    fun toRecord(track: TrackEntity): TrackRecord = app.library.sync.toRecord(track)

    /** The album planner reads the recompute rows as they are. */
    @JvmStatic
    fun map(row: RecomputeRow): RecomputeRow = row

    /** The user's edits carried by a user row (its overrides); null when it has none. */
    @JvmStatic
    fun userDataOf(user: TrackUserEntity): TrackOverrides? = overridesOf(user)

    @JvmStatic
    fun withUserData(user: TrackUserEntity, overrides: TrackOverrides): TrackUserEntity = applyOverrides(user, overrides)

    /** The user content a server track is built with: the overrides of its user row, if any. */
    @JvmStatic
    fun userContent(user: TrackUserEntity?): TrackOverrides? = overridesOf(user)

    /** Hash of [content] as stored in `overrides_hash`; null without overrides. */
    @JvmStatic
    fun userHash(content: TrackOverrides?): String? = hashOverrides(content)

    /**
     * The `remote_track_ready` row of a staged server track: the track row it becomes. Its album
     * key is the canonical album, which is what a stored track keeps while its canon is unchanged.
     */
    @JvmStatic
    fun readyRow(record: TrackRecord, resolved: ResolvedTrack, contentHash: String, overridesHash: String?): TrackEntity =
        buildTrackEntity(record, resolved, contentHash, overridesHash, resolved.keys.albumCanon)
}

/** The override columns of [user]; null when there is no row or every override is unset. */
fun overridesOf(user: TrackUserEntity?): TrackOverrides? {
    if (user == null) return null
    val overrides = TrackOverrides(
        title = user.titleOverride,
        artist = user.artistOverride,
        albumArtist = user.albumArtistOverride,
        album = user.albumOverride,
        genre = user.genreOverride,
        year = user.yearOverride,
        trackNo = user.trackNoOverride,
        discNo = user.discNoOverride,
        composer = user.composerOverride,
    )
    return if (overrides == TrackOverrides()) null else overrides
}

/** Replaces the override columns of [user] with [overrides]. */
fun applyOverrides(user: TrackUserEntity, overrides: TrackOverrides): TrackUserEntity = user.copy(
    titleOverride = overrides.title,
    artistOverride = overrides.artist,
    albumArtistOverride = overrides.albumArtist,
    albumOverride = overrides.album,
    genreOverride = overrides.genre,
    yearOverride = overrides.year,
    trackNoOverride = overrides.trackNo,
    discNoOverride = overrides.discNo,
    composerOverride = overrides.composer,
)

/** Hash stored as `overrides_hash`, so a track is rebuilt when its overrides change; null without overrides. */
fun hashOverrides(overrides: TrackOverrides?): String? {
    if (overrides == null || overrides == TrackOverrides()) return null
    return ContentHasher.hashFields(with(overrides) { listOf(title, artist, albumArtist, album, genre, year, trackNo, discNo, composer) })
}

/** The origin kind of a track's user data, with the provider of its server when it has one. */
fun originKindFor(tx: Transaction, track: TrackEntity): String = TrackUserData.originKindOf(tx, track)

/** User data of server tracks follows the server (its ratings come with each sync), so an import leaves it. */
fun isUserDataLocked(user: TrackUserEntity): Boolean = user.originKind?.startsWith("server:") == true

/** The source columns of a stored track as a record. A missing title is stored as "" and read back as null. */
fun toRecord(track: TrackEntity): TrackRecord = TrackRecord(
    id = track.id,
    origin = track.origin,
    title = track.title.ifEmpty { null },
    artist = track.artist,
    albumArtist = track.albumArtist,
    album = track.album,
    genre = track.genre,
    year = track.year,
    trackNo = track.trackNo,
    discNo = track.discNo,
    durationMs = track.durationMs,
    addedAt = track.addedAt,
    audioPath = track.audioPath,
    contentUri = track.sourceUri,
    documentId = track.documentId,
    sourceName = track.sourceName,
    sourceSize = track.sourceSize,
    sourceMtime = track.sourceMtime,
    sourceMime = track.sourceMime,
    fingerprint = track.fingerprint,
    externalLibraryId = track.externalLibraryId,
    externalStatus = track.externalStatus,
    serverId = track.serverId,
    remoteId = track.remoteId,
    remoteAlbumId = track.remoteAlbumId,
    remoteArtistId = track.remoteArtistId,
    remotePath = track.remotePath,
    providerExtra = track.providerExtra,
    codec = track.codec,
    container = track.container,
    sampleRate = track.sampleRate,
    bitDepth = track.bitDepth,
    bitrate = track.bitrate,
    channels = track.channels,
    lossless = track.lossless,
    audioMime = track.audioMime,
    coverHash = track.coverHash,
    coverUrl = track.coverUrl,
    sortTitle = track.sortTitle,
    sortArtist = track.sortArtist,
    sortAlbumArtist = track.sortAlbumArtist,
    sortAlbum = track.sortAlbum,
    compilation = track.compilation,
    composer = track.composer,
    rgTrackGain = track.rgTrackGain,
    rgTrackPeak = track.rgTrackPeak,
    rgAlbumGain = track.rgAlbumGain,
    rgAlbumPeak = track.rgAlbumPeak,
    extraJson = track.extraJson,
    mediaStoreId = track.mediastoreId,
    mediaKind = track.mediaKind,
)

/**
 * The row stored for [record] resolved as [resolved]. Its folder is where its document lies under
 * [treeUri], its library's tree (empty without one); rebuilds copy the previous row's folder.
 */
fun buildTrackEntity(
    record: TrackRecord,
    resolved: ResolvedTrack,
    contentHash: String?,
    overridesHash: String?,
    albumKey: String,
    treeUri: String? = null,
): TrackEntity {
    val keys = resolved.keys
    val folderPath = FolderBackfill.folderOf(treeUri, record.documentId)
    return TrackEntity(
        id = record.id,
        origin = record.origin,
        title = record.title ?: "",
        artist = record.artist,
        albumArtist = record.albumArtist,
        album = record.album,
        genre = record.genre,
        year = record.year,
        trackNo = record.trackNo,
        discNo = record.discNo,
        durationMs = record.durationMs,
        addedAt = record.addedAt ?: 0L,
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
        albumKey = albumKey,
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
        overridesHash = overridesHash,
        extraJson = record.extraJson,
        volumeId = resolved.volumeId,
        mediastoreId = record.mediaStoreId,
        mediaKind = record.mediaKind,
        folderPath = folderPath,
        folderKey = folderPath?.let { PathUtils.toKey(it) },
        trackArtistKey = keys.trackArtistKey,
        trackArtistSort = resolved.trackArtistSort,
    )
}
