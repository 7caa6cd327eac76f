/*
 * Models the three outcomes of matching a requested library against known ones: a conflict with an
 * existing library, a reconnect to one, or no match. ScanHelper.findConflict builds and returns
 * these values.
 */
package app.scan;

public abstract class MatchResult {
    private MatchResult() {
    }

    /**
     * The nested subclasses call this with a null marker; the marker is ignored and the call only
     * delegates to the private constructor.
     */
    public MatchResult(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Carries a required kind string plus the optional id and name of the existing library;
     * findConflict uses the kinds external and external_nested.
     */
    public static final class Conflict extends MatchResult {
        private final String existingId;
        private final String existingName;
        private final String kind;

        public Conflict(String kind, String existingId, String existingName) {
            super(null);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(kind, "kind");
            this.kind = kind;
            this.existingId = existingId;
            this.existingName = existingName;
        }

        /**
         * Bit 2 of mask forces existingId to null and bit 4 forces existingName to null, while
         * kind is always kept. findConflict passes mask 4, so its external conflicts carry an id
         * but no name.
         */
        public Conflict(String kind, String existingId, String existingName, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this(kind, (mask & 2) != 0 ? null : existingId,
                    (mask & 4) != 0 ? null : existingName);
        }

        public final String getExistingId() {
            return this.existingId;
        }

        public final String getExistingName() {
            return this.existingName;
        }

        public final String getKind() {
            return this.kind;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Conflict)) {
                return false;
            }
            Conflict conflict = (Conflict) obj;
            if (!kotlin.jvm.internal.Intrinsics.areEqual(this.kind, conflict.kind)) {
                return false;
            }
            if (!kotlin.jvm.internal.Intrinsics.areEqual(this.existingId, conflict.existingId)) {
                return false;
            }
            if (!kotlin.jvm.internal.Intrinsics.areEqual(this.existingName, conflict.existingName)) {
                return false;
            }
            return true;
        }

        /**
         * Hashes kind directly and adds 0 for each optional field that is null.
         */
        public int hashCode() {
            int result = this.kind.hashCode() * 31;
            String existingId = this.existingId;
            int result2 = existingId == null ? 0 : existingId.hashCode();
            return ((result + result2) * 31) + (this.existingName != null ? this.existingName.hashCode() : 0);
        }

        public String toString() {
            return "Conflict(kind=" + this.kind + ", existingId=" + this.existingId + ", existingName=" + this.existingName + ")";
        }
    }

    /**
     * A single shared instance with a private constructor and no equals override, so comparing by
     * identity against instance is enough.
     */
    public static final class NoMatch extends MatchResult {
        public static final NoMatch instance = new NoMatch();

        private NoMatch() {
            super(null);
        }
    }

    public static final class Reconnect extends MatchResult {
        private final String libraryId;

        /**
         * The argument is named id but stored as libraryId, and toString prints it under the label
         * id.
         */
        public Reconnect(String id) {
            super(null);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
            this.libraryId = id;
        }

        public final String getLibraryId() {
            return this.libraryId;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Reconnect)) {
                return false;
            }
            return kotlin.jvm.internal.Intrinsics.areEqual(this.libraryId, ((Reconnect) obj).libraryId);
        }

        public int hashCode() {
            return this.libraryId.hashCode();
        }

        public String toString() {
            return "Reconnect(id=" + this.libraryId + ")";
        }
    }
}
