/*
 * Adapts a MusicPlayer engine to media3's SimpleBasePlayer. Playlist, seek, prepare, play/pause
 * and stop requests update local fields and, once handlePrepare has made the engine active, are
 * also forwarded to the engine. Only items whose catalog id passes CatalogIdValidator are kept,
 * and catalogIds and uids are held parallel to mediaItems. The engine reports through a listener
 * that stores its EngineSnapshot, reconciles play/pause and calls invalidateState, so getState
 * rebuilds the player state from the fields. While play is wanted, a handler runnable checks
 * progress each second, re-prepares the queue once on a stall and reports a second stall as an
 * error.
 */
package com.jalvirix.applemusic;

import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.PlaybackException;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;

import kotlin.jvm.internal.Intrinsics;

public final class AppleMusicPlayer extends SimpleBasePlayer {

    /**
     * Shared CatalogIds instance; DefaultCatalogIdFunction reads ids through it when no
     * catalogIdOf is given.
     */
    public static final CatalogIds Companion = new CatalogIds();
    /**
     * Fixed command set, built once in the static block and put into every State that getState
     * builds.
     */
    private static final Player.Commands availableCommands;

    static {
        final Player.Commands commands = new Player.Commands.Builder().addAll(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 31, 20, 16, 17, 18, 32).build();
        Intrinsics.checkNotNullExpressionValue(commands, "build(...)");
        availableCommands = commands;
    }

    private final MusicPlayer engine;
    private final Handler handler;
    /**
     * Maps a MediaItem to its catalog id. updatePlaylist calls it once to validate each item and
     * again for each item it keeps.
     */
    private final kotlin.jvm.functions.Function1 catalogIdOf;
    /**
     * Passed with every id to CatalogIdValidator.isValid while filtering.
     */
    private final boolean allowLongIds;
    /**
     * If true, handleRelease releases the engine; if false, it only stops an active engine.
     */
    private final boolean releaseEngine;
    /**
     * Returns the current time in ms as a Number. Only progressWatcher reads it, and only to feed
     * stallDetector.
     */
    private final kotlin.jvm.functions.Function0 clock;
    /**
     * Created with minInterval and asked on each progress tick whether a stall has happened. It is
     * reset after seeks, play/pause changes, stops and re-prepares.
     */
    private final ThrottleGate stallDetector;
    /**
     * mediaItems, catalogIds and uids keep the same length and order; after construction only
     * updatePlaylist replaces them.
     */
    private List mediaItems;
    private List catalogIds;
    private List uids;
    /**
     * Reason passed with playWhenReady into the State: 1 at start and after
     * handleSetPlayWhenReady, 2 after applyPlayPauseTransition follows the engine.
     */
    private int playbackPhase;
    private boolean playWhenReady;
    /**
     * Set when the engine paused by itself while play was wanted, so that its next resume is
     * adopted instead of being paused again.
     */
    private boolean resumePending;
    /**
     * Set only by setError, which also deactivates the engine; while it is non-null, getState
     * reports playback code 1.
     */
    private PlaybackException playerError;
    /**
     * Set true only in handlePrepare. While it is false, playlist, seek and pause changes stay local and the
     * engine is not called.
     */
    private boolean engineActive;
    /**
     * Last engine report, or a local edit of it made by seek, playlist, prepare or stop handling.
     */
    private EngineSnapshot snapshot;
    /**
     * Position at which the queue was re-prepared after a stall. -1 means no re-prepare is
     * outstanding, so the next stall may re-prepare.
     */
    private long stallPositionMs;
    /**
     * True while progressWatcher is scheduled; once it is false the runnable does nothing and
     * stops rescheduling.
     */
    private boolean progressWatchActive;
    /**
     * Set by handleRelease; the engine listener returns early once it is set.
     */
    private boolean released;
    private final Runnable progressWatcher;
    /**
     * Last uid given to an item with no reusable uid. It is incremented before use, so the first
     * such uid is 1.
     */
    private long fallbackIdCounter;

    public AppleMusicPlayer(final Looper looper, final MusicPlayer engine, final kotlin.jvm.functions.Function1 catalogIdOf, final boolean allowLongIds, final boolean releaseEngine, final long minInterval, final kotlin.jvm.functions.Function0 clock) {
        super(looper);
        Intrinsics.checkNotNullParameter(engine, "engine");
        Intrinsics.checkNotNullParameter(catalogIdOf, "catalogIdOf");
        Intrinsics.checkNotNullParameter(clock, "clock");
        this.engine = engine;
        this.catalogIdOf = catalogIdOf;
        this.allowLongIds = allowLongIds;
        this.releaseEngine = releaseEngine;
        this.clock = clock;
        this.handler = new Handler(looper);
        this.stallDetector = new ThrottleGate(minInterval);
        this.mediaItems = CollectionsKt.emptyList();
        this.catalogIds = CollectionsKt.emptyList();
        this.playbackPhase = 1;
        // Mask 63 takes every default: IDLE, index 0, position 0, duration -1, not preparing,
        // buffered -1.
        this.snapshot = new EngineSnapshot(null, 0, 0L, 0L, false, 0L, 63, null);
        this.uids = CollectionsKt.emptyList();
        this.stallPositionMs = -1L;
        // Progress check run on the handler one second after the watch starts, then every second
        // until progressWatchActive turns false or a stall becomes an error.
        this.progressWatcher = new Runnable() {

            @Override
            public void run() {
                if (!AppleMusicPlayer.this.progressWatchActive) {
                    return;
                }
                final EngineSnapshot state = AppleMusicPlayer.this.engine.getState();
                // Once playback has moved more than 5000 ms past the re-prepare point, the
                // recovery counts as done. With a stall at 60000 ms, a position of 65001 ms clears
                // stallPositionMs, so a later stall may re-prepare again.
                if (AppleMusicPlayer.this.stallPositionMs >= 0L && state.getPositionMs() > AppleMusicPlayer.this.stallPositionMs + 5000L) {
                    AppleMusicPlayer.this.stallPositionMs = -1L;
                }
                // Counts as active only when play is wanted, the engine is not preparing and
                // PlaybackCodes.isPlaying accepts its playback state.
                final boolean active = AppleMusicPlayer.this.playWhenReady && !state.isPreparing() && PlaybackCodes.INSTANCE.isPlaying(state.getPlayback());
                // stallDetector gets the clock time, the active flag, the position and the
                // buffered ms; a true answer is handled as a stall.
                if (AppleMusicPlayer.this.stallDetector.tryAcquire(((Number) AppleMusicPlayer.this.clock.invoke()).longValue(), active, state.getPositionMs(), state.getBufferedMs())) {
                    // The queue is re-prepared once per stall; a second stall is reported as an error
                    if (AppleMusicPlayer.this.stallPositionMs >= 0L || AppleMusicPlayer.this.catalogIds.isEmpty()) {
                        AppleMusicPlayer.this.setError(new EngineError("STALL", "Apple Music: no progress for a while"));
                        return;
                    }
                    AppleMusicPlayer.this.stallPositionMs = state.getPositionMs();
                    // The engine index is clamped into the queue, so an index of 7 with five ids
                    // re-prepares index 4 at the stalled position.
                    final int index = kotlin.ranges.RangesKt.coerceIn(state.getCurrentIndex(), 0, AppleMusicPlayer.this.catalogIds.size() - 1);
                    Log.d("AppleMusicPlayer", "stall: re-preparing index " + index + " once");
                    // The gate is reset before the re-prepare, as it is after seeks and play/pause
                    // changes.
                    AppleMusicPlayer.this.stallDetector.reset();
                    AppleMusicPlayer.this.engine.prepareQueue(AppleMusicPlayer.this.catalogIds, index, state.getPositionMs(), AppleMusicPlayer.this.playWhenReady);
                }
                // The error path returned above, so only a tick with no stall or with a re-prepare
                // schedules the next tick.
                AppleMusicPlayer.this.handler.postDelayed((Runnable)this, 1000L);
            }
        };
        engine.addListener(new MusicPlayer.PlayerListener() {

            @Override
            public void onStateChanged(final EngineSnapshot snapshot) {
                Intrinsics.checkNotNullParameter(snapshot, "snapshot");
                // Reports arriving after handleRelease are dropped.
                if (AppleMusicPlayer.this.released) {
                    return;
                }
                // The previous playback is read before snapshot is replaced, so
                // applyPlayPauseTransition can compare before and after. That call may change
                // playWhenReady, which updateProgressWatch reads next.
                final PlaybackState playback = AppleMusicPlayer.this.snapshot.getPlayback();
                AppleMusicPlayer.this.snapshot = snapshot;
                AppleMusicPlayer.this.applyPlayPauseTransition(playback, snapshot);
                AppleMusicPlayer.this.updateProgressWatch();
                AppleMusicPlayer.this.invalidateState();
            }

            @Override
            public void onError(final EngineError error) {
                Intrinsics.checkNotNullParameter(error, "error");
                if (!AppleMusicPlayer.this.released) {
                    // Engine errors go through setError, which also stops the engine and the
                    // watch.
                    AppleMusicPlayer.this.setError(error);
                }
            }
        });
    }

    // Bits of defaultsMask select the default for the matching optional argument
    public AppleMusicPlayer(final Looper looper, final MusicPlayer engine, final kotlin.jvm.functions.Function1 catalogIdOf, final boolean allowLongIds, final boolean releaseEngine, final long minInterval, final kotlin.jvm.functions.Function0 clock, final int defaultsMask, final kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Bits 1 and 2 are not read, so looper and engine are always used as given. Mask 0x60, for
        // example, keeps the caller's id function and flags but uses a 30000 ms interval and
        // SystemClock.elapsedRealtime as the clock.
        this(looper, engine, (defaultsMask & 4) != 0 ? new DefaultCatalogIdFunction(Companion) : catalogIdOf, (defaultsMask & 8) != 0 ? false : allowLongIds,
                (defaultsMask & 0x10) != 0 ? true : releaseEngine, (defaultsMask & 0x20) != 0 ? 30000L : minInterval,
                (defaultsMask & 0x40) != 0 ? (() -> currentTimeMs()) : clock);
    }

    /**
     * Every handle method finishes its work before returning, so each one returns this already
     * completed future.
     */
    private final ListenableFuture immediateVoid() {
        final ListenableFuture immediateVoidFuture = Futures.immediateVoidFuture();
        Intrinsics.checkNotNullExpressionValue(immediateVoidFuture, "immediateVoidFuture(...)");
        return immediateVoidFuture;
    }

    /**
     * Switches the watch off and records the error as a PlaybackException whose message is
     * "applemusic:" plus the kind. It then stops the engine. A failing stop is ignored, so the
     * error is always recorded and engineActive always cleared. handlePrepare and handleSetMediaItems clear the error again.
     */
    private final void setError(final EngineError engineError) {
        this.progressWatchActive = false;
        this.handler.removeCallbacks((Runnable)this.progressWatcher);
        this.playerError = new PlaybackException("applemusic:" + engineError.getKind(), (Throwable)null, PlaybackCodes.INSTANCE.errorCode(engineError.getKind()));
        if (this.engineActive) {
            try {
                this.engine.stop();
            }
            catch (final Throwable t) {}
        }
        this.engineActive = false;
        this.invalidateState();
    }

    /**
     * Reads the live engine position while the engine is active and the stored snapshot otherwise;
     * getState hands this over as a position supplier.
     */
    private static final long currentPositionMs(final AppleMusicPlayer player) {
        return (player.engineActive ? player.engine.getState() : player.snapshot).getPositionMs();
    }

    /**
     * Replaces mediaItems, catalogIds and uids from the given list and drops items whose catalog
     * id is not valid. An item equal to one in the old playlist takes back that item's uid, in
     * order of occurrence, and other items get a new counter value. Example: old [A, B, A] with
     * uids [1, 2, 3] and fallbackIdCounter 3, new [A, A, C], gives uids [1, 3, 4].
     */
    private final void updatePlaylist(final List list) {
        final ArrayList accepted = new ArrayList<>();
        for (final Object item : list) {
            final MediaItem mediaItem = (MediaItem) item;
            if (CatalogIdValidator.INSTANCE.isValid((String) this.catalogIdOf.invoke(mediaItem), this.allowLongIds)) {
                accepted.add(item);
            }
        }
        // Uids of the old playlist, queued per item so that repeated items keep their own uids
        final HashMap uidsByItem = new HashMap<>();
        // zip pairs items with uids by position and stops at the shorter list.
        for (final Pair pair : (List<Pair>) CollectionsKt.zip(this.mediaItems, this.uids)) {
            final MediaItem mediaItem = (MediaItem) pair.getFirst();
            final long uid = ((Number) pair.getSecond()).longValue();
            Object queue = uidsByItem.get(mediaItem);
            if (queue == null) {
                queue = new kotlin.collections.ArrayDeque();
                uidsByItem.put(mediaItem, queue);
            }
            ((kotlin.collections.ArrayDeque) queue).addLast(uid);
        }
        this.mediaItems = accepted;
        final ArrayList newCatalogIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(accepted, 10));
        for (final Object item : accepted) {
            final Object catalogId = this.catalogIdOf.invoke((MediaItem) item);
            Intrinsics.checkNotNull(catalogId);
            newCatalogIds.add((String) catalogId);
        }
        this.catalogIds = newCatalogIds;
        final ArrayList newUids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(accepted, 10));
        for (final Object item : accepted) {
            final kotlin.collections.ArrayDeque queue = (kotlin.collections.ArrayDeque) uidsByItem.get((MediaItem) item);
            Long reused;
            long uid;
            if (queue != null && (reused = (Long) queue.removeFirstOrNull()) != null) {
                uid = reused;
            }
            else {
                uid = this.fallbackIdCounter + 1L;
                this.fallbackIdCounter = uid;
            }
            newUids.add(uid);
        }
        this.uids = newUids;
    }

    /**
     * Keeps the engine and playWhenReady in step. A move from PLAYING to PAUSED while play was
     * wanted is a pause not made through handleSetPlayWhenReady: playWhenReady drops and resumePending is set. If the
     * engine then plays again, that resume is adopted. An engine playing unasked is paused
     * instead. Nothing happens while inactive, in error or preparing.
     */
    private final void applyPlayPauseTransition(final PlaybackState playbackState, final EngineSnapshot engineSnapshot) {
        if (!this.engineActive) {
            return;
        }
        if (this.playerError != null) {
            return;
        }
        if (engineSnapshot.isPreparing()) {
            return;
        }
        if (this.playWhenReady && playbackState == PlaybackState.PLAYING && engineSnapshot.getPlayback() == PlaybackState.PAUSED) {
            this.playWhenReady = false;
            this.playbackPhase = 2;
            this.resumePending = true;
            return;
        }
        if (!this.playWhenReady && engineSnapshot.getPlayback() == PlaybackState.PLAYING) {
            if (this.resumePending) {
                this.playWhenReady = true;
                this.playbackPhase = 2;
                this.resumePending = false;
                this.engine.play();
            }
            else {
                this.engine.pause();
            }
        }
    }

    /**
     * Applies an edited playlist and keeps the current item playing where it can. The current item
     * and position are read from the old list before updatePlaylist replaces it; the item is then
     * looked up in the new list by reference identity.
     */
    private final ListenableFuture applyPlaylist(final List newItems) {
        final MediaItem currentItem = (MediaItem) CollectionsKt.getOrNull(this.mediaItems, this.snapshot.getCurrentIndex());
        final long positionMs = (this.engineActive ? this.engine.getState() : this.snapshot).getPositionMs();
        this.updatePlaylist(newItems);
        int foundIndex = -1;
        if (currentItem != null) {
            int index = 0;
            for (final MediaItem item : (List<MediaItem>) this.mediaItems) {
                if (item == currentItem) {
                    foundIndex = index;
                    break;
                }
                ++index;
            }
        }
        final boolean currentItemKept = foundIndex >= 0;
        final EngineSnapshot snapshot = this.snapshot;
        int newIndex;
        if (currentItemKept) {
            newIndex = foundIndex;
        }
        else {
            // When the current item is gone, its old index is clamped into the new list and the
            // position becomes 0. Index 4 with three items left becomes 2, and an empty list gives
            // 0.
            newIndex = kotlin.ranges.RangesKt.coerceIn(snapshot.getCurrentIndex(), 0, Math.max(0, this.mediaItems.size() - 1));
        }
        // Mask 57 keeps playback, duration, preparing and buffered, and replaces index and
        // position.
        this.snapshot = EngineSnapshot.copy(snapshot, null, newIndex, currentItemKept ? positionMs : 0L, 0L, false, 0L, 57, null);
        if (this.engineActive) {
            // An active engine is stopped when the list became empty, fully re-prepared when the
            // current item changed or an error is set, and otherwise only given the new queue and
            // index.
            if (this.mediaItems.isEmpty()) {
                this.stopPlayback();
            }
            else if (!currentItemKept || this.playerError != null) {
                this.engine.prepareQueue(this.catalogIds, this.snapshot.getCurrentIndex(), this.snapshot.getPositionMs(), this.playWhenReady);
            }
            else {
                this.engine.setQueue(this.catalogIds, this.snapshot.getCurrentIndex());
            }
        }
        return this.immediateVoid();
    }

    /**
     * Mask 62 replaces only playback with STOPPED. Index and position are kept, so a later handlePrepare
     * prepares from them.
     */
    private final void stopPlayback() {
        this.progressWatchActive = false;
        this.handler.removeCallbacks((Runnable)this.progressWatcher);
        if (this.engineActive) {
            this.engine.stop();
        }
        this.engineActive = false;
        this.stallDetector.reset();
        this.snapshot = EngineSnapshot.copy(this.snapshot, PlaybackState.STOPPED, 0, 0L, 0L, false, 0L, 62, null);
    }

    /**
     * Starts or stops progressWatcher so that it runs only while the player is unreleased, the
     * engine is active, there is no error, play is wanted and playback is neither ENDED nor
     * STOPPED.
     */
    private final void updateProgressWatch() {
        final boolean b = !this.released && this.engineActive && this.playerError == null && this.playWhenReady && this.snapshot.getPlayback() != PlaybackState.ENDED && this.snapshot.getPlayback() != PlaybackState.STOPPED;
        // Acting only on a change keeps a single pending callback. Starting resets the gate and
        // runs the first check after 1000 ms.
        if (b != this.progressWatchActive) {
            this.progressWatchActive = b;
            this.handler.removeCallbacks((Runnable)this.progressWatcher);
            if (b) {
                this.stallDetector.reset();
                this.handler.postDelayed((Runnable)this.progressWatcher, 1000L);
            }
        }
    }

    private static final long currentTimeMs() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    protected SimpleBasePlayer.State getState() {
        // playbackPhase is passed as the reason for playWhenReady, and playerError is included
        // even when it is null.
        final SimpleBasePlayer.State.Builder stateBuilder = new SimpleBasePlayer.State.Builder().setAvailableCommands(AppleMusicPlayer.availableCommands).setPlayWhenReady(this.playWhenReady, this.playbackPhase).setPlayerError(this.playerError);
        Intrinsics.checkNotNullExpressionValue(stateBuilder, "setPlayerError(...)");
        // With no items, the State has code 1 and no playlist, current index or position.
        if (this.mediaItems.isEmpty()) {
            final SimpleBasePlayer.State state = stateBuilder.setPlaybackState(1).build();
            Intrinsics.checkNotNullExpressionValue(state, "build(...)");
            return state;
        }
        // The snapshot index is clamped so that it always names an item, even before the engine
        // reports.
        final int currentIndex = kotlin.ranges.RangesKt.coerceIn(this.snapshot.getCurrentIndex(), 0, this.mediaItems.size() - 1);
        int playbackCode;
        // Only an active engine without an error has its playback state converted by
        // PlaybackCodes; otherwise code 1 is reported.
        if (this.playerError == null && this.engineActive) {
            playbackCode = PlaybackCodes.INSTANCE.playbackCode(this.snapshot.getPlayback(), true, this.snapshot.isPreparing());
        }
        else {
            playbackCode = 1;
        }
        final List mediaItems = this.mediaItems;
        final ArrayList playlist = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(mediaItems, 10));
        int index = 0;
        for (final MediaItem mediaItem : (List<MediaItem>)mediaItems) {
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            // Only the current item carries a duration, converted from ms to microseconds (215000
            // ms gives 215000000). The other items, and a current item with no positive duration,
            // get -9223372036854775807. uids.get(index) relies on uids matching mediaItems in
            // length.
            playlist.add(new SimpleBasePlayer.MediaItemData.Builder(this.uids.get(index)).setMediaItem(mediaItem).setDurationUs((index == currentIndex && this.snapshot.getDurationMs() > 0L) ? (this.snapshot.getDurationMs() * 1000) : -9223372036854775807L).setIsSeekable(true).build());
            ++index;
        }
        // The position is passed as a supplier, so it is read when asked for rather than when the
        // State is built.
        final SimpleBasePlayer.State state = stateBuilder.setPlaybackState(playbackCode).setPlaylist(playlist).setCurrentMediaItemIndex(currentIndex).setContentPositionMs(() -> AppleMusicPlayer.currentPositionMs(this)).build();
        Intrinsics.checkNotNullExpressionValue(state, "build(...)");
        return state;
    }

    @Override
    protected ListenableFuture handleAddMediaItems(final int index, final List list) {
        Intrinsics.checkNotNullParameter(list, "mediaItems");
        final List mutable = CollectionsKt.toMutableList(this.mediaItems);
        mutable.addAll(kotlin.ranges.RangesKt.coerceIn(index, 0, mutable.size()), list);
        return this.applyPlaylist(mutable);
    }

    @Override
    protected ListenableFuture handleMoveMediaItems(final int fromIndex, final int toIndex, final int newIndex) {
        final List mutable = CollectionsKt.toMutableList(this.mediaItems);
        final List moved = CollectionsKt.toList(mutable.subList(fromIndex, toIndex));
        mutable.subList(fromIndex, toIndex).clear();
        mutable.addAll(kotlin.ranges.RangesKt.coerceIn(newIndex, 0, mutable.size()), moved);
        return this.applyPlaylist(mutable);
    }

    @Override
    protected ListenableFuture handlePrepare() {
        if (this.mediaItems.isEmpty()) {
            return this.immediateVoid();
        }
        if (this.engineActive && this.playerError == null) {
            return this.immediateVoid();
        }
        this.playerError = null;
        this.engineActive = true;
        this.snapshot = EngineSnapshot.copy(this.snapshot, PlaybackState.BUFFERING, 0, 0L, 0L, false, 0L, 62, null);
        this.engine.prepareQueue(this.catalogIds, this.snapshot.getCurrentIndex(), this.snapshot.getPositionMs(), this.playWhenReady);
        this.updateProgressWatch();
        return this.immediateVoid();
    }

    @Override
    protected ListenableFuture handleRelease() {
        this.released = true;
        this.progressWatchActive = false;
        this.handler.removeCallbacks((Runnable)this.progressWatcher);
        this.engine.addListener((MusicPlayer.PlayerListener)null);
        if (this.releaseEngine) {
            try {
                this.engine.release();
            }
            catch (final Throwable t) {}
        }
        else if (this.engineActive) {
            try {
                this.engine.stop();
            }
            catch (final Throwable t) {}
        }
        return this.immediateVoid();
    }

    @Override
    protected ListenableFuture handleRemoveMediaItems(final int fromIndex, final int toIndex) {
        final List mutable = CollectionsKt.toMutableList(this.mediaItems);
        mutable.subList(kotlin.ranges.RangesKt.coerceIn(fromIndex, 0, mutable.size()), kotlin.ranges.RangesKt.coerceIn(toIndex, 0, mutable.size())).clear();
        return this.applyPlaylist(mutable);
    }

    @Override
    protected ListenableFuture handleReplaceMediaItems(final int fromIndex, final int toIndex, final List list) {
        Intrinsics.checkNotNullParameter(list, "mediaItems");
        final List mutable = CollectionsKt.toMutableList(this.mediaItems);
        mutable.subList(fromIndex, toIndex).clear();
        mutable.addAll(kotlin.ranges.RangesKt.coerceIn(fromIndex, 0, mutable.size()), list);
        return this.applyPlaylist(mutable);
    }

    @Override
    protected ListenableFuture handleSeek(final int mediaItemIndex, final long positionMs, final int seekCommand) {
        if (this.mediaItems.isEmpty()) {
            return this.immediateVoid();
        }
        int index;
        if (mediaItemIndex == -1) {
            index = this.snapshot.getCurrentIndex();
        }
        else {
            index = mediaItemIndex;
        }
        final int targetIndex = kotlin.ranges.RangesKt.coerceIn(index, 0, this.mediaItems.size() - 1);
        long targetPositionMs;
        if (positionMs != -9223372036854775807L) {
            targetPositionMs = kotlin.ranges.RangesKt.coerceAtLeast(positionMs, 0L);
        }
        else {
            targetPositionMs = 0L;
        }
        if (this.engineActive) {
            if (targetIndex == this.snapshot.getCurrentIndex()) {
                this.engine.seekTo(targetPositionMs);
            }
            else {
                this.engine.seekToTrack(targetIndex, targetPositionMs);
            }
        }
        this.stallPositionMs = -1L;
        this.snapshot = EngineSnapshot.copy(this.snapshot, null, targetIndex, targetPositionMs, 0L, false, 0L, 57, null);
        this.stallDetector.reset();
        return this.immediateVoid();
    }

    @Override
    protected ListenableFuture handleSetMediaItems(final List mediaItems, final int startIndex, final long startPositionMs) {
        Intrinsics.checkNotNullParameter(mediaItems, "mediaItems");
        int currentIndex = 0;
        int foundIndex = -1;
        final MediaItem startItem = (MediaItem) CollectionsKt.getOrNull(mediaItems, (startIndex == -1) ? 0 : startIndex);
        this.updatePlaylist(mediaItems);
        if (startItem != null) {
            int index = 0;
            for (final MediaItem item : (List<MediaItem>) this.mediaItems) {
                if (item == startItem) {
                    foundIndex = index;
                    break;
                }
                ++index;
            }
            if (foundIndex >= 0) {
                currentIndex = foundIndex;
            }
        }
        long positionMs;
        if (startPositionMs != -9223372036854775807L) {
            positionMs = kotlin.ranges.RangesKt.coerceAtLeast(startPositionMs, 0L);
        }
        else {
            positionMs = 0L;
        }
        this.playerError = null;
        this.stallPositionMs = -1L;
        this.snapshot = new EngineSnapshot(null, currentIndex, positionMs, 0L, false, 0L, 57, null);
        if (this.engineActive) {
            if (this.mediaItems.isEmpty()) {
                this.stopPlayback();
            }
            else {
                this.engine.prepareQueue(this.catalogIds, currentIndex, positionMs, this.playWhenReady);
            }
        }
        return this.immediateVoid();
    }

    @Override
    protected ListenableFuture handleSetPlayWhenReady(final boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        this.playbackPhase = 1;
        this.resumePending = false;
        if (this.engineActive) {
            if (playWhenReady) {
                this.engine.play();
            }
            else {
                this.engine.pause();
            }
            this.stallDetector.reset();
        }
        else if (playWhenReady && !this.mediaItems.isEmpty()) {
            // handlePrepare starts the watch itself, so its future is returned directly.
            return this.handlePrepare();
        }
        this.updateProgressWatch();
        return this.immediateVoid();
    }

    @Override
    protected ListenableFuture handleStop() {
        this.stopPlayback();
        return this.immediateVoid();
    }

    /**
     * Catalog-id helpers, used through the shared Companion instance.
     */
    public static final class CatalogIds
    {
        private CatalogIds() {
        }

        // Returns the id after the "applemusic://catalog/" prefix, or null if there is none
        public final String catalogIdFromUri(String uri) {
            if (uri != null) {
                if (!kotlin.text.StringsKt.startsWith(uri, "applemusic://catalog/", false)) {
                    uri = null;
                }
                if (uri != null) {
                    final String substring = uri.substring(21);
                    Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                    if (substring != null && substring.length() > 0) {
                        return substring;
                    }
                }
            }
            return null;
        }

        /**
         * Looks first at the appleMusicCatalogId extra of the request metadata, then at that of
         * the media metadata, then parses the item's local URI or, if it has none, its request
         * URI.
         */
        public final String defaultCatalogId(final MediaItem item) {
            Intrinsics.checkNotNullParameter(item, "item");
            final BaseBundle requestExtras = item.requestMetadata.extras;
            if (requestExtras != null) {
                final String catalogId = requestExtras.getString("appleMusicCatalogId");
                if (catalogId != null) {
                    return catalogId;
                }
            }
            final BaseBundle metadataExtras = item.mediaMetadata.extras;
            String uri = null;
            String catalogId;
            if (metadataExtras != null) {
                catalogId = metadataExtras.getString("appleMusicCatalogId");
            }
            else {
                catalogId = null;
            }
            if (catalogId == null) {
                final MediaItem.LocalConfiguration localConfiguration = item.localConfiguration;
                Uri mediaUri;
                String mediaUriString;
                // A local URI wins even when it lacks the catalog prefix; in that case null is
                // returned without trying the request URI.
                if (localConfiguration != null && (mediaUri = localConfiguration.uri) != null && (mediaUriString = mediaUri.toString()) != null) {
                    uri = mediaUriString;
                }
                else {
                    final Uri requestUri = item.requestMetadata.mediaUri;
                    if (requestUri != null) {
                        uri = requestUri.toString();
                    }
                }
                return this.catalogIdFromUri(uri);
            }
            return catalogId;
        }

        public final boolean isCatalogItem(final MediaItem mediaItem) {
            if (mediaItem != null) {
                final MediaItem.LocalConfiguration localConfiguration = mediaItem.localConfiguration;
                if (localConfiguration != null) {
                    final Uri uri = localConfiguration.uri;
                    if (uri != null) {
                        final String string = uri.toString();
                        if (string != null && kotlin.text.StringsKt.startsWith(string, "applemusic://catalog/", false)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

}
