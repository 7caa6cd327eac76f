/*
 * Holds nullable user-data values imported for one id. mergeWith combines two imports field by
 * field and treats a null as absent. The numeric fields take the larger present value through the
 * shared ValueMerger, favorite becomes true when either side is true, and the receiver's id is
 * kept.
 */
package app.library.sync;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UserDataImport {
    private final String id;
    private final Boolean favorite;
    private final Integer rating;
    private final Integer playCount;
    private final Long lastPlayedAt;
    private final Long positionMs;
    /**
     * Has no fields, so one instance is shared by all merges.
     */
    private static final ValueMerger merger = new ValueMerger(null);

    public UserDataImport(String id, Integer rating, Boolean favorite, Integer playCount, Long lastPlayedAt, Long positionMs) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.rating = rating;
        this.favorite = favorite;
        this.playCount = playCount;
        this.lastPlayedAt = lastPlayedAt;
        this.positionMs = positionMs;
    }

    public final Boolean getFavorite() {
        return this.favorite;
    }

    public final String getId() {
        return this.id;
    }

    public final Long getLastPlayedAt() {
        return this.lastPlayedAt;
    }

    public final Integer getPlayCount() {
        return this.playCount;
    }

    public final Long getPositionMs() {
        return this.positionMs;
    }

    public final Integer getRating() {
        return this.rating;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UserDataImport)) {
            return false;
        }
        UserDataImport userDataImport = (UserDataImport) other;
        // Null is compared as its own value, so an import with a null rating differs from one with
        // rating 0.
        return Intrinsics.areEqual(this.id, userDataImport.id) && Intrinsics.areEqual(this.rating, userDataImport.rating) && Intrinsics.areEqual(this.favorite, userDataImport.favorite) && Intrinsics.areEqual(this.playCount, userDataImport.playCount) && Intrinsics.areEqual(this.lastPlayedAt, userDataImport.lastPlayedAt) && Intrinsics.areEqual(this.positionMs, userDataImport.positionMs);
    }

    /**
     * Every field but the id merges the same way whichever side is the receiver, so a.mergeWith(b)
     * and b.mergeWith(a) differ only in the id they carry. The other import's id is neither
     * checked nor kept.
     */
    public final UserDataImport mergeWith(UserDataImport userDataImport) {
        Intrinsics.checkNotNullParameter(userDataImport, "o");
        String mergedId = this.id;
        ValueMerger valueMerger = merger;
        // Example: ratings 3 and 5 give 5, 3 and null give 3, and null and null give null.
        Integer rating = (Integer) valueMerger.mergeValues(this.rating, userDataImport.rating);
        Boolean favoriteTrue = Boolean.TRUE;
        // Example: false with null gives false, null with false gives false and false with true
        // gives true. favorite stays null only when both sides are null.
        Boolean favorite = (Intrinsics.areEqual(this.favorite, favoriteTrue) || Intrinsics.areEqual(userDataImport.favorite, favoriteTrue)) ? favoriteTrue : this.favorite;
        if (favorite == null) {
            favorite = userDataImport.favorite;
        }
        // playCount takes the larger value, not the sum, so two imports of 4 plays merge to 4. The
        // later lastPlayedAt and the larger positionMs win even when they come from different
        // sides.
        return new UserDataImport(mergedId, rating, favorite, (Integer) valueMerger.mergeValues(this.playCount, userDataImport.playCount), (Long) valueMerger.mergeValues(this.lastPlayedAt, userDataImport.lastPlayedAt), (Long) valueMerger.mergeValues(this.positionMs, userDataImport.positionMs));
    }

    public final int hashCode() {
        int hashCode = this.id.hashCode() * 31;
        Integer rating = this.rating;
        int hashCode2 = (hashCode + (rating == null ? 0 : rating.hashCode())) * 31;
        Boolean favorite = this.favorite;
        int hashCode3 = (hashCode2 + (favorite == null ? 0 : favorite.hashCode())) * 31;
        Integer playCount = this.playCount;
        int hashCode4 = (hashCode3 + (playCount == null ? 0 : playCount.hashCode())) * 31;
        Long lastPlayedAt = this.lastPlayedAt;
        int hashCode5 = (hashCode4 + (lastPlayedAt == null ? 0 : lastPlayedAt.hashCode())) * 31;
        Long positionMs = this.positionMs;
        return hashCode5 + (positionMs != null ? positionMs.hashCode() : 0);
    }

    public final String toString() {
        String id = this.id;
        Integer rating = this.rating;
        Boolean favorite = this.favorite;
        Integer playCount = this.playCount;
        Long lastPlayedAt = this.lastPlayedAt;
        Long positionMs = this.positionMs;
        StringBuilder sb = new StringBuilder("UserDataImport(id=");
        sb.append(id);
        sb.append(", rating=");
        sb.append(rating);
        sb.append(", favorite=");
        sb.append(favorite);
        sb.append(", playCount=");
        sb.append(playCount);
        sb.append(", lastPlayedAt=");
        sb.append(lastPlayedAt);
        sb.append(", positionMs=");
        sb.append(positionMs);
        sb.append(")");
        return sb.toString();
    }

    // Takes whichever value is present; when both are, the greater one (maxOf).
    private static final class ValueMerger {
        private ValueMerger() {
        }

        public ValueMerger(DefaultConstructorMarker marker) {
            this();
        }

        public final Comparable mergeValues(Comparable current, Comparable other) {
            if (current == null) {
                return other;
            }
            // When both are null the result is null, and with two present values the greater one
            // is returned.
            return other == null ? current : kotlin.comparisons.ComparisonsKt.maxOf(current, other);
        }
    }
}
