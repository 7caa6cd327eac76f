/*
 * Keeps the most recent playback events in memory as JSON objects and returns them as one JSON
 * snapshot. Every record and toJson call synchronizes on the single instance, so callers on any
 * thread see a consistent, size-capped history.
 */
package com.lanrelor.exoplayerradio;

import kotlin.ranges.RangesKt;

import android.os.SystemClock;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * Bounded, process-local history of playback events for diagnostics.
 */

public final class PlaybackEventLog {
    public static final PlaybackEventLog INSTANCE = new PlaybackEventLog();
    /**
     * At most 80 events are kept, and the 81st record drops the oldest first.
     */
    private static final int eventLimit = 80;
    private static final ArrayDeque events = new ArrayDeque();

    private PlaybackEventLog() {
    }


    public static void record$default(PlaybackEventLog playbackEventLog, String kind, RemoteFailure remoteFailure, int attempt, long positionMs, int mask, Object marker) {
        /**
         * Mask bits 2, 4 and 8 default failure to null, attempt to 0 and position to 0, so a mask
         * of 6 keeps only the passed kind and position.
         */
        if ((mask & 2) != 0) {
            remoteFailure = null;
        }
        if ((mask & 4) != 0) {
            attempt = 0;
        }
        if ((mask & 8) != 0) {
            positionMs = 0;
        }
        playbackEventLog.record(kind, remoteFailure, attempt, positionMs);
    }

    public final synchronized JSONObject toJson() throws JSONException {
        // Copies the deque into a list under the lock, so the array reflects the events at call
        // time.
        return new JSONObject().put("events", new JSONArray(CollectionsKt.toList(events)));
    }

    public final synchronized void record(String kind, RemoteFailure failure, int attempt, long positionMs) {
        try {
            Intrinsics.checkNotNullParameter(kind, "kind");
            ArrayDeque eventQueue = events;
            if (eventQueue.size() == eventLimit) {
                eventQueue.removeFirst();
            }
            JSONObject base;
            // The failure's own JSON forms the base, so failure fields and event fields share one
            // object.
            if (failure == null || (base = failure.toJson()) == null) {
                base = new JSONObject();
            }
            // elapsedMs is time since boot, not wall-clock time, and a negative position such as
            // -1 is stored as 0.
            JSONObject event = base.put("event", kind).put("elapsedMs", SystemClock.elapsedRealtime()).put("attempt", attempt).put("positionMs", RangesKt.coerceAtLeast(positionMs, 0L));
            Intrinsics.checkNotNullExpressionValue(event, "put(...)");
            eventQueue.addLast(event);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
