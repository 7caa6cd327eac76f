/*
 * Single-method contract that takes a byte array and returns a boolean result.
 */
package com.jalvirix.librarydb.db;

public interface ByteWriter {
    boolean write(byte[] bytes);
}
