package com.jalvirix.librarydb.db;

/**
 * One row of the remote_track_ready table. Its columns are exactly the track table's, so the row
 * holds a whole TrackEntity.
 */
public final class RemoteTrackReadyEntity {
    private final TrackEntity track;

    public RemoteTrackReadyEntity(TrackEntity track) {
        this.track = track;
    }

    public final TrackEntity getTrack() {
        return this.track;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof RemoteTrackReadyEntity)) {
            return false;
        }
        return java.util.Objects.equals(this.track, ((RemoteTrackReadyEntity) object).track);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(this.track);
    }

    @Override
    public String toString() {
        return "RemoteTrackReadyEntity(track=" + this.track + ")";
    }
}
