package com.lanrelor.exoplayerradio

/** Ignores the given store and yields null. */
internal object NoOpConsumer : (OfflineDownloadStore) -> Void? {
    /**
     * Always yields null and never reads the store.
     */
    override fun invoke(store: OfflineDownloadStore): Void? = null
}
