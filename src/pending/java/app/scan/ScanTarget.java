package app.scan;

import v8.l_2;

public final class ScanTarget {

    private final String key;

    private final String uri;

    private final boolean wantArtwork;

    public ScanTarget(String key, String uri, boolean wantArtwork) {
        l_2.g(key, "key");
        l_2.g(uri, "uri");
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
        if (!l_2.c(this.key, scanTarget.key)) {
            return false;
        }
        if (!l_2.c(this.uri, scanTarget.uri)) {
            return false;
        }
        return this.wantArtwork == scanTarget.wantArtwork;
    }

    @Override // java.lang.Object
    public int hashCode() {
        return (((this.key.hashCode() * 31) + this.uri.hashCode()) * 31) + Boolean.hashCode(this.wantArtwork);
    }

    @Override // java.lang.Object
    public String toString() {
        return "ScanTarget(key=" + this.key + ", uri=" + this.uri + ", wantArtwork=" + this.wantArtwork + ")";
    }
}
