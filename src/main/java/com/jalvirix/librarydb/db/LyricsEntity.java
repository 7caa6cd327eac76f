/*
 * Immutable value for one lyrics row: a userKey, a json string and a userEdited flag. All three
 * are set once in the constructor and are the only inputs to equals, hashCode and toString, so two
 * instances with the same three values behave as one key in sets and maps.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the lyrics table, with one field per column in column order.
 */
public final class LyricsEntity {
    private final String userKey;
    private final String json;
    private final boolean userEdited;

    public LyricsEntity(String userKey, String json, boolean userEdited) {
        this.userKey = userKey;
        this.json = json;
        this.userEdited = userEdited;
    }

    public final String getUserKey() {
        return this.userKey;
    }

    public final String getJson() {
        return this.json;
    }

    public final boolean getUserEdited() {
        return this.userEdited;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LyricsEntity)) {
            return false;
        }
        LyricsEntity other = (LyricsEntity) object;
        // json is compared as exact text, so the same lyrics with different whitespace or key
        // order count as different rows.
        return java.util.Objects.equals(this.userKey, other.userKey)
            && java.util.Objects.equals(this.json, other.json)
            && this.userEdited == other.userEdited;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(userKey, json, userEdited);
    }

    @Override
    public String toString() {
        return "LyricsEntity(" + "userKey=" + this.userKey + ", " + "json=" + this.json + ", " + "userEdited=" + this.userEdited + ")";
    }
}
