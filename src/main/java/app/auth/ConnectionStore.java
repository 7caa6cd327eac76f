/*
 * Persists the Apple Music connection state as one StoreState value in the private
 * SharedPreferences file "npod_server_applemusic". load reads eleven keys, with defaults that
 * match the StoreState defaults. save writes all eleven keys in one commit, and clear removes
 * every key. update runs load, the caller's change and save under this instance's lock, so
 * concurrent updates through the same instance cannot lose each other's writes. Factory.create is
 * the usual way to get a store.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectionStore
{
    public static final Factory Companion = new Factory(null);

    /**
     * The instance lock only orders calls made through the same ConnectionStore. Another store
     * opened on the same file is not coordinated with it.
     */
    private final SharedPreferences prefs;

    public ConnectionStore(SharedPreferences prefs)
    {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        this.prefs = prefs;
    }

    /**
     * Not synchronized, so it can read while another thread's save is in progress. The null guards
     * keep the non-null strings that the StoreState constructor checks. Absent keys give "" or 0,
     * except playlistSongsInLibrary, which defaults to true.
     */
    public final StoreState load()
    {
        String storefront = prefs.getString("storefront", "");
        if (storefront == null) storefront = "";

        long connectedAt = prefs.getLong("connectedAt", 0L);
        long devTokenExpiresAt = prefs.getLong("devTokenExpiresAt", 0L);
        long devTokenIssuedAt = prefs.getLong("devTokenIssuedAt", 0L);
        long lastSyncAt = prefs.getLong("lastSyncAt", 0L);
        long lastCheckAt = prefs.getLong("lastCheckAt", 0L);
        boolean playlistSongsInLibrary = prefs.getBoolean("playlistSongsInLibrary", true);
        long renewFailedAt = prefs.getLong("renewFailedAt", 0L);

        String renewFailedCode = prefs.getString("renewFailedCode", "");
        if (renewFailedCode == null) renewFailedCode = "";

        int renewFailedVersion = prefs.getInt("renewFailedVersion", 0);
        long devTokenCheckedAt = prefs.getLong("devTokenCheckedAt", 0L);

        return new StoreState(
            storefront, connectedAt, devTokenExpiresAt, devTokenIssuedAt,
            lastSyncAt, lastCheckAt, playlistSongsInLibrary, renewFailedAt,
            renewFailedCode, renewFailedVersion, devTokenCheckedAt
        );
    }

    /**
     * All eleven keys are written in one editor, so they land together. commit blocks until written,
     * and its boolean result is ignored.
     */
    public final synchronized void save(StoreState value)
    {
        Intrinsics.checkNotNullParameter(value, "d");

        prefs.edit()
            .putString("storefront", value.getStorefront())
            .putLong("connectedAt", value.getConnectedAt())
            .putLong("devTokenExpiresAt", value.getDevTokenExpiresAt())
            .putLong("devTokenIssuedAt", value.getDevTokenIssuedAt())
            .putLong("lastSyncAt", value.getLastSyncAt())
            .putLong("lastCheckAt", value.getLastCheckAt())
            .putBoolean("playlistSongsInLibrary", value.getPlaylistSongsInLibrary())
            .putLong("renewFailedAt", value.getRenewFailedAt())
            .putString("renewFailedCode", value.getRenewFailedCode())
            .putInt("renewFailedVersion", value.getRenewFailedVersion())
            .putLong("devTokenCheckedAt", value.getDevTokenCheckedAt())
            .commit();
    }

    /**
     * Removes every key in the file, not only these eleven. The next load returns the all-default
     * state.
     */
    public final synchronized void clear()
    {
        prefs.edit().clear().commit();
    }

    /**
     * The lock is reentrant, so the nested synchronized save runs inside the same critical
     * section. change must return a non-null state, or save's null check throws.
     */
    public final synchronized void update(Function1<? super StoreState, StoreState> change)
    {
        Intrinsics.checkNotNullParameter(change, "change");
        save((StoreState)change.invoke(load()));
    }

    public static final class Factory
    {
        private Factory()
        {
        }

        public Factory(DefaultConstructorMarker marker)
        {
            this();
        }

        /**
         * Uses the application context, so the store holds no reference to a shorter-lived context
         * passed in. Mode 0 is MODE_PRIVATE.
         */
        public final ConnectionStore create(Context context)
        {
            Intrinsics.checkNotNullParameter(context, "context");

            Context appContext = context.getApplicationContext();
            SharedPreferences prefs = appContext.getSharedPreferences("npod_server_applemusic", 0);
            Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");

            return new ConnectionStore(prefs);
        }
    }

    /**
     * Immutable value whose equals and hashCode cover all eleven fields. Changes go through copy.
     */
    public static final class StoreState
    {
        private final String storefront;
        private final long connectedAt;
        private final long devTokenExpiresAt;
        private final long devTokenIssuedAt;
        private final long lastSyncAt;
        private final long lastCheckAt;
        private final boolean playlistSongsInLibrary;
        private final long renewFailedAt;
        private final String renewFailedCode;
        private final int renewFailedVersion;
        /** When the developer-token worker last checked the stored developer token (epoch ms). */
        private final long devTokenCheckedAt;

        /**
         * Only the two string fields are null-checked. The numeric fields take any value,
         * including 0, which load also uses for absent keys.
         */
        public StoreState(String storefront, long connectedAt, long devTokenExpiresAt, long devTokenIssuedAt, long lastSyncAt, long lastCheckAt, boolean playlistSongsInLibrary, long renewFailedAt, String renewFailedCode, int renewFailedVersion, long devTokenCheckedAt)
        {
            Intrinsics.checkNotNullParameter(storefront, "storefront");
            Intrinsics.checkNotNullParameter(renewFailedCode, "renewFailedCode");

            this.storefront = storefront;
            this.connectedAt = connectedAt;
            this.devTokenExpiresAt = devTokenExpiresAt;
            this.devTokenIssuedAt = devTokenIssuedAt;
            this.lastSyncAt = lastSyncAt;
            this.lastCheckAt = lastCheckAt;
            this.playlistSongsInLibrary = playlistSongsInLibrary;
            this.renewFailedAt = renewFailedAt;
            this.renewFailedCode = renewFailedCode;
            this.renewFailedVersion = renewFailedVersion;
            this.devTokenCheckedAt = devTokenCheckedAt;
        }

        /**
         * Each mask bit, from 1 up to 1024, marks the parameter in that position as omitted. It
         * then takes the same default load uses.
         */
        public StoreState(String storefront, long connectedAt, long devTokenExpiresAt, long devTokenIssuedAt, long lastSyncAt, long lastCheckAt, boolean playlistSongsInLibrary, long renewFailedAt, String renewFailedCode, int renewFailedVersion, long devTokenCheckedAt, int mask, DefaultConstructorMarker marker)
        {
            this(
                (mask & 1) != 0 ? "" : storefront,
                (mask & 2) != 0 ? 0L : connectedAt,
                (mask & 4) != 0 ? 0L : devTokenExpiresAt,
                (mask & 8) != 0 ? 0L : devTokenIssuedAt,
                (mask & 16) != 0 ? 0L : lastSyncAt,
                (mask & 32) != 0 ? 0L : lastCheckAt,
                (mask & 64) != 0 ? true : playlistSongsInLibrary,
                (mask & 128) != 0 ? 0L : renewFailedAt,
                (mask & 256) != 0 ? "" : renewFailedCode,
                (mask & 512) != 0 ? 0 : renewFailedVersion,
                (mask & 1024) != 0 ? 0L : devTokenCheckedAt
            );
        }

        /**
         * A set mask bit keeps this state's value for that position, and a clear bit takes the
         * argument. For example, a mask of 2031 (all bits up to 1024 except 16) changes only
         * lastSyncAt.
         */
        public static /* synthetic */ StoreState copy(StoreState storeState, String storefront, long connectedAt, long devTokenExpiresAt, long devTokenIssuedAt, long lastSyncAt, long lastCheckAt, boolean playlistSongsInLibrary, long renewFailedAt, String renewFailedCode, int renewFailedVersion, long devTokenCheckedAt, int mask, Object obj)
        {
            return storeState.copy(
                (mask & 1) != 0 ? storeState.storefront : storefront,
                (mask & 2) != 0 ? storeState.connectedAt : connectedAt,
                (mask & 4) != 0 ? storeState.devTokenExpiresAt : devTokenExpiresAt,
                (mask & 8) != 0 ? storeState.devTokenIssuedAt : devTokenIssuedAt,
                (mask & 16) != 0 ? storeState.lastSyncAt : lastSyncAt,
                (mask & 32) != 0 ? storeState.lastCheckAt : lastCheckAt,
                (mask & 64) != 0 ? storeState.playlistSongsInLibrary : playlistSongsInLibrary,
                (mask & 128) != 0 ? storeState.renewFailedAt : renewFailedAt,
                (mask & 256) != 0 ? storeState.renewFailedCode : renewFailedCode,
                (mask & 512) != 0 ? storeState.renewFailedVersion : renewFailedVersion,
                (mask & 1024) != 0 ? storeState.devTokenCheckedAt : devTokenCheckedAt
            );
        }

        public final String getStorefront()
        {
            return storefront;
        }

        public final long getConnectedAt()
        {
            return connectedAt;
        }

        public final long getDevTokenExpiresAt()
        {
            return devTokenExpiresAt;
        }

        public final long getDevTokenIssuedAt()
        {
            return devTokenIssuedAt;
        }

        public final long getLastSyncAt()
        {
            return lastSyncAt;
        }

        public final long getLastCheckAt()
        {
            return lastCheckAt;
        }

        public final boolean getPlaylistSongsInLibrary()
        {
            return playlistSongsInLibrary;
        }

        public final long getRenewFailedAt()
        {
            return renewFailedAt;
        }

        public final String getRenewFailedCode()
        {
            return renewFailedCode;
        }

        public final int getRenewFailedVersion()
        {
            return renewFailedVersion;
        }

        public final long getDevTokenCheckedAt()
        {
            return devTokenCheckedAt;
        }

        /**
         * Builds a new instance and leaves the receiver unchanged, which is how update's change
         * function should produce its result.
         */
        public final StoreState copy(String storefront, long connectedAt, long devTokenExpiresAt, long devTokenIssuedAt, long lastSyncAt, long lastCheckAt, boolean playlistSongsInLibrary, long renewFailedAt, String renewFailedCode, int renewFailedVersion, long devTokenCheckedAt)
        {
            Intrinsics.checkNotNullParameter(storefront, "storefront");
            Intrinsics.checkNotNullParameter(renewFailedCode, "renewFailedCode");

            return new StoreState(
                storefront, connectedAt, devTokenExpiresAt, devTokenIssuedAt,
                lastSyncAt, lastCheckAt, playlistSongsInLibrary, renewFailedAt,
                renewFailedCode, renewFailedVersion, devTokenCheckedAt
            );
        }

        /**
         * Lists every field, storefront and renewFailedCode included, under the label "Data".
         */
        public String toString()
        {
            return "Data(storefront=" + storefront
                    + ", connectedAt=" + connectedAt
                    + ", devTokenExpiresAt=" + devTokenExpiresAt
                    + ", devTokenIssuedAt=" + devTokenIssuedAt
                    + ", lastSyncAt=" + lastSyncAt
                    + ", lastCheckAt=" + lastCheckAt
                    + ", playlistSongsInLibrary=" + playlistSongsInLibrary
                    + ", renewFailedAt=" + renewFailedAt
                    + ", renewFailedCode=" + renewFailedCode
                    + ", renewFailedVersion=" + renewFailedVersion
                    + ", devTokenCheckedAt=" + devTokenCheckedAt + ")";
        }

        /**
         * Folds the fields with multiplier 31 in declaration order, over the same fields equals
         * compares, so equal states hash alike.
         */
        @Override
        public int hashCode()
        {
            return (((((((((storefront.hashCode() * 31 + Long.hashCode(connectedAt)) * 31
                    + Long.hashCode(devTokenExpiresAt)) * 31 + Long.hashCode(devTokenIssuedAt)) * 31
                    + Long.hashCode(lastSyncAt)) * 31 + Long.hashCode(lastCheckAt)) * 31
                    + Boolean.hashCode(playlistSongsInLibrary)) * 31 + Long.hashCode(renewFailedAt)) * 31
                    + renewFailedCode.hashCode()) * 31 + Integer.hashCode(renewFailedVersion)) * 31
                    + Long.hashCode(devTokenCheckedAt);
        }

        /**
         * Compares every field. The strings are compared with areEqual, a null-safe equals.
         */
        @Override
        public boolean equals(Object other)
        {
            if (this == other) {
                return true;
            }
            if (!(other instanceof StoreState)) {
                return false;
            }
            StoreState state = (StoreState) other;
            if (!Intrinsics.areEqual(storefront, state.storefront)) {
                return false;
            }
            if (connectedAt != state.connectedAt) {
                return false;
            }
            if (devTokenExpiresAt != state.devTokenExpiresAt) {
                return false;
            }
            if (devTokenIssuedAt != state.devTokenIssuedAt) {
                return false;
            }
            if (lastSyncAt != state.lastSyncAt) {
                return false;
            }
            if (lastCheckAt != state.lastCheckAt) {
                return false;
            }
            if (playlistSongsInLibrary != state.playlistSongsInLibrary) {
                return false;
            }
            if (renewFailedAt != state.renewFailedAt) {
                return false;
            }
            if (!Intrinsics.areEqual(renewFailedCode, state.renewFailedCode)) {
                return false;
            }
            return renewFailedVersion == state.renewFailedVersion && devTokenCheckedAt == state.devTokenCheckedAt;
        }
    }
}
