/*
 * Holds an immutable reference to a library rooted at a document tree: a required id, name and
 * tree URI, plus an optional tree document id and volume id. Equality and hashing cover all five
 * fields.
 */
package app.scan;

public final class LibraryRef {
    private final String id;
    private final String name;
    /**
     * Nullable; the tree URI is the only location field that must be present.
     */
    private final String treeDocumentId;
    private final String treeUri;
    private final String volumeId;

    /**
     * The third argument is treeUri and the fourth is treeDocumentId, the reverse of the field
     * order; both are strings, so swapping them still compiles. A null id, name or treeUri is
     * rejected.
     */
    public LibraryRef(String id, String name, String treeUri, String treeDocumentId, String volumeId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(treeUri, "treeUri");
        this.id = id;
        this.name = name;
        this.treeUri = treeUri;
        this.treeDocumentId = treeDocumentId;
        this.volumeId = volumeId;
    }

    public final String getId() {
        return this.id;
    }

    public final String getTreeDocumentId() {
        return this.treeDocumentId;
    }

    public final String getTreeUri() {
        return this.treeUri;
    }

    public final String getVolumeId() {
        return this.volumeId;
    }

    /**
     * Compares all five fields, including name, so two references with the same id but different
     * names are unequal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LibraryRef)) {
            return false;
        }
        LibraryRef libraryRef = (LibraryRef) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.id, libraryRef.id)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.name, libraryRef.name)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.treeUri, libraryRef.treeUri)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.treeDocumentId, libraryRef.treeDocumentId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.volumeId, libraryRef.volumeId)) {
            return false;
        }
        return true;
    }

    /**
     * Multiplier-31 hash in constructor order; the three required fields are dereferenced directly
     * and the two optional ones add 0 when null.
     */
    public int hashCode() {
        int result = ((((this.id.hashCode() * 31) + this.name.hashCode()) * 31) + this.treeUri.hashCode()) * 31;
        String treeDocumentId = this.treeDocumentId;
        int result2 = treeDocumentId == null ? 0 : treeDocumentId.hashCode();
        int result3 = (result + result2) * 31;
        String volumeId = this.volumeId;
        return result3 + (volumeId != null ? volumeId.hashCode() : 0);
    }

    /**
     * Prints every field as a name=value pair, including fields that are null.
     */
    public String toString() {
        String id = this.id;
        String name = this.name;
        String treeUri = this.treeUri;
        String treeDocumentId = this.treeDocumentId;
        String volumeId = this.volumeId;

        StringBuilder sb = new StringBuilder();
        sb.append("LibraryRef(id=").append(id)
                .append(", name=").append(name)
                .append(", treeUri=").append(treeUri)
                .append(", treeDocumentId=").append(treeDocumentId)
                .append(", volumeId=").append(volumeId)
                .append(")");
        return sb.toString();
    }
}
