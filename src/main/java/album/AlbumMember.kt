package album

/** One `album_canon_member` row: an album key and one of the canonical album identities it holds. */
data class AlbumMember(val albumKey: String, val albumCanon: String)
