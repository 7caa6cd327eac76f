package app.library.sync;

import d9.StringsKt;

import java.util.Locale;

import v8.Intrinsics;

// Converts between the `t:` / `r:` user keys and `remote:<server>:<key>` ids.
public final class DetachedKeys {
    public static final DetachedKeys INSTANCE = new DetachedKeys();

    private DetachedKeys() {
    }

    /**
     * Anything parseRemote rejects, including a malformed "remote:" id, becomes the file key "t:"
     * plus the whole id with origin kind "file".
     */
    public final Detached resolve(String id) {
        Intrinsics.g(id, "id");
        Detached detached = INSTANCE.parseRemote(id);
        return detached == null ? new Detached("t:" + id, "file") : detached;
    }

    /**
     * Keys with any other prefix give null. For "t:" keys, detachedServerId is ignored and
     * everything after the first two characters is returned, so "t:abc" gives "abc".
     */
    public final String originIdOf(String userKey, String detachedServerId) {
        Intrinsics.g(userKey, "userKey");
        if (!StringsKt.O(userKey, "r:", false, 2, (Object) null)) {
            if (StringsKt.O(userKey, "t:", false, 2, (Object) null)) {
                String substring = userKey.substring(2);
                Intrinsics.f(substring, "substring(...)");
                return substring;
            }
            return null;
        }
        String serverId = detachedServerId != null ? StringsKt.B0(detachedServerId, "server:") : null;
        // Null when no server id is given, when B0 leaves it unchanged, or when nothing is left
        // after B0.
        if (detachedServerId == null || Intrinsics.areEqual(serverId, detachedServerId) || serverId == null || serverId.length() == 0) {
            return null;
        }
        String substring2 = userKey.substring(2);
        Intrinsics.f(substring2, "substring(...)");
        return "remote:" + serverId + ":" + substring2;
    }

    public final Detached parseRemote(String id) {
        Intrinsics.g(id, "id");
        if (!StringsKt.O(id, "remote:", false, 2, (Object) null)) {
            return null;
        }
        String substring = id.substring("remote:".length());
        Intrinsics.f(substring, "substring(...)");
        // The server part is lowercased with Locale.ROOT so the origin kind does not depend on the
        // device locale. The user key keeps its original case.
        String server = StringsKt.Z0(StringsKt.V0(substring, ':', "")).toString();
        Locale locale = Locale.ROOT;
        Intrinsics.f(locale, "ROOT");
        String lowerCase = server.toLowerCase(locale);
        Intrinsics.f(lowerCase, "toLowerCase(...)");
        String slice = StringsKt.P0(substring, ':', "");
        int i = StringsKt.l0(slice, ':', 0, false, 6, (Object) null);
        // Rejects an empty server, an index i of 0 or below, and an i that sits at the slice's
        // last position.
        if (lowerCase.length() == 0 || i <= 0 || i == slice.length() - 1) {
            return null;
        }
        return new Detached("r:" + slice, "server:" + lowerCase);
    }

    public static final class Detached {
        private final String userKey;
        private final String originKind;

        public Detached(String userKey, String originKind) {
            Intrinsics.g(userKey, "userKey");
            Intrinsics.g(originKind, "originKind");
            this.userKey = userKey;
            this.originKind = originKind;
        }

        public final String getOriginKind() {
            return this.originKind;
        }

        public final String getUserKey() {
            return this.userKey;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Detached)) {
                return false;
            }
            Detached detached = (Detached) other;
            return Intrinsics.areEqual(this.userKey, detached.userKey) && Intrinsics.areEqual(this.originKind, detached.originKind);
        }

        public int hashCode() {
            return (this.userKey.hashCode() * 31) + this.originKind.hashCode();
        }

        public String toString() {
            String userKey = this.userKey;
            String originKind = this.originKind;
            StringBuilder sb = new StringBuilder("Detached(userKey=");
            sb.append(userKey);
            sb.append(", originKind=");
            sb.append(originKind);
            sb.append(")");
            return sb.toString();
        }
    }
}
