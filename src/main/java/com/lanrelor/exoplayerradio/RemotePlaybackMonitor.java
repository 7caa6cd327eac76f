/*
 * Watches one ExoPlayer at a time and logs diagnostics only while playback is being recorded,
 * which needs both the gate to return true and the current item to have an http or https URI.
 * Listener callbacks update shared state: the buffering start time, the last classified failure
 * and a failure count. This state is cleared when the player is detached or the media item
 * changes. Status and error JSON combine it with player positions and the shared PlaybackEventLog,
 * and they carry player data only after attachPlayer.
 */
package com.lanrelor.exoplayerradio;

import kotlin.ranges.RangesKt;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import kotlin.collections.CollectionsKt;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RemotePlaybackMonitor implements Player.Listener {
    public static final Companion Companion = new Companion(null);
    /**
     * Invoked on every recording check, and its Boolean result turns all logging and remote
     * reporting on or off.
     */
    private final Function0 gate;
    /**
     * elapsedRealtime when the current buffering spell began, or 0 when not buffering.
     */
    private long bufferingStartMs;
    private RemoteFailure lastError;
    /**
     * Failures seen for the current media item, used as the attempt number in events and JSON.
     */
    private int failureCount;
    private ExoPlayer player;

    public RemotePlaybackMonitor(Function0 gate) {
        Intrinsics.checkNotNullParameter(gate, "allowed");
        this.gate = gate;
    }

    private final void reset() {
        this.lastError = null;
        this.failureCount = 0;
        this.bufferingStartMs = 0L;
    }

    public final void attachPlayer(ExoPlayer next) {
        Intrinsics.checkNotNullParameter(next, "next");
        // Detaching first removes this listener from any previous player and clears its state, so
        // only one player feeds the counters.
        detachPlayer();
        this.player = next;
        next.addListener(this);
    }

    public final void detachPlayer() {
        Player current = this.player;
        if (current != null) {
            current.removeListener(this);
        }
        this.player = null;
        reset();
    }

    public final JSONObject buildStatusJson() throws JSONException {
        Player player = this.player;
        JSONObject json = PlaybackEventLog.INSTANCE.toJson();
        // recovering is always false here, and attempt is the failure count of the current item.
        JSONObject playback = new JSONObject().put("remote", shouldRecord$default(this, null, 1, null)).put("recovering", false).put("attempt", this.failureCount);
        RemoteFailure remoteFailure = this.lastError;
        String category = remoteFailure != null ? remoteFailure.getCategory() : null;
        if (category == null) {
            category = "none";
        }
        long bufferedMs = 0;
        long positionMs = player != null ? RangesKt.coerceAtLeast(player.getCurrentPosition(), 0L) : 0L;
        if (player != null) {
            bufferedMs = RangesKt.coerceAtLeast(player.getBufferedPosition(), 0L);
        }
        // Example: buffering began at elapsedRealtime 10000 and it is now 12500, so bufferingMs is
        // 2500. Without a player the state is 1, Player.STATE_IDLE, and both positions are 0.
        JSONObject status = json.put("playback", playback.put("category", category).put("positionMs", positionMs).put("bufferedMs", bufferedMs).put("bufferingMs", this.bufferingStartMs > 0 ? SystemClock.elapsedRealtime() - this.bufferingStartMs : 0L).put("state", player != null ? player.getPlaybackState() : 1));
        Intrinsics.checkNotNullExpressionValue(status, "put(...)");
        return status;
    }

    public final JSONObject toErrorJson(PlaybackException error) {
        try {
            Intrinsics.checkNotNullParameter(error, "error");
            // Returns null when the current playback is not being recorded.
            if (!shouldRecord$default(this, null, 1, null)) {
                return null;
            }
            RemoteFailure remoteFailure = this.lastError;
            // Prefers the failure already classified by onPlayerError and falls back to
            // classifying the given exception.
            if (remoteFailure == null) {
                remoteFailure = RemoteFailure.Companion.fromPlaybackException(error);
            }
            return remoteFailure.toJson().put("remote", true).put("recovering", false).put("attempt", this.failureCount).put("owner", "native_queue");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Logs only the switch into playing, with attempt 0 and no failure.
        if (isPlaying && shouldRecord$default(this, null, 1, null)) {
            PlaybackEventLog playbackEventLog = PlaybackEventLog.INSTANCE;
            Player player = this.player;
            PlaybackEventLog.record$default(playbackEventLog, "playing", null, 0, player != null ? player.getCurrentPosition() : 0L, 6, null);
        }
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        // A new item starts with zero failures and no buffering timer, so attempt numbers restart
        // per item.
        reset();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (shouldRecord$default(this, null, 1, null)) {
            // State 2 is buffering. Only the first entry into buffering starts the timer and logs
            // an event. Any state other than buffering clears the timer.
            if (playbackState != 2 || this.bufferingStartMs != 0) {
                if (playbackState != 2) {
                    this.bufferingStartMs = 0L;
                    return;
                }
                return;
            }
            this.bufferingStartMs = SystemClock.elapsedRealtime();
            PlaybackEventLog playbackEventLog = PlaybackEventLog.INSTANCE;
            Player player = this.player;
            PlaybackEventLog.record$default(playbackEventLog, "buffering", null, 0, player != null ? player.getCurrentPosition() : 0L, 6, null);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        ExoPlayer player = this.player;
        // Errors on an item that is not recorded leave lastError and the count unchanged.
        if (player == null || !shouldRecord(player)) {
            return;
        }
        RemoteFailure remoteFailure = this.lastError = RemoteFailure.Companion.fromPlaybackException(error);
        // The count is raised before logging, so the first failure is recorded as attempt 1.
        int count = this.failureCount + 1;
        this.failureCount = count;
        PlaybackEventLog.INSTANCE.record("failed", remoteFailure, count, player.getCurrentPosition());
    }

    public static boolean shouldRecord$default(RemotePlaybackMonitor remotePlaybackMonitor, ExoPlayer player, int mask, Object marker) {
        // Bit 1 of mask substitutes the attached player, which may be null.
        if ((mask & 1) != 0) {
            player = remotePlaybackMonitor.player;
        }
        return remotePlaybackMonitor.shouldRecord(player);
    }

    public final boolean shouldRecord(ExoPlayer player) {
        // The gate is asked first, and when it returns false the media item is not inspected.
        return (Boolean) this.gate.invoke() && RemotePlaybackMonitor.Companion.isHttpSource(player != null ? player.getCurrentMediaItem() : null);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final boolean isHttpSource(MediaItem mediaItem) {
            List schemes = CollectionsKt.listOf(new String[]{"http", "https"});
            MediaItem.LocalConfiguration localConfiguration;
            Uri uri;
            String scheme;
            if (mediaItem != null) {
                localConfiguration = mediaItem.localConfiguration;
            } else {
                localConfiguration = null;
            }
            if (localConfiguration != null) {
                uri = localConfiguration.uri;
            } else {
                uri = null;
            }
            if (uri != null) {
                scheme = uri.getScheme();
            } else {
                scheme = null;
            }
            return CollectionsKt.contains(schemes, scheme);
        }
    }
}
