package com.jalvirix.librarydb.db

/** The sync code's name for the library store. */
internal typealias LibraryDatabase2 = LibraryStore
