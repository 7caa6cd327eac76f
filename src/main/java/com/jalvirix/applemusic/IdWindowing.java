/*
 * Checks catalog ids and cuts bounded windows out of id lists. isValidId accepts only positive
 * decimal strings that fit a long, limited to int range unless allowLong is set. window clamps the
 * start into the list and returns an IdWindow holding that start with up to windowSize ids.
 * IdWindow is a value type whose equality covers both start and ids.
 */
package com.jalvirix.applemusic;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Pure helpers for catalog ids and id windows.
 */
public final class IdWindowing {

    /** Contiguous slice of a larger id list. */
    public static final class IdWindow {
        private final int start;
        @NotNull
        private final List<String> ids;

        public IdWindow(int start, @NotNull List<String> ids) {
            Intrinsics.checkNotNullParameter(ids, "ids");
            this.start = start;
            this.ids = ids;
        }

        public final int getStart() {
            return start;
        }

        @NotNull
        public final List<String> getIds() {
            return ids;
        }

        public final int end() {
            // The end is exclusive: a window starting at 5 with 3 ids covers indices 5, 6 and 7
            // and returns 8.
            return start + ids.size();
        }

        /** Whether `index` falls inside this window. */
        public final boolean contains(int index) {
            return index >= start && index < end();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof IdWindow)) {
                return false;
            }
            IdWindow that = (IdWindow) other;
            if (start != that.start) {
                return false;
            }
            return Intrinsics.areEqual(ids, that.ids);
        }

        @Override
        public int hashCode() {
            // Combines start with the list's hash, so it stays consistent with equals.
            return Integer.hashCode(start) * 31 + ids.hashCode();
        }

        @Override
        @NotNull
        public String toString() {
            return "Window(start=" + start + ", ids=" + ids + ")";
        }
    }

    public static final IdWindowing INSTANCE = new IdWindowing();

    private IdWindowing() {
    }

    /** Whether `id` is a positive all-digit id; values beyond the int range only when `allowLong`. */
    @SuppressWarnings("LoopOverCharArray")
    public final boolean isValidId(@Nullable String id, boolean allowLong) {
        boolean digitsOnly = true;
        // More than 19 characters cannot fit a positive long, so such ids fail before scanning.
        if (id == null || id.length() == 0 || id.length() > 19) {
            return false;
        }
        int i = 0;
        while (i < id.length()) {
            char ch = id.charAt(i);
            // Any character outside '0'..'9', including a sign or a space, rejects the id at once.
            if ('0' <= ch) {
                if (!(ch < ':')) {
                    digitsOnly = false;
                }
            } else {
                digitsOnly = false;
            }

            if (!digitsOnly) {
                return false;
            }
            i++;
        }
        // A 19-digit string above Long.MAX_VALUE fails to parse and is rejected; leading zeros
        // parse, so "007" is valid as 7.
        Long parsed = StringsKt.toLongOrNull(id);
        if (parsed != null) {
            long value = parsed;
            // Zero is rejected; e.g. "2147483648" passes only with allowLong, since it exceeds
            // 2147483647.
            if (value > 0) {
                return allowLong || value <= 2147483647L;
            }
        }
        return false;
    }

    public static boolean isValidId$default(IdWindowing receiver, String id, boolean allowLong, int mask, Object marker) {
        // Omitting allowLong means int-range ids only.
        if ((mask & 2) != 0) {
            allowLong = false;
        }
        return receiver.isValidId(id, allowLong);
    }

    /** Slice of up to `windowSize` ids starting at `startIndex`. Clamped to a non-negative start inside the list. */
    @NotNull
    public final IdWindow window(@NotNull List<String> ids, int startIndex, int windowSize) {
        Intrinsics.checkNotNullParameter(ids, "ids");
        if (!(windowSize > 0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (ids.isEmpty()) {
            return new IdWindow(0, CollectionsKt.emptyList());
        }
        // The start is forced into 0..size-1, e.g. 10 ids, start 12 and size 5 give start 9 and a
        // single id; a negative start becomes 0.
        int clampedStart = RangesKt.coerceIn(startIndex, 0, ids.size() - 1);
        int endExclusive = Math.min(ids.size(), clampedStart + windowSize);
        return new IdWindow(clampedStart, ids.subList(clampedStart, endExclusive));
    }

    public static IdWindow window$default(IdWindowing receiver, List ids, int start, int windowSize, int mask, Object marker) {
        if ((mask & 4) != 0) {
            // Without an explicit size, a window holds up to 300 ids.
            windowSize = 300;
        }
        return receiver.window(ids, start, windowSize);
    }
}
