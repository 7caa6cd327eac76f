/*
 * Carries a list of items together with a total count and a revision value.
 */
package com.jalvirix.librarydb.db

data class Page<T>(val items: List<T>, val total: Int, val revision: Long)
