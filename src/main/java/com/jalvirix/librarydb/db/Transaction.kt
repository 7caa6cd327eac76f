package com.jalvirix.librarydb.db

/** Some callers name the transaction handle DatabaseTransaction; it is the same type. */
typealias DatabaseTransaction = Transaction

/**
 * The handle a [TransactionRunner] passes to each write block. The block records what it changed;
 * after the outermost transaction the runner turns that into revision bumps and one
 * [LibraryChange] for the listeners.
 */
class Transaction(val database: LibraryDatabase) {
    /** Change kinds recorded by the block ("tracks", "albums", "ratings", ...), in order. */
    val changedTables = LinkedHashSet<String>()

    /** Album keys recorded with the changes. */
    val changedKeys = LinkedHashSet<String>()

    private var library = false
    private var userData = false

    fun libraryChanged(): Boolean = library

    fun userDataChanged(): Boolean = userData

    /**
     * Marks library data changed. A [kind] is reported to listeners and, unless it is a non-content
     * kind, advances content_revision; [keys] are the album keys it touched.
     */
    @JvmOverloads
    fun markChanged(kind: String? = null, keys: Collection<String>? = null) {
        library = true
        if (kind != null) changedTables.add(kind)
        if (keys != null) changedKeys.addAll(keys)
    }

    /** Marks user data changed, which advances user_data_revision and schedules a backup. */
    fun markUserDataChanged() {
        userData = true
    }
}
