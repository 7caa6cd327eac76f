package artwork

/** How an artwork lookup is served. AUTO serves the stored file as it is, whatever its format. */
enum class CacheMode {
    AUTO,
}
