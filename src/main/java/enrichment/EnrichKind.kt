package enrichment

/** What an enrichment pass fills in; [key] is the name the web layer sees. */
enum class EnrichKind(val key: String) {
    /** Covers of albums that have none, from the cover service. */
    COVERS("covers"),
    /** Covers of albums from the cover service, replacing the ones they have. */
    COVERS_FORCE("covers_force"),
    /** Genres from the genre service, by artist. */
    GENRES("genres"),
    /** Covers taken again from the pictures embedded in the local audio files. */
    REEXTRACT("reextract"),
}
