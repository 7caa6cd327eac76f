package com.jalvirix.librarydb.db;

/**
 * One row of the sync_state table, with one field per column in column order.
 */
public final class SyncStateEntity {
    private final String serverId;
    private final long lastSyncAt;
    private final String lastError;
    private final String fingerprint;
    private final int trackCount;
    private final int playlistCount;

    public SyncStateEntity(String serverId, long lastSyncAt, String lastError, String fingerprint, int trackCount, int playlistCount) {
        this.serverId = serverId;
        this.lastSyncAt = lastSyncAt;
        this.lastError = lastError;
        this.fingerprint = fingerprint;
        this.trackCount = trackCount;
        this.playlistCount = playlistCount;
    }

    public final String getServerId() {
        return this.serverId;
    }

    public final long getLastSyncAt() {
        return this.lastSyncAt;
    }

    public final String getLastError() {
        return this.lastError;
    }

    public final String getFingerprint() {
        return this.fingerprint;
    }

    public final int getTrackCount() {
        return this.trackCount;
    }

    public final int getPlaylistCount() {
        return this.playlistCount;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof SyncStateEntity)) {
            return false;
        }
        SyncStateEntity other = (SyncStateEntity) object;
        return java.util.Objects.equals(this.serverId, other.serverId)
            && this.lastSyncAt == other.lastSyncAt
            && java.util.Objects.equals(this.lastError, other.lastError)
            && java.util.Objects.equals(this.fingerprint, other.fingerprint)
            && this.trackCount == other.trackCount
            && this.playlistCount == other.playlistCount;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(serverId, lastSyncAt, lastError, fingerprint, trackCount, playlistCount);
    }

    @Override
    public String toString() {
        return "SyncStateEntity(" + "serverId=" + this.serverId + ", " + "lastSyncAt=" + this.lastSyncAt + ", " + "lastError=" + this.lastError + ", " + "fingerprint=" + this.fingerprint + ", " + "trackCount=" + this.trackCount + ", " + "playlistCount=" + this.playlistCount + ")";
    }
}
