/*
 * Immutable snapshot of one play_event row: which user key played which track, when it started,
 * how long it was listened to, and whether it completed or was skipped. All nine fields take part
 * in equals, hashCode and toString, so two rows are unequal as soon as any one column differs.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the play_event table, with one field per column in column order.
 */
public final class PlayEventEntity {
    private final long id;
    private final String userKey;
    private final String trackId;
    private final long startedAt;
    private final long listenedMs;
    /**
     * Boxed Long so an unknown duration stays null, while listenedMs is a primitive and always has
     * a value.
     */
    private final Long durationMs;
    private final boolean completed;
    private final boolean skipped;
    private final String context;

    /**
     * Takes the values in column order and checks none of them, so null text fields and a null
     * durationMs are stored as given.
     */
    public PlayEventEntity(long id, String userKey, String trackId, long startedAt, long listenedMs, Long durationMs, boolean completed, boolean skipped, String context) {
        this.id = id;
        this.userKey = userKey;
        this.trackId = trackId;
        this.startedAt = startedAt;
        this.listenedMs = listenedMs;
        this.durationMs = durationMs;
        this.completed = completed;
        this.skipped = skipped;
        this.context = context;
    }

    public final long getId() {
        return this.id;
    }

    public final String getUserKey() {
        return this.userKey;
    }

    public final String getTrackId() {
        return this.trackId;
    }

    public final long getStartedAt() {
        return this.startedAt;
    }

    public final long getListenedMs() {
        return this.listenedMs;
    }

    public final Long getDurationMs() {
        return this.durationMs;
    }

    public final boolean getCompleted() {
        return this.completed;
    }

    public final boolean getSkipped() {
        return this.skipped;
    }

    public final String getContext() {
        return this.context;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PlayEventEntity)) {
            return false;
        }
        PlayEventEntity other = (PlayEventEntity) object;
        // Primitives compare with ==, and the references and the boxed durationMs compare with
        // Objects.equals, so a null durationMs equals only another null.
        return this.id == other.id
            && java.util.Objects.equals(this.userKey, other.userKey)
            && java.util.Objects.equals(this.trackId, other.trackId)
            && this.startedAt == other.startedAt
            && this.listenedMs == other.listenedMs
            && java.util.Objects.equals(this.durationMs, other.durationMs)
            && this.completed == other.completed
            && this.skipped == other.skipped
            && java.util.Objects.equals(this.context, other.context);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the primitives and mixes all nine fields in declaration order, which
        // keeps it consistent with equals.
        return java.util.Objects.hash(id, userKey, trackId, startedAt, listenedMs, durationMs, completed, skipped, context);
    }

    @Override
    public String toString() {
        return "PlayEventEntity(" + "id=" + this.id + ", " + "userKey=" + this.userKey + ", " + "trackId=" + this.trackId + ", " + "startedAt=" + this.startedAt + ", " + "listenedMs=" + this.listenedMs + ", " + "durationMs=" + this.durationMs + ", " + "completed=" + this.completed + ", " + "skipped=" + this.skipped + ", " + "context=" + this.context + ")";
    }
}
