/*
 * Immutable pair of a first letter and a row count, one entry of the letter indexes that
 * OfflineDaoImpl builds. Both fields are fixed by the constructor and are the only inputs to
 * equals, hashCode and toString.
 */
package com.jalvirix.librarydb.db;

/**
 * A first letter and how many rows start with it.
 */
public final class LetterCount {
    private final String letter;
    private final int count;

    public LetterCount(String letter, int count) {
        this.letter = letter;
        this.count = count;
    }

    public final String getLetter() {
        return this.letter;
    }

    public final int getCount() {
        return this.count;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LetterCount)) {
            return false;
        }
        LetterCount other = (LetterCount) object;
        // Both fields must match, so ('a', 3) and ('a', 4) are different values. Objects.equals
        // lets two null letters compare equal.
        return java.util.Objects.equals(this.letter, other.letter)
            && this.count == other.count;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(letter, count);
    }

    @Override
    public String toString() {
        return "LetterCount(" + "letter=" + this.letter + ", " + "count=" + this.count + ")";
    }
}
