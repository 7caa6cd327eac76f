/*
 * Static helpers for the per-track user rows, used inside a transaction. getOrCreateUserData looks
 * up the row by the track's user key. When none exists, it builds an unsaved default row whose
 * origin-kind value comes from originKindOf. hasUserData tells whether a row holds any value the
 * user set.
 */
package app.library.sync;

import app.model.SortKeyBuilder;

import com.jalvirix.librarydb.db.ServerEntity;
import com.jalvirix.librarydb.db.TrackEntity;
import com.jalvirix.librarydb.db.TrackUserEntity;
import com.jalvirix.librarydb.db.Transaction;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.jvm.internal.Intrinsics;

public abstract class TrackUserData {
    public static final boolean hasUserData(TrackUserEntity trackUserEntity) {
        Intrinsics.checkNotNullParameter(trackUserEntity, "<this>");
        // Any one of a positive rating, play count, last-played time or position, or the favorite
        // flag, is enough. A row with every number at zero and favorite false counts as empty.
        return trackUserEntity.getRating() > 0 || trackUserEntity.getFavorite() || trackUserEntity.getPlayCount() > 0 || trackUserEntity.getLastPlayedAt() > 0 || trackUserEntity.getPosition() > 0;
    }

    public static final String originKindOf(Transaction tx, TrackEntity t) {
        Intrinsics.checkNotNullParameter(tx, "tx");
        Intrinsics.checkNotNullParameter(t, "t");
        String provider = null;
        String serverId = t.getServerId();
        // provider stays null when the track has no server id or the server row is missing. The
        // result is then whatever SortKeyBuilder.build returns for a null provider.
        if (serverId != null) {
            ServerEntity server = tx.getDatabase().sourceDao().server(serverId);
            if (server != null) {
                provider = server.getProvider();
            }
        }
        return SortKeyBuilder.INSTANCE.build(TrackRowMapper.toRecord(t), provider);
    }

    // Returns the stored user row (true) or a fresh unsaved one (false).
    public static final Pair<TrackUserEntity, Boolean> getOrCreateUserData(Transaction tx, TrackEntity t) {
        Intrinsics.checkNotNullParameter(tx, "tx");
        Intrinsics.checkNotNullParameter(t, "t");
        TrackUserEntity found = tx.getDatabase().userDao().findByKey(t.getUserKey());
        if (found != null) {
            return TuplesKt.to(found, Boolean.TRUE);
        }
        // The fresh row is not inserted here. When the second value is FALSE the caller must save
        // it. It carries the track's origin kind, match key and duration.
        return TuplesKt.to(new TrackUserEntity(t.getUserKey(), 0, false, 0, 0L, 0L, 0, 0L, 0L, originKindOf(tx, t), t.getMatchKey(), t.getDurationMs(), (String) null, (String) null, (String) null, (String) null, (String) null, (Integer) null, (Integer) null, (Integer) null, (String) null), Boolean.FALSE);
    }
}
