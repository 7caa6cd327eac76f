package album

/** The albums planned for a set of title keys, their canon members, and the album key each track belongs to. */
class AlbumPlan(
    private val albums: List<AlbumInfo>,
    private val members: List<AlbumMember>,
    private val albumKeyByRecordId: Map<String, String>,
) {
    fun albums(): List<AlbumInfo> = albums

    fun members(): List<AlbumMember> = members

    /** Track id to planned album key; tracks left out keep their own. */
    fun albumKeyByRecordId(): Map<String, String> = albumKeyByRecordId
}
