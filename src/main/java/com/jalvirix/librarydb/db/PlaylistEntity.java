package com.jalvirix.librarydb.db;

/**
 * One row of the playlist table, with one field per column in column order.
 */
public final class PlaylistEntity {
    private final String id;
    private final String kind;
    private final String name;
    private final String serverId;
    private final long createdAt;
    private final long updatedAt;

    public PlaylistEntity(String id, String kind, String name, String serverId, long createdAt, long updatedAt) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.serverId = serverId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public final String getId() {
        return this.id;
    }

    public final String getKind() {
        return this.kind;
    }

    public final String getName() {
        return this.name;
    }

    public final String getServerId() {
        return this.serverId;
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    public final long getUpdatedAt() {
        return this.updatedAt;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PlaylistEntity)) {
            return false;
        }
        PlaylistEntity other = (PlaylistEntity) object;
        return java.util.Objects.equals(this.id, other.id)
            && java.util.Objects.equals(this.kind, other.kind)
            && java.util.Objects.equals(this.name, other.name)
            && java.util.Objects.equals(this.serverId, other.serverId)
            && this.createdAt == other.createdAt
            && this.updatedAt == other.updatedAt;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, kind, name, serverId, createdAt, updatedAt);
    }

    @Override
    public String toString() {
        return "PlaylistEntity(" + "id=" + this.id + ", " + "kind=" + this.kind + ", " + "name=" + this.name + ", " + "serverId=" + this.serverId + ", " + "createdAt=" + this.createdAt + ", " + "updatedAt=" + this.updatedAt + ")";
    }
}
