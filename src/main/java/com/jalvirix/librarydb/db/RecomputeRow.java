/*
 * Immutable carrier of 23 values for one record: seven key strings, five display strings, three
 * nullable display numbers, a nullable duration, a primitive added-at time, a playable flag, three
 * sort strings and two cover flags. Every field is set once by the constructor and read back
 * through a getter. The equals, hashCode and toString methods each walk all 23 fields in
 * declaration order, so two rows are equal only when every value matches, nulls included.
 */
package com.jalvirix.librarydb.db;

public final class RecomputeRow {
    /**
     * Filled from the constructor's id parameter, and toString prints it under the label id rather
     * than recordId.
     */
    private final String recordId;
    private final String albumKey;
    private final String albumCanon;
    private final String albumTitleKey;
    private final String artistKey;
    private final String genreKey;
    private final String userKey;
    private final String displayTitle;
    private final String displayAlbum;
    private final String displayArtist;
    private final String displayAlbumArtist;
    private final String displayGenre;
    /**
     * The three display numbers are boxed Integers, so they can hold null, unlike the primitive
     * fields further down.
     */
    private final Integer displayYear;
    private final Integer displayTrackNo;
    private final Integer displayDiscNo;
    /**
     * Boxed Long, so it may be null, while addedAt below is a primitive long and always holds a
     * number.
     */
    private final Long durationMs;
    private final long addedAt;
    /**
     * Primitive flag, so the constructor must supply true or false and there is no null state.
     */
    private final boolean playable;
    private final String artistSort;
    private final String albumSort;
    private final String titleSort;
    /**
     * Two independent flags: nothing in this class ties hasLocalCover to hasCover, so any of the
     * four combinations can be stored.
     */
    private final boolean hasCover;
    private final boolean hasLocalCover;

    /**
     * Takes all 23 values positionally and does no checks or copying of its own; many arguments
     * share the String type, so two of them swapped at a call site still compile and show up only
     * as wrong data.
     */
    public RecomputeRow(String id, String albumKey, String albumCanon, String albumTitleKey, String artistKey, String genreKey, String userKey, String displayTitle, String displayAlbum, String displayArtist, String displayAlbumArtist, String displayGenre, Integer displayYear, Integer displayTrackNo, Integer displayDiscNo, Long durationMs, long addedAt, boolean playable, String artistSort, String albumSort, String titleSort, boolean hasCover, boolean hasLocalCover) {
        this.recordId = id;
        this.albumKey = albumKey;
        this.albumCanon = albumCanon;
        this.albumTitleKey = albumTitleKey;
        this.artistKey = artistKey;
        this.genreKey = genreKey;
        this.userKey = userKey;
        this.displayTitle = displayTitle;
        this.displayAlbum = displayAlbum;
        this.displayArtist = displayArtist;
        this.displayAlbumArtist = displayAlbumArtist;
        this.displayGenre = displayGenre;
        this.displayYear = displayYear;
        this.displayTrackNo = displayTrackNo;
        this.displayDiscNo = displayDiscNo;
        this.durationMs = durationMs;
        this.addedAt = addedAt;
        this.playable = playable;
        this.artistSort = artistSort;
        this.albumSort = albumSort;
        this.titleSort = titleSort;
        this.hasCover = hasCover;
        this.hasLocalCover = hasLocalCover;
    }

    public long getAddedAt() {
        return addedAt;
    }

    public String getAlbumCanon() {
        return albumCanon;
    }

    public String getAlbumKey() {
        return albumKey;
    }

    public String getAlbumSort() {
        return albumSort;
    }
    public String getAlbumTitleKey() {
        return albumTitleKey;
    }

    public String getArtistKey() {
        return artistKey;
    }

    public String getArtistSort() {
        return artistSort;
    }
    public String getDisplayAlbum() {
        return displayAlbum;
    }

    public String getDisplayAlbumArtist() {
        return displayAlbumArtist;
    }

    public String getDisplayArtist() {
        return displayArtist;
    }

    public Integer getDisplayDiscNo() {
        return displayDiscNo;
    }

    public String getDisplayGenre() {
        return displayGenre;
    }
    public String getDisplayTitle() {
        return displayTitle;
    }

    public Integer getDisplayTrackNo() {
        return displayTrackNo;
    }
    public Integer getDisplayYear() {
        return displayYear;
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public String getGenreKey() {
        return genreKey;
    }

    /**
     * Boolean getters keep the get prefix rather than is, for hasCover, hasLocalCover and playable
     * alike.
     */
    public boolean getHasCover() {
        return hasCover;
    }
    public boolean getHasLocalCover() {
        return hasLocalCover;
    }

    /**
     * Returns the value given as the constructor's id argument.
     */
    public String getRecordId() {
        return recordId;
    }
    public boolean getPlayable() {
        return playable;
    }

    public String getTitleSort() {
        return titleSort;
    }

    public String getUserKey() {
        return userKey;
    }

    /**
     * Fields are checked in declaration order, and the first mismatch returns false; boxed numbers
     * go through Objects.equals, so a null equals only another null, while addedAt, playable and
     * the cover flags use direct !=.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecomputeRow)) return false;
        RecomputeRow other = (RecomputeRow) o;
        if (!java.util.Objects.equals(this.recordId, other.recordId)) return false;
        if (!java.util.Objects.equals(this.albumKey, other.albumKey)) return false;
        if (!java.util.Objects.equals(this.albumCanon, other.albumCanon)) return false;
        if (!java.util.Objects.equals(this.albumTitleKey, other.albumTitleKey)) return false;
        if (!java.util.Objects.equals(this.artistKey, other.artistKey)) return false;
        if (!java.util.Objects.equals(this.genreKey, other.genreKey)) return false;
        if (!java.util.Objects.equals(this.userKey, other.userKey)) return false;
        if (!java.util.Objects.equals(this.displayTitle, other.displayTitle)) return false;
        if (!java.util.Objects.equals(this.displayAlbum, other.displayAlbum)) return false;
        if (!java.util.Objects.equals(this.displayArtist, other.displayArtist)) return false;
        if (!java.util.Objects.equals(this.displayAlbumArtist, other.displayAlbumArtist)) return false;
        if (!java.util.Objects.equals(this.displayGenre, other.displayGenre)) return false;
        if (!java.util.Objects.equals(this.displayYear, other.displayYear)) return false;
        if (!java.util.Objects.equals(this.displayTrackNo, other.displayTrackNo)) return false;
        if (!java.util.Objects.equals(this.displayDiscNo, other.displayDiscNo)) return false;
        if (!java.util.Objects.equals(this.durationMs, other.durationMs)) return false;
        if (this.addedAt != other.addedAt) return false;
        if (this.playable != other.playable) return false;
        if (!java.util.Objects.equals(this.artistSort, other.artistSort)) return false;
        if (!java.util.Objects.equals(this.albumSort, other.albumSort)) return false;
        if (!java.util.Objects.equals(this.titleSort, other.titleSort)) return false;
        if (this.hasCover != other.hasCover) return false;
        if (this.hasLocalCover != other.hasLocalCover) return false;
        return true;
    }

    /**
     * Each step multiplies the running value by 31 and adds the next field's hash; int overflow
     * simply wraps around, so large results stay valid hash codes.
     */
    @Override public int hashCode() {
        int result = java.util.Objects.hashCode(recordId);
        result = 31 * result + java.util.Objects.hashCode(albumKey);
        result = 31 * result + java.util.Objects.hashCode(albumCanon);
        result = 31 * result + java.util.Objects.hashCode(albumTitleKey);
        result = 31 * result + java.util.Objects.hashCode(artistKey);
        result = 31 * result + java.util.Objects.hashCode(genreKey);
        result = 31 * result + java.util.Objects.hashCode(userKey);
        result = 31 * result + java.util.Objects.hashCode(displayTitle);
        result = 31 * result + java.util.Objects.hashCode(displayAlbum);
        result = 31 * result + java.util.Objects.hashCode(displayArtist);
        result = 31 * result + java.util.Objects.hashCode(displayAlbumArtist);
        result = 31 * result + java.util.Objects.hashCode(displayGenre);
        result = 31 * result + java.util.Objects.hashCode(displayYear);
        result = 31 * result + java.util.Objects.hashCode(displayTrackNo);
        result = 31 * result + java.util.Objects.hashCode(displayDiscNo);
        // Objects.hashCode returns 0 for null, and a Long of 0 also hashes to 0, so a null
        // duration and a zero duration add the same amount here; equals still tells them apart.
        result = 31 * result + java.util.Objects.hashCode(durationMs);
        // addedAt is boxed to a Long, whose hash XORs its high and low 32 bits; for 5 that is 5,
        // and any non-negative value below 2^32 hashes to its own low 32 bits.
        result = 31 * result + java.util.Objects.hashCode(addedAt);
        // playable is boxed to a Boolean, which hashes to 1231 for true and 1237 for false; the
        // same holds for the two cover flags.
        result = 31 * result + java.util.Objects.hashCode(playable);
        result = 31 * result + java.util.Objects.hashCode(artistSort);
        result = 31 * result + java.util.Objects.hashCode(albumSort);
        result = 31 * result + java.util.Objects.hashCode(titleSort);
        result = 31 * result + java.util.Objects.hashCode(hasCover);
        result = 31 * result + java.util.Objects.hashCode(hasLocalCover);
        return result;
    }

    @Override public String toString() {
        // Labels follow the field names except the first, which prints as id, and null fields
        // print as the text null.
        return "RecomputeRow(" + "id=" + recordId + ", " + "albumKey=" + albumKey + ", " + "albumCanon=" + albumCanon + ", " + "albumTitleKey=" + albumTitleKey + ", " + "artistKey=" + artistKey + ", " + "genreKey=" + genreKey + ", " + "userKey=" + userKey + ", " + "displayTitle=" + displayTitle + ", " + "displayAlbum=" + displayAlbum + ", " + "displayArtist=" + displayArtist + ", " + "displayAlbumArtist=" + displayAlbumArtist + ", " + "displayGenre=" + displayGenre + ", " + "displayYear=" + displayYear + ", " + "displayTrackNo=" + displayTrackNo + ", " + "displayDiscNo=" + displayDiscNo + ", " + "durationMs=" + durationMs + ", " + "addedAt=" + addedAt + ", " + "playable=" + playable + ", " + "artistSort=" + artistSort + ", " + "albumSort=" + albumSort + ", " + "titleSort=" + titleSort + ", " + "hasCover=" + hasCover + ", " + "hasLocalCover=" + hasLocalCover + ")";
    }
}
