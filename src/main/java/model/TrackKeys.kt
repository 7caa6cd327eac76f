package model

/**
 * The keys that tie a track to its user data and browse rows. [userKey] survives re-imports of
 * the same file or server item, [matchKey] lets a new user key adopt orphaned user data,
 * [albumCanon] groups tracks into albums (title key plus album artist key).
 */
data class TrackKeys(
    val userKey: String,
    val matchKey: String?,
    val albumCanon: String,
    val albumTitleKey: String,
    val artistKey: String?,
    val trackArtistKey: String?,
    val genreKey: String?,
    val composerKey: String?,
)
