package com.jalvirix.librarydb.sync

/** The sync of [serverId] was cancelled (its session was removed or replaced, or the server row is gone). */
class SyncCancelledException(val serverId: String) : IllegalStateException("sync cancelled: $serverId")
