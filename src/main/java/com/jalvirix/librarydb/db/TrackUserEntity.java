package com.jalvirix.librarydb.db;

/**
 * One row of the track_user table, with one field per column in column order.
 */
public final class TrackUserEntity {
    private final String userKey;
    private final int rating;
    private final boolean favorite;
    private final int playCount;
    private final long lastPlayedAt;
    private final long position;
    private final int skipCount;
    private final long lastSkippedAt;
    private final long updatedAt;
    private final String originKind;
    private final String matchKey;
    private final Long durationMs;
    private final String titleOverride;
    private final String artistOverride;
    private final String albumArtistOverride;
    private final String albumOverride;
    private final String genreOverride;
    private final Integer yearOverride;
    private final Integer trackNoOverride;
    private final Integer discNoOverride;
    private final String composerOverride;

    public TrackUserEntity(String userKey, int rating, boolean favorite, int playCount, long lastPlayedAt, long position, int skipCount, long lastSkippedAt, long updatedAt, String originKind, String matchKey, Long durationMs, String titleOverride, String artistOverride, String albumArtistOverride, String albumOverride, String genreOverride, Integer yearOverride, Integer trackNoOverride, Integer discNoOverride, String composerOverride) {
        this.userKey = userKey;
        this.rating = rating;
        this.favorite = favorite;
        this.playCount = playCount;
        this.lastPlayedAt = lastPlayedAt;
        this.position = position;
        this.skipCount = skipCount;
        this.lastSkippedAt = lastSkippedAt;
        this.updatedAt = updatedAt;
        this.originKind = originKind;
        this.matchKey = matchKey;
        this.durationMs = durationMs;
        this.titleOverride = titleOverride;
        this.artistOverride = artistOverride;
        this.albumArtistOverride = albumArtistOverride;
        this.albumOverride = albumOverride;
        this.genreOverride = genreOverride;
        this.yearOverride = yearOverride;
        this.trackNoOverride = trackNoOverride;
        this.discNoOverride = discNoOverride;
        this.composerOverride = composerOverride;
    }

    public final String getUserKey() {
        return this.userKey;
    }

    public final int getRating() {
        return this.rating;
    }

    public final boolean getFavorite() {
        return this.favorite;
    }

    public final int getPlayCount() {
        return this.playCount;
    }

    public final long getLastPlayedAt() {
        return this.lastPlayedAt;
    }

    public final long getPosition() {
        return this.position;
    }

    public final int getSkipCount() {
        return this.skipCount;
    }

    public final long getLastSkippedAt() {
        return this.lastSkippedAt;
    }

    public final long getUpdatedAt() {
        return this.updatedAt;
    }

    public final String getOriginKind() {
        return this.originKind;
    }

    public final String getMatchKey() {
        return this.matchKey;
    }

    public final Long getDurationMs() {
        return this.durationMs;
    }

    public final String getTitleOverride() {
        return this.titleOverride;
    }

    public final String getArtistOverride() {
        return this.artistOverride;
    }

    public final String getAlbumArtistOverride() {
        return this.albumArtistOverride;
    }

    public final String getAlbumOverride() {
        return this.albumOverride;
    }

    public final String getGenreOverride() {
        return this.genreOverride;
    }

    public final Integer getYearOverride() {
        return this.yearOverride;
    }

    public final Integer getTrackNoOverride() {
        return this.trackNoOverride;
    }

    public final Integer getDiscNoOverride() {
        return this.discNoOverride;
    }

    public final String getComposerOverride() {
        return this.composerOverride;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof TrackUserEntity)) {
            return false;
        }
        TrackUserEntity other = (TrackUserEntity) object;
        return java.util.Objects.equals(this.userKey, other.userKey)
            && this.rating == other.rating
            && this.favorite == other.favorite
            && this.playCount == other.playCount
            && this.lastPlayedAt == other.lastPlayedAt
            && this.position == other.position
            && this.skipCount == other.skipCount
            && this.lastSkippedAt == other.lastSkippedAt
            && this.updatedAt == other.updatedAt
            && java.util.Objects.equals(this.originKind, other.originKind)
            && java.util.Objects.equals(this.matchKey, other.matchKey)
            && java.util.Objects.equals(this.durationMs, other.durationMs)
            && java.util.Objects.equals(this.titleOverride, other.titleOverride)
            && java.util.Objects.equals(this.artistOverride, other.artistOverride)
            && java.util.Objects.equals(this.albumArtistOverride, other.albumArtistOverride)
            && java.util.Objects.equals(this.albumOverride, other.albumOverride)
            && java.util.Objects.equals(this.genreOverride, other.genreOverride)
            && java.util.Objects.equals(this.yearOverride, other.yearOverride)
            && java.util.Objects.equals(this.trackNoOverride, other.trackNoOverride)
            && java.util.Objects.equals(this.discNoOverride, other.discNoOverride)
            && java.util.Objects.equals(this.composerOverride, other.composerOverride);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(userKey, rating, favorite, playCount, lastPlayedAt, position, skipCount, lastSkippedAt, updatedAt, originKind, matchKey, durationMs, titleOverride, artistOverride, albumArtistOverride, albumOverride, genreOverride, yearOverride, trackNoOverride, discNoOverride, composerOverride);
    }

    @Override
    public String toString() {
        return "TrackUserEntity(" + "userKey=" + this.userKey + ", " + "rating=" + this.rating + ", " + "favorite=" + this.favorite + ", " + "playCount=" + this.playCount + ", " + "lastPlayedAt=" + this.lastPlayedAt + ", " + "position=" + this.position + ", " + "skipCount=" + this.skipCount + ", " + "lastSkippedAt=" + this.lastSkippedAt + ", " + "updatedAt=" + this.updatedAt + ", " + "originKind=" + this.originKind + ", " + "matchKey=" + this.matchKey + ", " + "durationMs=" + this.durationMs + ", " + "titleOverride=" + this.titleOverride + ", " + "artistOverride=" + this.artistOverride + ", " + "albumArtistOverride=" + this.albumArtistOverride + ", " + "albumOverride=" + this.albumOverride + ", " + "genreOverride=" + this.genreOverride + ", " + "yearOverride=" + this.yearOverride + ", " + "trackNoOverride=" + this.trackNoOverride + ", " + "discNoOverride=" + this.discNoOverride + ", " + "composerOverride=" + this.composerOverride + ")";
    }
}
