/*
 * Immutable value pairing an OpenState with a kind and a message; equals, hashCode and toString
 * all read these same three fields, so two instances built from equal arguments are
 * interchangeable as map keys.
 */
package com.jalvirix.librarydb.db;

public final class OpenStatus {
    private final OpenState state;
    private final String kind;
    private final String message;

    public OpenStatus(OpenState state, String kind, String message) {
        this.state = state;
        this.kind = kind;
        this.message = message;
    }

    public String getKind() {
        return kind;
    }
    public String getMessage() {
        return message;
    }

    public OpenState getState() {
        return state;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OpenStatus)) return false;
        OpenStatus other = (OpenStatus) o;
        // Enum constants are singletons, so reference comparison is enough for state.
        if (this.state != other.state) return false;
        // Objects.equals treats two nulls as equal, so kind and message may be null on both sides.
        if (!java.util.Objects.equals(this.kind, other.kind)) return false;
        if (!java.util.Objects.equals(this.message, other.message)) return false;
        return true;
    }

    @Override public int hashCode() {
        int result = java.util.Objects.hashCode(state);
        result = 31 * result + java.util.Objects.hashCode(kind);
        result = 31 * result + java.util.Objects.hashCode(message);
        return result;
    }

    /**
     * With null kind and message this gives OpenStatus(state=READY, kind=null, message=null).
     */
    @Override public String toString() {
        return "OpenStatus(" + "state=" + state + ", " + "kind=" + kind + ", " + "message=" + message + ")";
    }
}
