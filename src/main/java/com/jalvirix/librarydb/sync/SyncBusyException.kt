package com.jalvirix.librarydb.sync

/** A sync of [serverId] could not start or finish because another one holds the server. */
class SyncBusyException(val serverId: String) : IllegalStateException("sync busy: $serverId")
