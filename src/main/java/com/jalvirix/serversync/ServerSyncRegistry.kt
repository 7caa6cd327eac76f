package com.jalvirix.serversync

import java.util.concurrent.CopyOnWriteArrayList

/** The native sync providers, in registration order; a provider registered again replaces the one of its id. */
object ServerSyncRegistry {
    private val providers = CopyOnWriteArrayList<ProviderEntry>()

    @Synchronized
    fun register(provider: ProviderEntry) {
        providers.removeAll { it.id == provider.id }
        providers.add(provider)
    }

    fun get(id: String): ProviderEntry? = providers.firstOrNull { it.id == id }

    fun find(id: String?): ProviderEntry? = id?.let(::get)

    fun all(): List<ProviderEntry> = providers.toList()
}
