/*
 * Abstract class with no members, so subclasses inherit only Object's behaviour.
 */
package com.jalvirix.librarydb.db;

public abstract class ScanDbBase {
}
