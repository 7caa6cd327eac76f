/*
 * Maps ids to Detached pairs, each a prefixed user key with an origin kind, and maps user keys
 * back to ids. resolve tries parseRemote first and falls back to a "t:" key with origin kind
 * "file", so any id that is not a well-formed remote id becomes a plain "t:" key. originIdOf
 * reverses both shapes, and parseRemote followed by originIdOf gives back the remote id with its
 * server trimmed and lowercased. The methods keep no state and are reached through INSTANCE.
 */
package app.library.sync;

import kotlin.text.StringsKt;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

// Converts between the `t:` / `r:` user keys and `remote:<server>:<key>` ids.
public final class DetachedKeys {
    public static final DetachedKeys INSTANCE = new DetachedKeys();

    private DetachedKeys() {
    }

    /**
     * Example: "song.flac" gives Detached("t:song.flac", "file"), and "remote:Home:ab:7" gives
     * Detached("r:ab:7", "server:home"). A malformed remote id such as "remote:home:ab" also falls
     * through, giving "t:remote:home:ab".
     */
    public final Detached resolve(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        Detached detached = INSTANCE.parseRemote(id);
        return detached == null ? new Detached("t:" + id, "file") : detached;
    }

    /**
     * Keys with any other prefix give null. For "t:" keys, originKind is ignored and
     * everything after the first two characters is returned, so "t:abc" gives "abc".
     */
    public final String originIdOf(String userKey, String originKind) {
        Intrinsics.checkNotNullParameter(userKey, "userKey");
        if (!StringsKt.startsWith(userKey, "r:", false)) {
            if (StringsKt.startsWith(userKey, "t:", false)) {
                String substring = userKey.substring(2);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                return substring;
            }
            return null;
        }
        String serverId = originKind != null ? StringsKt.removePrefix(originKind, "server:") : null;
        // Null when no server id is given, when removePrefix leaves it unchanged, or when nothing is left
        // after removePrefix.
        if (originKind == null || Intrinsics.areEqual(serverId, originKind) || serverId == null || serverId.length() == 0) {
            return null;
        }
        // Example: userKey "r:ab:7" with originKind "server:home" gives "remote:home:ab:7", the
        // inverse of parseRemote.
        String substring2 = userKey.substring(2);
        Intrinsics.checkNotNullExpressionValue(substring2, "substring(...)");
        return "remote:" + serverId + ":" + substring2;
    }

    /**
     * Returns null unless the id is "remote:", then a non-blank server, then a key that has an
     * inner colon which is neither its first nor its last character. The server is the text up to
     * the first colon after the prefix, trimmed and lowercased with Locale.ROOT.
     */
    public final Detached parseRemote(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        if (!StringsKt.startsWith(id, "remote:", false)) {
            return null;
        }
        String substring = id.substring("remote:".length());
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        String server = StringsKt.trim(StringsKt.substringBefore(substring, ':', "")).toString();
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        String lowerCase = server.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String slice = StringsKt.substringAfter(substring, ':', "");
        int i = StringsKt.lastIndexOf(slice, ':', StringsKt.getLastIndex(slice), false);
        // Example: "remote: Home :ab:7" gives server "home", slice "ab:7" and i = 2, so it is
        // accepted. "remote:home:ab" (i = -1), "remote:home::ab" (i = 0) and "remote:home:ab:"
        // (colon last) all give null.
        if (lowerCase.length() == 0 || i <= 0 || i == slice.length() - 1) {
            return null;
        }
        return new Detached("r:" + slice, "server:" + lowerCase);
    }

    /**
     * Immutable pair of a non-null user key and origin kind, and equality and hash use both
     * fields.
     */
    public static final class Detached {
        private final String userKey;
        private final String originKind;

        public Detached(String userKey, String originKind) {
            Intrinsics.checkNotNullParameter(userKey, "userKey");
            Intrinsics.checkNotNullParameter(originKind, "originKind");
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
