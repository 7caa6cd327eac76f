package com.jalvirix.serversync

import android.content.Context
import androidx.startup.Initializer

/** Sets up the process's server sync ([LibraryReconciler]) at start-up, before the providers' initializers register. */
class ServerSyncInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        LibraryReconciler.start(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
