/*
 * Declares a store of long values under string keys and a queue of recompute entries, then builds
 * compound operations from the abstract primitives. The final methods fix the order of primitive
 * calls, such as bumping before reading or deleting a prefix before writing under it. Those that
 * return a primitive long read a missing value as 0. The last block forwards the names callers use
 * to these methods.
 */
package com.jalvirix.librarydb.db;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public abstract class MetaDao {
    protected abstract void deleteBatch(String kind, List<String> keys);

    protected abstract void incrementValue(String key);

    protected abstract Long getNumber(String prefix);

    public abstract Long getLong(String key);

    protected abstract String firstKeyWithPrefix(String prefix);

    public abstract void insertRecomputes(List<PendingRecomputeEntity> recomputes);

    public abstract void putLong(String key, long value);

    public abstract int count();

    public abstract void deleteByPrefix(String prefix);

    public abstract List listKeys(String kind);

    /**
     * incrementValue(key) adds 1 to the stored value before the read, and the new value is
     * returned. A missing row or a null stored value is returned as 0.
     */
    public final long incrementAndGet(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        incrementValue(key);
        Long l = getLong(key);
        return l != null ? l.longValue() : 0L;
    }

    public final void deleteInChunks(String kind, List keys) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(keys, "keys");
        // Each list from chunked holds at most 900 keys: 1,801 keys give deleteBatch calls with
        // 900, 900 and 1 keys, and an empty list makes no call.
        for (Object chunk : CollectionsKt.chunked(keys, 900)) {
            deleteBatch(kind, (List) chunk);
        }
    }

    public final void enqueueRecompute(String kind, Collection keys) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(keys, "keys");
        // Nulls are dropped first, then repeats, keeping first-seen order: ["a", null, "a", "b"]
        // yields entries for "a" and "b", both with this kind.
        Iterable<String> distinctKeys = CollectionsKt.distinct(CollectionsKt.filterNotNull(keys));
        List<PendingRecomputeEntity> recomputes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(distinctKeys, 10));
        for (String key : distinctKeys) {
            recomputes.add(new PendingRecomputeEntity(kind, key));
        }
        // Runs even when nothing survives the filter, and then passes an empty list.
        insertRecomputes(recomputes);
    }

    public final long getLibraryRevision() {
        // There is no incrementValue here, so the read does not bump the revision. A missing
        // revision reads as 0 without creating a row.
        Long l = getLong("library_revision");
        return l != null ? l.longValue() : 0L;
    }

    public final void replaceWithPrefix(String prefix, String text, long value) {
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        Intrinsics.checkNotNullParameter(text, "text");
        // The delete comes first, so the new entry is written after it: prefix "p:", text "abc"
        // and value 7 store 7 under "p:abc".
        deleteByPrefix(prefix);
        putLong(prefix + text, value);
    }

    // The stored text starts with the prefix; the rest is paired with the stored number.
    public final Pair readPrefixedPair(String prefix) {
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        String text = firstKeyWithPrefix(prefix);
        if (text == null) {
            return null;
        }
        // Strips the prefix by its length, so stored "p:abc" with prefix "p:" gives "abc". The
        // number is read by prefix through getNumber, and a null number is paired as 0.
        String substring = text.substring(prefix.length());
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        Long l = getNumber(prefix);
        return TuplesKt.to(substring, Long.valueOf(l != null ? l.longValue() : 0L));
    }

    // Names that callers use for members above.
    public final Long longValue(String key) {
        return getLong(key);
    }

    public final void setLong(String key, long value) {
        putLong(key, value);
    }

    public final long incrementRevision(String key) {
        // Any key can be bumped here, but revisionValue reads only library_revision.
        return incrementAndGet(key);
    }

    public final long revisionValue() {
        return getLibraryRevision();
    }

    public final void delete(String prefix) {
        deleteByPrefix(prefix);
    }

    public final Pair findCursor(String prefix) {
        return readPrefixedPair(prefix);
    }

    public final void setCursor(String prefix, String text, long value) {
        replaceWithPrefix(prefix, text, value);
    }

    public final int staleCount() {
        // staleCount and pendingRecompute both return the same count() call.
        return count();
    }

    public final int pendingRecompute() {
        return count();
    }
}
