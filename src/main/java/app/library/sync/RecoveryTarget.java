/*
 * Immutable value naming a user key, an origin kind, an optional match key and an optional
 * duration in milliseconds, with equality, hashing and text built from all four.
 */
package app.library.sync;

import kotlin.jvm.internal.Intrinsics;

public final class RecoveryTarget {
    private final String userKey;

    private final String originKind;

    private final String matchKey;

    private final Long durationMs;

    /**
     * userKey and originKind are checked non-null; matchKey and durationMs may be null.
     */
    public RecoveryTarget(String userKey, String originKind, String matchKey, Long durationMs) {
        Intrinsics.checkNotNullParameter(userKey, "userKey");
        Intrinsics.checkNotNullParameter(originKind, "originKind");
        this.userKey = userKey;
        this.originKind = originKind;
        this.matchKey = matchKey;
        this.durationMs = durationMs;
    }

    public final Long getDurationMs() {
        return this.durationMs;
    }

    public final String getMatchKey() {
        return this.matchKey;
    }

    public final String getOriginKind() {
        return this.originKind;
    }

    public final String getUserKey() {
        return this.userKey;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof RecoveryTarget)) {
            return false;
        }

        RecoveryTarget recoveryTarget = (RecoveryTarget) other;
        if (!Intrinsics.areEqual(this.userKey, recoveryTarget.userKey)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.originKind, recoveryTarget.originKind)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.matchKey, recoveryTarget.matchKey)) {
            return false;
        }

        // areEqual compares the boxed Longs by equals, so two different Long objects with the same
        // value match.
        if (!Intrinsics.areEqual(this.durationMs, recoveryTarget.durationMs)) {
            return false;
        }

        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Folds the fields in declaration order with the multiplier 31; a null field adds 0, so
        // equal objects with null fields still hash equally.
        int result = this.userKey.hashCode();
        result = (result * 31) + this.originKind.hashCode();
        result = result * 31;
        String str = this.matchKey;
        int result2 = (result + (str == null ? 0 : str.hashCode())) * 31;
        Long l = this.durationMs;
        return result2 + (l != null ? l.hashCode() : 0);
    }

    @Override // java.lang.Object
    public String toString() {
        return "RecoveryTarget(userKey=" + this.userKey + ", originKind=" + this.originKind + ", matchKey=" + this.matchKey + ", durationMs=" + this.durationMs + ')';
    }
}
