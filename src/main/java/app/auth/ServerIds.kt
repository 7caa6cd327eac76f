package app.auth

/** Server ids of the Apple Music source; the same key the mapper stores tracks under. */
object ServerIds {
    fun forStorefront(storefront: String): String = AppleMusicMapper.INSTANCE.storageKey(storefront)
}
