package model

/** What [TrackResolver.resolve] derives from a record and its overrides: the derived columns of `track`. */
data class ResolvedTrack(
    val keys: TrackKeys,
    val originKind: String,
    val externalLibraryId: String?,
    val volumeId: String?,
    val displayTitle: String,
    val displayArtist: String?,
    val displayAlbumArtist: String?,
    val displayAlbum: String?,
    val displayGenre: String?,
    val displayYear: Int?,
    val displayTrackNo: Int?,
    val displayDiscNo: Int?,
    val displayComposer: String?,
    val titleSort: String,
    val artistSort: String,
    val albumSort: String,
    val trackArtistSort: String?,
    val titleLetter: String,
    val searchText: String,
    val titleSearch: String,
    val artistAlbumSearch: String,
    val playable: Boolean,
)
