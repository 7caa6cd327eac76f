/*
 * Wraps SQLiteStatement binds and reads so that Java null and SQL NULL map onto each other for
 * text and whole-number columns.
 */
package com.jalvirix.librarydb.db;

import androidx.sqlite.SQLiteStatement;

/** The null-aware binds and reads the DAO implementations share. */
final class Binding {
  private Binding() {
  }

  static void bindTextOrNull(final SQLiteStatement s, final int index, final String value) {
    if (value == null) {
      s.bindNull(index);
    } else {
      s.bindText(index, value);
    }
  }

  static void bindLongOrNull(final SQLiteStatement s, final int index, final Number value) {
    if (value == null) {
      s.bindNull(index);
    } else {
      // longValue truncates fractional numbers, so a Double of 2.9 binds as 2.
      s.bindLong(index, value.longValue());
    }
  }

  static String textOrNull(final SQLiteStatement s, final int index) {
    return s.isNull(index) ? null : s.getText(index);
  }

  static Integer intOrNull(final SQLiteStatement s, final int index) {
    // The int cast keeps only the low 32 bits, so a stored 4294967297 reads back as 1.
    return s.isNull(index) ? null : Integer.valueOf((int) s.getLong(index));
  }

  static Long longOrNull(final SQLiteStatement s, final int index) {
    return s.isNull(index) ? null : Long.valueOf(s.getLong(index));
  }
}
