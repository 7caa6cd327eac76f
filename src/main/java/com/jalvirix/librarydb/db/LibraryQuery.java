/*
 * Declares one abstract query that returns an untyped List of items.
 */
package com.jalvirix.librarydb.db;

import java.util.List;

public abstract class LibraryQuery {
    public abstract List queryItems(String uri, String query, long limit);
}
