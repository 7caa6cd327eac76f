package com.jalvirix.librarydb.sync

/** Nothing was staged for [serverId] while it still has tracks; applying would delete them all. */
class SyncEmptyStagingException(val serverId: String) : IllegalStateException("nothing staged for $serverId")
