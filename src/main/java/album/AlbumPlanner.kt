package album

import com.jalvirix.librarydb.db.RecomputeRow
import model.TrackResolver
import text.TextNormalizer

/**
 * Groups the tracks of some album title keys into albums. Each canonical album identity (title
 * key plus album artist key) is an album, except that under one title:
 * - tracks without an album artist join the only album that has one when their artist key starts
 *   with that album's artist key ("queen feat. x" joins "queen");
 * - with no album artist at all, tracks join the title's compilation (empty artist part).
 * An album keeps the key most of its tracks already carry, so keys stay stable across replans.
 * Only playable tracks make albums; unplayable ones follow their canon's album when it exists.
 */
object AlbumPlanner {
    private const val KEY_SEPARATOR = "\u001f"

    fun plan(rows: List<RecomputeRow>): AlbumPlan {
        val albums = ArrayList<AlbumInfo>()
        val members = ArrayList<AlbumMember>()
        val keyByCanon = HashMap<String, String>()
        val usedKeys = HashSet<String>()
        for ((titleKey, titleRows) in rows.filter { it.playable }.groupBy { it.albumTitleKey }) {
            val byCanon = titleRows.groupBy { it.albumCanon }
            for (group in mergeCanons(titleKey, byCanon)) {
                val groupRows = group.flatMap { byCanon.getValue(it) }
                val primaryRows = byCanon.getValue(group.first())
                val albumKey = mostCommon(
                    primaryRows.map { it.albumKey }.filter { it !in usedKeys && (it !in byCanon || it in group) },
                ) ?: group.first()
                usedKeys.add(albumKey)
                albums.add(albumOf(albumKey, titleKey, groupRows))
                for (canon in group) {
                    members.add(AlbumMember(albumKey, canon))
                    keyByCanon[canon] = albumKey
                }
            }
        }
        val albumKeyByRecordId = LinkedHashMap<String, String>()
        for (row in rows) {
            keyByCanon[row.albumCanon]?.let { albumKeyByRecordId[row.recordId] = it }
        }
        return AlbumPlan(albums, members, albumKeyByRecordId)
    }

    /** Canon groups of one title; the first canon of each group is the one its album is named after. */
    private fun mergeCanons(titleKey: String, byCanon: Map<String, List<RecomputeRow>>): List<List<String>> {
        val canons = byCanon.keys.toList()
        // Untitled tracks are never merged: the same missing title says nothing about the album.
        if (titleKey.isEmpty() || canons.size < 2) return canons.map { listOf(it) }
        val tagged = canons.filter { canon -> byCanon.getValue(canon).any { it.displayAlbumArtist != null } }
        val untagged = canons - tagged.toSet()
        val compilation = titleKey + KEY_SEPARATOR
        val host: String? = when {
            tagged.size == 1 -> tagged.single()
            tagged.isEmpty() && compilation in byCanon -> compilation
            else -> null
        }
        if (host == null) return canons.map { listOf(it) }
        val hostArtist = host.substringAfter(KEY_SEPARATOR)
        val joining = untagged.filter { canon ->
            canon != host && (hostArtist.isEmpty() || canon.substringAfter(KEY_SEPARATOR).startsWith(hostArtist))
        }
        return listOf(listOf(host) + joining) + (canons - joining.toSet() - host).map { listOf(it) }
    }

    private fun albumOf(albumKey: String, titleKey: String, rows: List<RecomputeRow>): AlbumInfo {
        val albumArtist = mostCommon(rows.mapNotNull { it.displayAlbumArtist })
        val trackArtists = rows.mapNotNull { it.displayArtist }
        val displayArtist = albumArtist ?: mostCommon(trackArtists) ?: ""
        val title = mostCommon(rows.mapNotNull { it.displayAlbum }) ?: ""
        val titleSort = mostCommon(rows.map { it.albumSort }.filter { it.isNotEmpty() }) ?: TextNormalizer.sortKey(title)
        val genre = mostCommon(rows.mapNotNull { it.displayGenre })
        // Cover: the first track in disc and track order with a local cover, else with any cover.
        val ordered = rows.sortedWith(
            compareBy<RecomputeRow>({ it.displayDiscNo ?: Int.MAX_VALUE }, { it.displayTrackNo ?: Int.MAX_VALUE }, { it.titleSort }, { it.recordId }),
        )
        val cover = ordered.firstOrNull { it.hasLocalCover } ?: ordered.firstOrNull { it.hasCover }
        val added = rows.map { it.addedAt }.filter { it > 0L }
        return AlbumInfo(
            albumKey = albumKey,
            title = title,
            titleKey = titleKey,
            displayArtist = displayArtist,
            multipleArtists = albumArtist == null && rows.mapNotNull { it.artistKey }.distinct().size > 1,
            year = mostCommon(rows.mapNotNull { it.displayYear }),
            trackCount = rows.size,
            durationMs = rows.sumOf { it.durationMs ?: 0L },
            coverTrackId = cover?.recordId,
            artistSort = mostCommon(rows.map { it.artistSort }.filter { it.isNotEmpty() }) ?: TextNormalizer.sortKey(displayArtist),
            titleSort = titleSort,
            titleLetter = TrackResolver.letterOf(titleSort),
            firstAddedAt = added.minOrNull(),
            genre = genre,
            genreSort = genre?.let(TextNormalizer::sortKey),
            lastAddedAt = added.maxOrNull(),
        )
    }

    /** The most frequent value; ties go to the smallest. Null for an empty list. */
    private fun <T : Comparable<T>> mostCommon(values: List<T>): T? =
        values.groupingBy { it }.eachCount().entries
            .sortedWith(compareByDescending<Map.Entry<T, Int>> { it.value }.thenBy { it.key })
            .firstOrNull()?.key
}
