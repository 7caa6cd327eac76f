package com.jalvirix.librarydb.db;

/**
 * One row of the pending_op table, with one field per column in column order.
 */
public final class PendingOpEntity {
    private final long id;
    private final String serverId;
    private final String kind;
    private final String remoteId;
    private final String payload;
    private final long createdAt;
    private final int attempts;
    private final long nextAttemptAt;
    private final String lastError;
    private final String syncKey;

    public PendingOpEntity(long id, String serverId, String kind, String remoteId, String payload, long createdAt, int attempts, long nextAttemptAt, String lastError, String syncKey) {
        this.id = id;
        this.serverId = serverId;
        this.kind = kind;
        this.remoteId = remoteId;
        this.payload = payload;
        this.createdAt = createdAt;
        this.attempts = attempts;
        this.nextAttemptAt = nextAttemptAt;
        this.lastError = lastError;
        this.syncKey = syncKey;
    }

    public final long getId() {
        return this.id;
    }

    public final String getServerId() {
        return this.serverId;
    }

    public final String getKind() {
        return this.kind;
    }

    public final String getRemoteId() {
        return this.remoteId;
    }

    public final String getPayload() {
        return this.payload;
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    public final int getAttempts() {
        return this.attempts;
    }

    public final long getNextAttemptAt() {
        return this.nextAttemptAt;
    }

    public final String getLastError() {
        return this.lastError;
    }

    public final String getSyncKey() {
        return this.syncKey;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PendingOpEntity)) {
            return false;
        }
        PendingOpEntity other = (PendingOpEntity) object;
        return this.id == other.id
            && java.util.Objects.equals(this.serverId, other.serverId)
            && java.util.Objects.equals(this.kind, other.kind)
            && java.util.Objects.equals(this.remoteId, other.remoteId)
            && java.util.Objects.equals(this.payload, other.payload)
            && this.createdAt == other.createdAt
            && this.attempts == other.attempts
            && this.nextAttemptAt == other.nextAttemptAt
            && java.util.Objects.equals(this.lastError, other.lastError)
            && java.util.Objects.equals(this.syncKey, other.syncKey);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, serverId, kind, remoteId, payload, createdAt, attempts, nextAttemptAt, lastError, syncKey);
    }

    @Override
    public String toString() {
        return "PendingOpEntity(" + "id=" + this.id + ", " + "serverId=" + this.serverId + ", " + "kind=" + this.kind + ", " + "remoteId=" + this.remoteId + ", " + "payload=" + this.payload + ", " + "createdAt=" + this.createdAt + ", " + "attempts=" + this.attempts + ", " + "nextAttemptAt=" + this.nextAttemptAt + ", " + "lastError=" + this.lastError + ", " + "syncKey=" + this.syncKey + ")";
    }
}
