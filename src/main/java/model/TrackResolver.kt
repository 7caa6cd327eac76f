package model

import app.model.SortKeyBuilder
import app.model.TrackRecord
import java.net.URLDecoder
import java.text.Normalizer
import java.util.Locale
import text.TextNormalizer

/**
 * Keys and derived columns of import records. A local track's user key is "t:" plus its file key
 * ("f:<volume>:<path>", lower case, as the scanner names files) when its document tells the file,
 * else "t:" plus its id; a server track's is "r:<server>:<item>". So re-importing a file under
 * another id keeps its user data, and a relinked file moves to the key of its new place.
 */
object TrackResolver {
    private const val KEY_SEPARATOR = "\u001f"
    private val ORIGINS = setOf("internal", "external", "remote")

    /** Trims text (blank becomes null), lower-cases the origin (unknown ones become "internal"), drops non-positive numbers. */
    fun normalize(record: TrackRecord): TrackRecord {
        val origin = record.origin.trim().lowercase(Locale.ROOT).let { if (it in ORIGINS) it else "internal" }
        return record.copy(
            id = record.id.trim(),
            origin = origin,
            title = clean(record.title),
            artist = clean(record.artist),
            albumArtist = clean(record.albumArtist),
            album = clean(record.album),
            genre = clean(record.genre),
            year = positive(record.year),
            trackNo = positive(record.trackNo),
            discNo = positive(record.discNo),
            durationMs = positive(record.durationMs),
            addedAt = positive(record.addedAt),
            audioPath = clean(record.audioPath),
            contentUri = clean(record.contentUri),
            documentId = clean(record.documentId),
            sourceName = clean(record.sourceName),
            sourceSize = positive(record.sourceSize),
            sourceMtime = positive(record.sourceMtime),
            sourceMime = clean(record.sourceMime),
            externalLibraryId = clean(record.externalLibraryId),
            externalStatus = clean(record.externalStatus)?.lowercase(Locale.ROOT),
            serverId = clean(record.serverId),
            remoteId = clean(record.remoteId),
            sortTitle = clean(record.sortTitle),
            sortArtist = clean(record.sortArtist),
            sortAlbumArtist = clean(record.sortAlbumArtist),
            sortAlbum = clean(record.sortAlbum),
            composer = clean(record.composer),
            mediaKind = clean(record.mediaKind)?.lowercase(Locale.ROOT),
        )
    }

    fun userKeyOf(record: TrackRecord): String {
        if (record.origin == "remote" || record.id.startsWith("remote:")) {
            // "remote:<provider>:<server>:<item>" keeps "<server>:<item>", as DetachedKeys reads it back.
            val rest = record.id.removePrefix("remote:").substringAfter(':', "")
            if (record.id.startsWith("remote:") && rest.indexOf(':') > 0 && !rest.endsWith(":")) return "r:$rest"
            if (record.serverId != null && record.remoteId != null) return "r:${record.serverId}:${record.remoteId}"
            return "t:" + record.id
        }
        val fileKey = fileKeyOf(record.documentId) ?: fileKeyOf(record.contentUri)
        return "t:" + (fileKey ?: record.id)
    }

    fun resolve(record: TrackRecord, overrides: TrackOverrides?, libraryId: String? = null): ResolvedTrack {
        val title = clean(overrides?.title) ?: record.title ?: record.sourceName?.substringBeforeLast('.')?.let(::clean) ?: record.id
        val artist = clean(overrides?.artist) ?: record.artist
        val albumArtist = clean(overrides?.albumArtist) ?: record.albumArtist
        val album = clean(overrides?.album) ?: record.album
        val genre = clean(overrides?.genre) ?: record.genre
        val composer = clean(overrides?.composer) ?: record.composer
        // Source sort tags name the source's tags; an overridden value sorts by itself.
        val titleSort = TextNormalizer.sortKey(if (overrides?.title != null) title else record.sortTitle ?: title)
        val trackArtistSort = (if (overrides?.artist != null) artist else record.sortArtist ?: artist)?.let(TextNormalizer::sortKey)
        val albumArtistSort = if (overrides?.albumArtist != null) albumArtist else record.sortAlbumArtist ?: albumArtist
        val albumSort = TextNormalizer.sortKey(if (overrides?.album != null) album else record.sortAlbum ?: album)

        val albumTitleKey = keyOf(album) ?: ""
        val trackArtistKey = keyOf(artist)
        // The album's artist: the album artist tag, else the track artist. A compilation without
        // an album artist groups by title alone, so its tracks by many artists stay one album.
        val artistKey = keyOf(albumArtist) ?: trackArtistKey
        val canonArtist = keyOf(albumArtist) ?: if (record.compilation) "" else trackArtistKey ?: ""
        val keys = TrackKeys(
            userKey = userKeyOf(record),
            matchKey = matchKeyOf(record),
            albumCanon = albumTitleKey + KEY_SEPARATOR + canonArtist,
            albumTitleKey = albumTitleKey,
            artistKey = artistKey,
            trackArtistKey = trackArtistKey,
            genreKey = keyOf(genre),
            composerKey = keyOf(composer),
        )
        return ResolvedTrack(
            keys = keys,
            originKind = SortKeyBuilder.build(record, null),
            externalLibraryId = record.externalLibraryId ?: libraryId,
            volumeId = volumeOf(record),
            displayTitle = title,
            displayArtist = artist,
            displayAlbumArtist = albumArtist,
            displayAlbum = album,
            displayGenre = genre,
            displayYear = overrides?.year ?: record.year,
            displayTrackNo = overrides?.trackNo ?: record.trackNo,
            displayDiscNo = overrides?.discNo ?: record.discNo,
            displayComposer = composer,
            titleSort = titleSort,
            artistSort = TextNormalizer.sortKey(albumArtistSort ?: artist),
            albumSort = albumSort,
            trackArtistSort = trackArtistSort,
            titleLetter = letterOf(titleSort),
            searchText = searchOf(title, artist, albumArtist, album, composer),
            titleSearch = searchOf(title),
            artistAlbumSearch = searchOf(artist, albumArtist, album),
            playable = isPlayable(record),
        )
    }

    private fun clean(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() }

    private fun positive(n: Int?): Int? = n?.takeIf { it > 0 }

    private fun positive(n: Long?): Long? = n?.takeIf { it > 0L }

    /** Folded, trimmed text; null when nothing is left. */
    private fun keyOf(s: String?): String? = s?.let { TextNormalizer.normalize(it).trim() }?.takeIf { it.isNotEmpty() }

    /** Title, artist and album of the source tags; the same song from another import meets here. */
    private fun matchKeyOf(record: TrackRecord): String? {
        val title = keyOf(record.title) ?: return null
        return listOf(title, keyOf(record.artist) ?: "", keyOf(record.album) ?: "").joinToString(KEY_SEPARATOR)
    }

    private fun searchOf(vararg parts: String?): String =
        TextNormalizer.normalize(parts.filterNotNull().joinToString(" ")).trim()

    /** The index letter of a sort key: its first letter, or "#" for digits, signs and empty keys. */
    fun letterOf(sortKey: String): String {
        val first = sortKey.firstOrNull() ?: return "#"
        return if (Character.isLetter(first)) first.toString() else "#"
    }

    private fun isPlayable(record: TrackRecord): Boolean {
        if (record.mediaKind == "hidden") return false
        return when (record.origin) {
            "remote" -> record.remoteId != null || record.id.startsWith("remote:")
            "external" -> record.externalStatus == null || record.externalStatus == "available"
            else -> true
        }
    }

    private fun volumeOf(record: TrackRecord): String? {
        val key = fileKeyOf(record.documentId) ?: fileKeyOf(record.contentUri) ?: return null
        return key.removePrefix("f:").substringBefore(':')
    }

    /**
     * "f:<volume>:<path>" of a SAF document id ("primary:Music/a.mp3"), an external-storage
     * document URI, or a key already in that form. Legacy "mediastore:" refs and other URIs have none.
     */
    private fun fileKeyOf(value: String?): String? {
        val s = value?.trim() ?: return null
        if (s.startsWith("f:")) return s.lowercase(Locale.ROOT)
        val documentId = if (s.startsWith("content://", ignoreCase = true)) {
            if (!s.substring(10).startsWith("com.android.externalstorage.documents/", ignoreCase = true)) return null
            val encoded = s.substringAfter("/document/", "").substringBefore('?').substringBefore('#')
            if (encoded.isEmpty()) return null
            try {
                URLDecoder.decode(encoded.replace("+", "%2B"), "UTF-8")
            } catch (e: IllegalArgumentException) {
                return null
            }
        } else {
            if (s.contains("://") || s.startsWith("mediastore:")) return null
            s
        }
        val colon = documentId.indexOf(':')
        val path = documentId.substring(colon + 1).trim('/')
        if (colon <= 0 || path.isEmpty()) return null
        return "f:" + Normalizer.normalize(documentId.substring(0, colon) + ":" + path, Normalizer.Form.NFC).lowercase(Locale.ROOT)
    }
}
