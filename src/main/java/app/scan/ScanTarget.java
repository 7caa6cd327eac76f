/*
 * Immutable value naming one scan target by a key and a uri string, plus a flag saying whether
 * artwork is wanted. Equality, hashing and the text form all use these three fields.
 */
package app.scan;

import kotlin.jvm.internal.Intrinsics;

public final class ScanTarget {

    private final String key;

    private final String uri;

    private final boolean wantArtwork;

    /**
     * Both strings must be non-null; otherwise Intrinsics throws before any field is set.
     */
    public ScanTarget(String key, String uri, boolean wantArtwork) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(uri, "uri");
        this.key = key;
        this.uri = uri;
        this.wantArtwork = wantArtwork;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getUri() {
        return this.uri;
    }

    public final boolean isWantArtwork() {
        return this.wantArtwork;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScanTarget)) {
            return false;
        }
        ScanTarget scanTarget = (ScanTarget) obj;
        if (!Intrinsics.areEqual(this.key, scanTarget.key)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.uri, scanTarget.uri)) {
            return false;
        }
        return this.wantArtwork == scanTarget.wantArtwork;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Combines key, uri and the flag in the usual multiply-by-31 fold, over the same fields
        // that equals compares.
        return (((this.key.hashCode() * 31) + this.uri.hashCode()) * 31) + Boolean.hashCode(this.wantArtwork);
    }

    @Override // java.lang.Object
    public String toString() {
        return "ScanTarget(key=" + this.key + ", uri=" + this.uri + ", wantArtwork=" + this.wantArtwork + ")";
    }
}
