/*
 * Immutable value that holds a non-null letter string and two ints, row and count, with equality,
 * hashing and a text form built from all three fields, like a Kotlin data class.
 */
package com.jalvirix.librarydb.db;

import kotlin.jvm.internal.Intrinsics;

public final class LetterStart {
    private final String letter;
    private final int row;
    private final int count;

    public LetterStart(String letter, int row, int count) {
        // A null letter throws here, before any field is set, so equals and hashCode can use
        // letter without null checks.
        Intrinsics.checkNotNullParameter(letter, "letter");
        this.letter = letter;
        this.row = row;
        this.count = count;
    }

    public final String getLetter() {
        return letter;
    }

    public final int getRow() {
        return row;
    }

    public final int getCount() {
        return count;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LetterStart)) return false;
        LetterStart that = (LetterStart) other;
        return Intrinsics.areEqual(this.letter, that.letter) && this.row == that.row && this.count == that.count;
    }

    @Override
    public int hashCode() {
        // Combines the fields in declaration order with multiplier 31, so two values that are
        // equal always get the same hash.
        int result = letter.hashCode();
        result = 31 * result + Integer.hashCode(this.row);
        result = 31 * result + Integer.hashCode(this.count);
        return result;
    }

    @Override
    public String toString() {
        return "LetterStart(letter=" + letter + ", row=" + row + ", count=" + count + ")";
    }
}
