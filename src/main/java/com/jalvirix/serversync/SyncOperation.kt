package com.jalvirix.serversync

/**
 * Why a sync runs. FOREGROUND and PERIODIC may be skipped while the library is fresh; an empty
 * library turns FOREGROUND into FIRST_PULL; MANUAL and CONNECT always pull.
 */
enum class SyncOperation { MANUAL, FOREGROUND, CONNECT, FIRST_PULL, PERIODIC }
