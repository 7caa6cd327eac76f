package com.jalvirix.serversync

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Hands every published [ServerStatus] to the listeners (the ServerSync plugin's "serverStatus" event). */
object SyncHub {
    private val listeners = CopyOnWriteArrayList<(ServerStatus) -> Unit>()

    fun addListener(listener: (ServerStatus) -> Unit) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: (ServerStatus) -> Unit) {
        listeners.remove(listener)
    }

    fun publish(status: ServerStatus) {
        // One failing listener must not keep the others from hearing of the change.
        for (listener in listeners) runCatching { listener(status) }
    }
}

/** The in-memory status of each provider; every change is published on [SyncHub]. */
object LiveSyncState {
    private val states = ConcurrentHashMap<String, ServerStatus>()
    private val authFailedAt = ConcurrentHashMap<String, Long>()

    fun get(providerId: String): ServerStatus? = states[providerId]

    fun put(status: ServerStatus) {
        states[status.providerId] = status
        SyncHub.publish(status)
    }

    fun progress(providerId: String, event: ProgressEvent) {
        val current = states[providerId] ?: return
        put(current.copy(progress = event))
    }

    /** A committed sync clears the last auth failure. */
    fun markCommitted(providerId: String) {
        authFailedAt.remove(providerId)
    }

    fun markAuthFailed(providerId: String, atMs: Long) {
        authFailedAt[providerId] = atMs
    }

    fun remove(providerId: String) {
        states.remove(providerId)
        authFailedAt.remove(providerId)
    }
}
