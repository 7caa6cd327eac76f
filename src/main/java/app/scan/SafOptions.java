/*
 * An immutable options value for a listing walk that carries a single flag for honouring .nomedia
 * markers, with equality and hashing based on that flag alone.
 */
package app.scan;

/**
 * SAF listing options.
 */
public final class SafOptions {

    /**
     * When true, the listing is told to respect .nomedia markers.
     */
    private final boolean respectNomedia;

    public SafOptions(boolean respectNomedia) {
        this.respectNomedia = respectNomedia;
    }

    public final boolean getRespectNomedia() {
        return this.respectNomedia;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof SafOptions)) {
            return false;
        }

        SafOptions objSafOptions = (SafOptions) object;

        if (this.respectNomedia != objSafOptions.respectNomedia) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(this.respectNomedia);
        return result;
    }

    @Override
    public String toString() {
        return "SafOptions(respectNomedia=" + this.respectNomedia + ")";
    }
}
