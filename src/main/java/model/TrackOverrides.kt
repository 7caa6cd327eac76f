package model

/** The user's tag overrides of one track (the `*_override` columns of `track_user`); null keeps the source value. */
data class TrackOverrides(
    val title: String? = null,
    val artist: String? = null,
    val albumArtist: String? = null,
    val album: String? = null,
    val genre: String? = null,
    val year: Int? = null,
    val trackNo: Int? = null,
    val discNo: Int? = null,
    val composer: String? = null,
)
