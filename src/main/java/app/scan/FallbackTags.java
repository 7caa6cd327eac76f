/*
 * Holds eight optional text and number tags for a track as an immutable value in which any field
 * may be null; DiscoveredFile carries one as its fallback. Equality, hashing and toString all walk
 * the fields in constructor order and treat null as an ordinary value.
 */
package app.scan;

public final class FallbackTags {
    /**
     * The fields are declared alphabetically, which differs from the constructor's argument order;
     * follow the constructor when building instances.
     */
    private final String album;
    private final String albumArtist;
    private final String artist;
    /**
     * A boxed Integer, so a missing number is null rather than 0; equals compares these through
     * Intrinsics.areEqual, which compares by value.
     */
    private final Integer discNo;
    private final String genre;
    private final String title;
    private final Integer trackNo;
    private final Integer year;

    /**
     * The argument order is title, artist, albumArtist, album, genre, year, trackNo, discNo. No
     * argument is checked, so tags with every field null are accepted.
     */
    public FallbackTags(String title, String artist, String albumArtist, String album, String genre, Integer year,
            Integer trackNo, Integer discNo) {
        this.title = title;
        this.artist = artist;
        this.albumArtist = albumArtist;
        this.album = album;
        this.genre = genre;
        this.year = year;
        this.trackNo = trackNo;
        this.discNo = discNo;
    }

    public final String getAlbum() {
        return this.album;
    }

    public final String getAlbumArtist() {
        return this.albumArtist;
    }

    public final String getArtist() {
        return this.artist;
    }

    public final Integer getDiscNo() {
        return this.discNo;
    }

    public final String getGenre() {
        return this.genre;
    }

    public final String getTitle() {
        return this.title;
    }

    public final Integer getTrackNo() {
        return this.trackNo;
    }

    public final Integer getYear() {
        return this.year;
    }

    /**
     * Stops at the first of the eight fields that differs, comparing in constructor order; two
     * nulls count as equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FallbackTags)) {
            return false;
        }
        FallbackTags fallbackTags = (FallbackTags) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.title, fallbackTags.title)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.artist, fallbackTags.artist)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.albumArtist, fallbackTags.albumArtist)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.album, fallbackTags.album)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.genre, fallbackTags.genre)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.year, fallbackTags.year)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.trackNo, fallbackTags.trackNo)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.discNo, fallbackTags.discNo)) {
            return false;
        }
        return true;
    }

    /**
     * Builds a polynomial hash with multiplier 31 over the fields in constructor order, each null
     * adding 0, so tags with every field null hash to 0. The local result is reused for trackNo's
     * contribution after title's part has been folded into result2.
     */
    public int hashCode() {
        int result = this.title == null ? 0 : this.title.hashCode();
        int result2 = ((((((((((result * 31)
                + (this.artist == null ? 0 : this.artist.hashCode())) * 31)
                        + (this.albumArtist == null ? 0 : this.albumArtist.hashCode())) * 31)
                        + (this.album == null ? 0 : this.album.hashCode())) * 31)
                        + (this.genre == null ? 0 : this.genre.hashCode())) * 31)
                        + (this.year == null ? 0 : this.year.hashCode())) * 31;
        if (this.trackNo == null) {
            result = 0;
        } else {
            result = this.trackNo.hashCode();
        }
        return ((result2 + result) * 31) + (this.discNo != null ? this.discNo.hashCode() : 0);
    }

    /**
     * Reads the fields into locals and prints them as name=value pairs; null fields print as the
     * text null.
     */
    public String toString() {
        String title = this.title;
        String artist = this.artist;
        String albumArtist = this.albumArtist;
        String album = this.album;
        String genre = this.genre;
        Integer year = this.year;
        Integer trackNo = this.trackNo;
        Integer discNo = this.discNo;

        StringBuilder sb = new StringBuilder();
        sb.append("FallbackTags(title=").append(title)
                .append(", artist=").append(artist)
                .append(", albumArtist=").append(albumArtist)
                .append(", album=").append(album)
                .append(", genre=").append(genre)
                .append(", year=").append(year)
                .append(", trackNo=").append(trackNo)
                .append(", discNo=").append(discNo)
                .append(")");
        return sb.toString();
    }
}
