package com.jalvirix.applemusic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.apple.android.music.playback.controller.MediaPlayerController;
import com.apple.android.music.playback.controller.MediaPlayerControllerFactory;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/**
 * A {@link MusicPlayer} backed by Apple's {@code MediaPlayerController}.
 *
 * It plays catalog songs by subscription store ID and prepares only a window
 * of the queue at a time:
 *  - a load is tracked until MusicKit's current item is the new one, then the
 *    wanted position and play state are applied;
 *  - a queue change that keeps the current song edits MusicKit's queue in place
 *    when it is editable, otherwise it re-prepares;
 *  - a failed load (IO or QUEUE error) re-prepares the same song once; a second
 *    failure is reported to the listener.
 */
public final class AppleMusicEngine implements MusicPlayer, MediaPlayerController.Listener {

    /**
     * Process-wide flag so the native libraries are loaded at most once; volatile so a write is
     * seen by every thread.
     */
    private static volatile boolean librariesLoaded;

    public static final Companion Companion = new Companion();

    private final MediaPlayerController controller;
    private final Function1<List<String>, PlaybackQueueItemProvider> queueProviderFactory;
    private final Context context;
    private final Handler handler;

    private MusicPlayer.PlayerListener listener;

    /**
     * Snapshot of a current-item change: the index and position left behind, when it happened, and
     * whether it was the load's target. handlePlaybackError reads it to charge an error to the
     * previous song.
     */
    private static final class ItemChangeRecord {
        private final int index;
        private final long position;
        private final long timestamp;
        private final boolean matched;

        public ItemChangeRecord(int index, long position, long timestamp, boolean matched) {
            this.index = index;
            this.position = position;
            this.timestamp = timestamp;
            this.matched = matched;
        }

        public final long getTimestamp() {
            return timestamp;
        }

        public final boolean isMatched() {
            return matched;
        }

        public final int getIndex() {
            return index;
        }

        public final long getPosition() {
            return position;
        }
    }

    /** The full queue of catalog ids. */
    private List<String> catalogIds = CollectionsKt.emptyList();

    /** MusicKit's queue index of the prepared window's first song. */
    private int queueOffset = 0;
    /**
     * Window of catalogIds handed to MusicKit; its start is the catalogIds index of its first id.
     */
    private IdWindowing.IdWindow queueWindow = new IdWindowing.IdWindow(0, CollectionsKt.emptyList());

    /** Index of the current song in the queue. */
    private int currentIndex = 0;
    /**
     * Play intent; it survives loads and is applied once the new item is current.
     */
    private boolean playWanted = false;
    /**
     * True from a prepare or skip until the new item is current and the play state is applied.
     */
    private boolean loading = false;

    /** Set when the queue changed during a load and must be applied once the load settles. */
    private boolean reloadPending = false;

    /** Queue index a load is heading for; -1 when unknown. */
    private int pendingIndex = -1;

    /** Position to apply once the in-flight load is prepared. */
    private long seekPosition = 0L;

    /** Set while a failed load waits for its retry; retryPosition is where it resumes. */
    private boolean retryPending = false;
    private long retryPosition = 0L;

    /** Stale-callback guard: every new load captures a generation and drops old callbacks. */
    private int generation = 0;

    /** When the current load began and how often its settle check has fired. */
    private long loadStartTime = 0L;
    private int settleChecks = 0;

    /** The last current-item change announced by MusicKit. */
    private ItemChangeRecord lastItemChange = null;

    /** Set once MusicKit announced a new current item during a load. */
    private boolean awaitingItem = false;

    /** Queue id of the item that was current when the load began. */
    private Long pendingQueueId = null;

    /** When the system paused playback that was wanted. */
    private long lastSystemPause = Long.MIN_VALUE / 2;

    /** Index and position of the last settled state. */
    private int savedIndex = -1;
    private long savedPosition = 0L;

    /** Ids of next songs replaced by a queue edit that MusicKit may still play. */
    private final HashSet<String> changedIds = new HashSet<>();

    /** Last deferred play() call, for debouncing. */
    private long lastPlayTime = 0L;

    /** Set for a load that re-prepares after a timeout; it gets a longer settle timeout. */
    private boolean slowNetwork = false;

    /** When the last retry was scheduled. */
    private long lastErrorTime = 0L;

    /** Index of the last retried song; a second recoverable error there soon after is reported. */
    private int reloadIndex = -1;
    /**
     * Settle timeout for a normal load; a slow-network load waits twice this, 30 s.
     */
    private static final long LOAD_TIMEOUT_MS = 15000L;
    private static final long RETRY_DELAY_MS = 1500L;
    private static final long PLAY_DEBOUNCE_MS = 300L;
    /**
     * An error within this time of a load's start, while the old item is still current, is dropped
     * as belonging to the previous load.
     */
    private static final long STALE_IGNORE_MS = 1000L;
    /**
     * A recoverable error within this time of a system pause restores play intent for the retry.
     */
    private static final long SYSTEM_CLEAR_WINDOW_MS = 2000L;
    private static final long ITEM_CHANGE_MATCH_WINDOW_MS = 2000L;
    /**
     * A second recoverable error at the same index within this time is reported instead of
     * retried.
     */
    private static final long RETRY_RESET_WINDOW_MS = 30000L;

    /**
     * A single Runnable instance so removeCallbacks can cancel the pending settle check.
     */
    private final Runnable settleRunnable = this::checkSettle;

    public AppleMusicEngine(MediaPlayerController controller,
                            Function1<List<String>, PlaybackQueueItemProvider> providerOf,
                            Context context) {
        this.controller = controller;
        this.queueProviderFactory = providerOf;
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        controller.addListener(this);
    }

    public static boolean getLibrariesLoaded() {
        return librariesLoaded;
    }

    public static void setLibrariesLoaded(boolean loaded) {
        librariesLoaded = loaded;
    }

    /** Runs when a load has not settled in time. */
    private void checkSettle() {
        if (!loading || retryPending) return;
        settleChecks++;

        // Only the first check may extend the wait; a second timeout while still buffering falls
        // through.
        if (settleChecks == 1 && controller.isBuffering() && playWanted) {
            Log.d("AppleMusicEngine", "settle timeout: still buffering, waiting more");
            scheduleSettleCheck();
            return;
        }

        if (isCurrentItemNew()) {
            Log.d("AppleMusicEngine", "settle timeout: new item current, resolving");
            // The pending seek is applied before play so playback starts at the wanted position.
            if (seekPosition > 0) {
                controller.seekToPosition(seekPosition);
                seekPosition = 0L;
            }
            if (playWanted && controller.getPlaybackState() != 1) {
                controller.play();
            }
            loading = false;
            postReloadIfPending();
            notifyListener();
        } else if (!playWanted) {
            Log.d("AppleMusicEngine", "settle timeout while paused: waiting for play");
        } else if (!slowNetwork && !catalogIds.isEmpty()) {
            // pendingIndex is -1 when no target is known.
            int index = (pendingIndex >= 0) ? pendingIndex : currentIndex;
            Log.d("AppleMusicEngine", "settle timeout: re-preparing index " + index + " once (smaller window)");
            loadQueue(index, seekPosition, playWanted, 30, true);
        } else {
            Log.w("AppleMusicEngine", "load did not settle after a retry");
            fail("LOAD_TIMEOUT", currentIndex);
        }
    }

    private void scheduleSettleCheck() {
        // Removed first so at most one settle check is pending.
        handler.removeCallbacks(settleRunnable);
        handler.postDelayed(settleRunnable, slowNetwork ? LOAD_TIMEOUT_MS * 2 : LOAD_TIMEOUT_MS);
    }

    /** Re-prepares the same song from [position] after a short delay. */
    private void scheduleRetry(int index, long position, String reason) {
        Log.d("AppleMusicEngine", reason + " at index " + index + ": retry in " + RETRY_DELAY_MS + " ms (pos=" + position + ")");
        // Bumping generation invalidates posted reloads and earlier retries; the lambda below
        // compares against it.
        final int retryGeneration = ++generation;
        handler.removeCallbacks(settleRunnable);
        retryPending = true;
        retryPosition = position;
        loading = true;
        currentIndex = index;
        queueEnded = false;
        // State 1 is what getState reports as PLAYING; the player is paused while the retry waits.
        if (controller.getPlaybackState() == 1) {
            controller.pause();
        }
        notifyListener();

        handler.postDelayed(() -> {
            // Another load or a stop came since.
            if (retryGeneration != generation || !retryPending) return;
            Log.d("AppleMusicEngine", "retry: reloading index " + currentIndex);
            // The retry uses the full 300-id window and the normal timeout.
            loadQueue(currentIndex, retryPosition, playWanted, 300, false);
        }, RETRY_DELAY_MS);
    }

    /**
     * Starts tracking a load. It remembers the current item's queue id so isCurrentItemNew can see
     * the switch, resets the debounce and settle counters, and arms the settle check. It clears
     * pendingIndex to -1, so callers set pendingIndex after this call.
     */
    private void beginLoad(long position, boolean slow) {
        generation++;
        loading = true;
        retryPending = false;
        PlayerQueueItem currentItem = controller.getCurrentItem();
        pendingQueueId = (currentItem != null)
            ? Long.valueOf(currentItem.getPlaybackQueueId())
            : null;
        awaitingItem = false;
        // Negative positions are clamped to 0, and 0 applies no seek.
        seekPosition = RangesKt.coerceAtLeast(position, 0L);
        lastPlayTime = 0L;
        pendingIndex = -1;
        loadStartTime = SystemClock.uptimeMillis();
        settleChecks = 0;
        slowNetwork = slow;
        scheduleSettleCheck();
    }

    private void notifyListener() {
        MusicPlayer.PlayerListener l = listener;
        if (l != null) {
            l.onStateChanged(getState());
        }
    }

    /**
     * Ends the load, moves currentIndex to the failed song and publishes state before onError, so
     * the listener sees the state first.
     */
    private void fail(String code, int fallbackIndex) {
        handler.removeCallbacks(settleRunnable);
        loading = false;
        retryPending = false;
        currentIndex = fallbackIndex;
        notifyListener();
        MusicPlayer.PlayerListener l = listener;
        if (l != null) {
            l.onError(new EngineError(code, "Apple Music playback error"));
        }
    }

    private void postReloadIfPending() {
        if (!reloadPending) return;
        reloadPending = false;
        final int startGeneration = generation;
        handler.post(() -> {
            // A newer load may have taken over meanwhile.
            if (startGeneration != generation || loading) return;
            setQueue(catalogIds, currentIndex);
        });
    }

    /**
     * Prepares a window of at most w ids around index. currentIndex and pendingIndex become the
     * window start. An empty window returns before any load begins and leaves playWanted
     * unchanged.
     */
    private void loadQueue(int index, long position, boolean play, int w, boolean newItemGuaranteed) {
        final IdWindowing.IdWindow window = IdWindowing.INSTANCE.window(catalogIds, index, w);
        queueWindow = window;
        // A fresh prepare puts the window's first id at MusicKit queue index 0.
        queueOffset = 0;
        currentIndex = window.getStart();
        queueEnded = false;
        reloadPending = false;
        // Replaced-id tracking applies only to the old queue.
        changedIds.clear();
        if (queueWindow.getIds().isEmpty()) return;
        final PlaybackQueueItemProvider provider = queueProviderFactory.invoke(queueWindow.getIds());
        Log.d("AppleMusicEngine", "prepare " + queueWindow.getIds().size() + " ids from " + index + " pos=" + position + " play=" + play);
        playWanted = play;
        // Must run before pendingIndex is set, because beginLoad resets pendingIndex to -1.
        beginLoad(position, newItemGuaranteed);
        pendingIndex = queueWindow.getStart();
        if (controller.getPlaybackState() == 1) {
            controller.pause();
        }
        controller.prepare(provider, play);
        notifyListener();
    }

    private void recordChangedId(String oldId, String newId) {
        if (oldId != null && !oldId.equals(newId)) {
            changedIds.add(oldId);
        }
    }

    /**
     * A position of 0 or less to the direct neighbour inside the window uses MusicKit's skip and
     * keeps the prepared queue. Anything else, or any request during a retry, re-prepares.
     * Example: window start 10, currentIndex 12, index 13, position 0 calls skipToNextItem.
     */
    @Override
    public void seekToTrack(int index, long position) {
        queueEnded = false;
        boolean withinWindow = !retryPending && queueWindow.contains(index);
        if (withinWindow && position <= 0 && index == currentIndex + 1) {
            beginLoad(0L, false);
            pendingIndex = index;
            currentIndex = index;
            controller.skipToNextItem();
            notifyListener();
        } else if (withinWindow && position <= 0 && index == currentIndex - 1) {
            beginLoad(0L, false);
            pendingIndex = index;
            currentIndex = index;
            controller.skipToPreviousItem();
            notifyListener();
        } else {
            loadQueue(index, position, playWanted, 300, false);
        }
    }

    @Override
    public void setQueue(List<String> catalogIds, int index) {
        if (catalogIds.isEmpty()) return;
        List<String> newIds = new ArrayList<>(catalogIds);
        int newIndex = RangesKt.coerceIn(index, 0, newIds.size() - 1);
        // The old item's load is still under way: either a retry waits, or MusicKit has not
        // switched to the new item yet.
        boolean loadingOld = retryPending || (loading && !isCurrentItemNew());

        if (loadingOld && Objects.equals(CollectionsKt.getOrNull(this.catalogIds, currentIndex), newIds.get(newIndex))) {
            // The previous item is still loading and its song is unchanged, so the
            // in-flight prepare is already the right material — don't restart it.
            Log.d("AppleMusicEngine", "queue updated while loading: ids only");
            // Offset of the current song inside the window; clamped so a current index before the
            // start drops nothing.
            int newOffset = RangesKt.coerceAtLeast(currentIndex - queueWindow.getStart(), 0);
            if (!retryPending) {
                // Remembers the replaced next song so onCurrentItemChanged can tell when MusicKit
                // moves onto it. During a retry nothing is recorded, since the retry's loadQueue
                // clears changedIds.
                recordChangedId(CollectionsKt.getOrNull(queueWindow.getIds(), newOffset + 1), CollectionsKt.getOrNull(newIds, newIndex + 1));
            }
            this.catalogIds = newIds;
            // Dropping newOffset ids from the window's front moves MusicKit's index of the window
            // start forward by the same amount. Example: start 10, currentIndex 12 gives newOffset
            // 2, so queueOffset 0 becomes 2 and the window then starts at newIndex.
            queueOffset += newOffset;
            queueWindow = new IdWindowing.IdWindow(newIndex, CollectionsKt.drop(queueWindow.getIds(), newOffset));
            currentIndex = newIndex;
            pendingIndex = newIndex;
            // Re-apply the queue once the load settles.
            reloadPending = !retryPending;
            notifyListener();
        } else if (!loadingOld && Objects.equals(CollectionsKt.getOrNull(this.catalogIds, currentIndex), newIds.get(newIndex))) {
            // MusicKit already plays this song, so it is useless to restart it:
            // replace only what comes after it, editing the queue in place so the
            // current song keeps playing.
            List<String> old = CollectionsKt.drop(queueWindow.getIds(), currentIndex - queueWindow.getStart() + 1);
            IdWindowing.IdWindow newWindow = IdWindowing.window$default(IdWindowing.INSTANCE, newIds, newIndex, 0, 4, null);
            List<String> fresh = CollectionsKt.drop(newWindow.getIds(), 1);
            Integer baseBox = controller.getPlaybackQueueIndex();
            if (baseBox < 0) baseBox = null;
            // base is MusicKit's queue index of the current song. When MusicKit reports a negative
            // index, base is derived from the window instead. Example: queueOffset 2, start 10,
            // currentIndex 12 gives 4.
            int base = (baseBox != null) ? baseBox : (queueOffset + currentIndex - queueWindow.getStart());

            this.catalogIds = newIds;
            currentIndex = newIndex;
            queueEnded = false;

            // Identical following ids need no edit; only the window and offset are refreshed.
            if (!Objects.equals(fresh, old)) {
                recordChangedId(CollectionsKt.firstOrNull(old), CollectionsKt.firstOrNull(fresh));

                if (!controller.canEditPlaybackQueue()) {
                    // The queue cannot be edited in place: re-prepare from the current position.
                    loadQueue(newIndex, RangesKt.coerceAtLeast(controller.getCurrentPosition(), 0L), playWanted, 300, false);
                    return;
                }

                try {
                    List<PlayerQueueItem> items = controller.getQueueItems();
                    // Everything after base is removed before the new ids are added, so only the
                    // current song remains from the old queue.
                    for (PlayerQueueItem item : CollectionsKt.drop(items, base + 1)) {
                        controller.removeQueueItemWithId(item.getPlaybackQueueId());
                    }
                    if (!fresh.isEmpty()) {
                        controller.addQueueItems(queueProviderFactory.invoke(fresh), 2);
                    }
                    Log.d("AppleMusicEngine", "queue edited: " + fresh.size() + " ids after the current song");
                } catch (Throwable e) {
                    Log.w("AppleMusicEngine", "queue edit failed, re-preparing", e);
                    loadQueue(newIndex, RangesKt.coerceAtLeast(controller.getCurrentPosition(), 0L), playWanted, 300, false);
                    return;
                }
            }
            queueWindow = newWindow;
            queueOffset = base;
            notifyListener();
        } else {
            // The current song changed: re-prepare, keeping the pending position
            // while a load is in flight.
            this.catalogIds = newIds;
            // While the old item is loading, the controller's position belongs to the old song, so
            // the pending seek is carried over instead.
            loadQueue(newIndex, loadingOld ? seekPosition : RangesKt.coerceAtLeast(controller.getCurrentPosition(), 0L), playWanted, 300, false);
        }
    }

    @Override
    public boolean updateTokens(String developerToken, String userToken) {
        // Pushes the new tokens into MusicKit's token store through reflection;
        // false means the engine has to be recreated instead.
        Context c = context;
        if (c == null) return false;
        try {
            // The SDK's token store is looked up by name, so a build without it just returns false.
            Class<?> store = Class.forName("com.apple.android.music.playback.d.b_2");
            Method getInstance = store.getMethod("a", new Class[]{Context.class});
            Object mediaStoreManager = getInstance.invoke(null, c);
            // A null instance returns false without setting any token; any exception also returns
            // false.
            if (mediaStoreManager == null) return false;
            store.getMethod("a", new Class[]{String.class}).invoke(mediaStoreManager, developerToken);
            store.getMethod("b", new Class[]{String.class}).invoke(mediaStoreManager, userToken);
            Log.d("AppleMusicEngine", "tokens refreshed in MusicKit's store (engine kept)");
            return true;
        } catch (Throwable e) {
            Log.w("AppleMusicEngine", "token refresh unavailable (" + e.getClass().getSimpleName() + "): engine will be recreated");
            return false;
        }
    }

    @Override
    public void addListener(MusicPlayer.PlayerListener listener) {
        // Only one listener is kept; a new call replaces the previous one.
        this.listener = listener;
    }

    @Override
    public void seekTo(long position) {
        Log.d("AppleMusicEngine", "seek " + position);
        queueEnded = false;
        // During a retry, a seek changes where the retry resumes.
        if (retryPending) {
            retryPosition = RangesKt.coerceAtLeast(position, 0L);
        } else if (loading && !isCurrentItemNew()) {
            // The old item is still current: keep the seek for the new item.
            seekPosition = RangesKt.coerceAtLeast(position, 0L);
        } else {
            seekPosition = 0L;
            controller.seekToPosition(position);
        }
    }

    @Override
    public void prepareQueue(List<String> catalogIds, int index, long position, boolean play) {
        this.catalogIds = new ArrayList<>(catalogIds);
        loadQueue(index, position, play, 300, false);
    }

    @Override
    public EngineSnapshot getState() {
        int status = controller.getPlaybackState();
        // ENDED outranks buffering, and buffering outranks the controller state. States other than
        // 1 and 2 report STOPPED.
        PlaybackState state = queueEnded
            ? PlaybackState.ENDED
            : controller.isBuffering()
                ? PlaybackState.BUFFERING
                : status == 1
                    ? PlaybackState.PLAYING
                    : status == 2
                        ? PlaybackState.PAUSED
                        : PlaybackState.STOPPED;

        long duration = controller.getDuration();
        long position = RangesKt.coerceAtLeast(controller.getCurrentPosition(), 0L);
        // Only a settled item's index and position are remembered.
        if (!retryPending && (!loading || isCurrentItemNew())) {
            savedIndex = currentIndex;
            savedPosition = position;
        }
        return new EngineSnapshot(
            state,
            currentIndex,
            position,
            duration > 0 ? duration : -1L,
            loading,
            controller.getBufferedPosition()
        );
    }

    /** Whether MusicKit's current item is no longer the one that was current when the load began. */
    private boolean isCurrentItemNew() {
        PlayerQueueItem item = controller.getCurrentItem();
        // No current item counts as not new.
        if (item == null) return false;
        // Once an item change arrived during the load, the load counts as switched even if the
        // queue id matches.
        if (awaitingItem) return true;
        long id = item.getPlaybackQueueId();
        // A load that began with no current item treats any item as new.
        return pendingQueueId == null || id != pendingQueueId.longValue();
    }

    /**
     * Runs after each controller callback. Once the new item is current and not buffering, it
     * applies the pending seek once and drives the play state toward playWanted. loading clears
     * only when the state matches; otherwise a later callback finishes the job.
     */
    private void playWhenPrepared() {
        if (retryPending || !loading || !isCurrentItemNew()) return;
        if (controller.isBuffering()) return;

        if (seekPosition > 0) {
            long pos = seekPosition;
            seekPosition = 0L;
            controller.seekToPosition(pos);
        }

        boolean playing = controller.getPlaybackState() == 1;
        if (playWanted && playing) {
            loading = false;
        } else if (playWanted) {
            long now = SystemClock.uptimeMillis();
            // play() is sent at most once per 300 ms while waiting for the playing state.
            if (now - lastPlayTime >= PLAY_DEBOUNCE_MS) {
                lastPlayTime = now;
                Log.d("AppleMusicEngine", "play (deferred until prepared)");
                controller.play();
            }
        } else if (playing) {
            controller.pause();
        } else {
            loading = false;
        }

        // Settled: the timeout is cancelled and any queue change deferred during the load is
        // applied.
        if (!loading) {
            handler.removeCallbacks(settleRunnable);
            postReloadIfPending();
        }
    }

    @Override
    public void onCurrentItemChanged(MediaPlayerController controller, PlayerQueueItem previous, PlayerQueueItem current) {
        if (retryPending) {
            Log.d("AppleMusicEngine", "item change ignored: retry pending");
            return;
        }

        boolean wasLoading = loading && !awaitingItem;
        // The index left behind is the load's target when one is set. Its position is the last
        // settled position, or the pending seek when that index was the target.
        final int previousIndex = (loading && pendingIndex >= 0) ? pendingIndex : currentIndex;
        long previousPosition = 0L;
        if (savedIndex == previousIndex && !wasLoading) previousPosition = savedPosition;
        else if (previousIndex == pendingIndex) previousPosition = seekPosition;

        if (current != null && loading) {
            awaitingItem = true;
        }

        int qIdx = controller.getPlaybackQueueIndex();
        // Maps MusicKit's queue index back to a catalogIds index. Example: window start 10,
        // queueOffset 2, MusicKit index 5 gives 10 + (5 - 2) = 13. A negative MusicKit index gives
        // -1, which no window contains.
        int newIndex = (qIdx >= 0) ? queueWindow.getStart() + (qIdx - queueOffset) : -1;

        PlayerMediaItem item = current != null ? current.getItem() : null;
        String id = item != null ? item.getSubscriptionStoreId() : null;

        if (queueWindow.contains(newIndex)) {
            currentIndex = newIndex;
        } else if (id != null) {
            // Fall back to finding the song's id inside the prepared window.
            int at = catalogIds.subList(queueWindow.getStart(), queueWindow.end()).indexOf(id);
            if (at >= 0) currentIndex = queueWindow.getStart() + at;
        }

        boolean changedId = (id != null) && changedIds.contains(id);
        // Replaced ids only matter for the very next item change.
        changedIds.clear();

        if (changedId && !Objects.equals(CollectionsKt.getOrNull(catalogIds, currentIndex), id)) {
            // MusicKit advanced to a song that a queue edit had replaced: reload the
            // intended song at this index.
            Log.w("AppleMusicEngine", "MusicKit played its old next song: reloading index " + currentIndex);
            final int startGeneration = generation;
            final int reloadAt = currentIndex;
            handler.post(() -> {
                if (startGeneration != generation) return;
                loadQueue(reloadAt, 0L, playWanted, 300, false);
            });
        }

        // A change that is not the load's target lets handlePlaybackError charge a following error
        // to the previous song.
        boolean ours = loading && currentIndex == pendingIndex;
        lastItemChange = new ItemChangeRecord(previousIndex, previousPosition, SystemClock.uptimeMillis(), ours);
        Log.d("AppleMusicEngine", "current item -> index " + currentIndex + (ours ? "" : " (MusicKit's own move from " + previousIndex + ")"));
        playWhenPrepared();
        notifyListener();
    }

    @Override
    public void onBufferingStateChanged(MediaPlayerController controller, boolean buffering) {
        Log.d("AppleMusicEngine", "buffering " + buffering);
        playWhenPrepared();
        notifyListener();
    }

    /** Set when the last song of the queue has ended. */
    private boolean queueEnded = false;

    @Override
    public void onItemEnded(MediaPlayerController controller, PlayerQueueItem queueItem, long durationPlayed) {
        if (retryPending) return;
        int lastIndex = queueWindow.end() - 1;
        // At the window's last song, either the next window is loaded from its end, or the whole
        // queue is marked ended.
        if (currentIndex >= lastIndex) {
            if (queueWindow.end() < catalogIds.size()) {
                // Load the next window of the queue.
                final int startGeneration = generation;
                final int nextIndex = queueWindow.end();
                handler.post(() -> {
                    if (startGeneration != generation) return;
                    // The next window always plays, whatever playWanted is.
                    loadQueue(nextIndex, 0L, true, 300, false);
                });
            } else {
                queueEnded = true;
                notifyListener();
            }
            return;
        }
        // MusicKit moves on to the next prepared song: track it as a load.
        if (playWanted) {
            beginLoad(0L, false);
            pendingQueueId = queueItem.getPlaybackQueueId();
            pendingIndex = currentIndex + 1;
        }
    }

    @Override
    public void onPlaybackError(MediaPlayerController controller, MediaPlayerException error) {
        handlePlaybackError(error.getType());
    }

    @Override
    public void onPlaybackQueueChanged(MediaPlayerController controller, List<PlayerQueueItem> playbackQueueItems) {}

    @Override
    public void onPlaybackQueueItemsAdded(MediaPlayerController controller, int start, int length, int index) {}

    @Override
    public void onPlaybackRepeatModeChanged(MediaPlayerController controller, int repeatMode) {}

    @Override
    public void onPlaybackShuffleModeChanged(MediaPlayerController controller, int shuffleMode) {}

    /**
     * IO and QUEUE errors re-prepare the song once from the saved position, keeping
     * play intent; a second such error at the same song is reported. Other errors
     * are reported at once.
     */
    public void handlePlaybackError(int type) {
        final String code;
        switch (type) {
            case 2: code = "DRM"; break;
            case 6: code = "EXPLICIT"; break;
            case 4: code = "LEASE"; break;
            case 3: code = "QUEUE"; break;
            case 1: code = "IO"; break;
            default: code = "UNKNOWN"; break;
        }
        Log.w("AppleMusicEngine", "playback error type=" + type + " (" + code + ")");

        long now = SystemClock.uptimeMillis();
        if (retryPending) {
            Log.d("AppleMusicEngine", code + " error dropped: retry pending");
            return;
        }
        if (loading && !isCurrentItemNew() && now - loadStartTime < STALE_IGNORE_MS) {
            Log.d("AppleMusicEngine", code + " error dropped: stale (previous load)");
            return;
        }

        ItemChangeRecord change = lastItemChange;
        boolean fresh = (change != null) && !change.isMatched() && now - change.getTimestamp() <= ITEM_CHANGE_MATCH_WINDOW_MS;
        // An error within 2 s of an item change that was not this load's target is charged to the
        // song played before that change.
        int failedIndex = fresh ? change.getIndex() : currentIndex;

        boolean recoverable = code.equals("IO") || code.equals("QUEUE");
        if (!recoverable) {
            fail(code, failedIndex);
            return;
        }

        // A repeat at the same index after 30 s counts as new and is retried again.
        if (failedIndex == reloadIndex && now - lastErrorTime < RETRY_RESET_WINDOW_MS) {
            Log.w("AppleMusicEngine", code + " again at index " + failedIndex + " after a retry: reporting");
            // Cleared so a later error at this index gets a retry again.
            reloadIndex = -1;
            fail(code, failedIndex);
            return;
        }

        long position;
        // Resume position: the position of the song left behind, the pending seek while the old
        // item is still current, otherwise the current position.
        if (fresh) {
            position = change.getPosition();
        } else if (loading && !isCurrentItemNew()) {
            position = seekPosition;
        } else {
            position = RangesKt.coerceAtLeast(controller.getCurrentPosition(), 0L);
        }
        reloadIndex = failedIndex;
        lastErrorTime = now;

        // The system paused us just before the error: the retry keeps the play intent.
        if (!playWanted && now - lastSystemPause <= SYSTEM_CLEAR_WINDOW_MS) {
            playWanted = true;
        }

        scheduleRetry(failedIndex, position, code);
    }

    @Override
    public void onPlaybackStateChanged(MediaPlayerController controller, int previousState, int currentState) {
        Log.d("AppleMusicEngine", "state " + previousState + " -> " + currentState);
        // pause() clears playWanted first, so only a pause from elsewhere (playing to paused,
        // outside a load, with play wanted) matches.
        if (!loading && playWanted && previousState == 1 && currentState == 2) {
            Log.d("AppleMusicEngine", "paused by the system");
            playWanted = false;
            lastSystemPause = SystemClock.uptimeMillis();
        }
        playWhenPrepared();
        notifyListener();
    }

    @Override
    public void onPlaybackStateUpdated(MediaPlayerController controller) {
        playWhenPrepared();
        notifyListener();
    }

    @Override
    public void onMetadataUpdated(MediaPlayerController controller, PlayerQueueItem currentItem) {
        notifyListener();
    }

    @Override
    public void onPlayerStateRestored(MediaPlayerController controller) {
        notifyListener();
    }

    @Override
    public void pause() {
        Log.d("AppleMusicEngine", "pause");
        playWanted = false;
        controller.pause();
    }

    @Override
    public void play() {
        Log.d("AppleMusicEngine", "play");
        playWanted = true;
        // During a retry only the intent is stored; the retry applies it.
        if (!retryPending) {
            // A load in flight gets a fresh settle check.
            controller.play();
            if (loading) {
                settleChecks = 0;
                scheduleSettleCheck();
            }
        }
    }

    @Override
    public void release() {
        // The generation bump drops every posted reload or retry.
        generation++;
        handler.removeCallbacks(settleRunnable);
        controller.removeListener(this);
        listener = null;
        try {
            // A failing stop is ignored so that release still runs.
            controller.stop();
        } catch (Throwable ignored) {
        }
        controller.release();
    }

    @Override
    public void stop() {
        Log.d("AppleMusicEngine", "stop");
        generation++;
        handler.removeCallbacks(settleRunnable);
        loading = false;
        retryPending = false;
        playWanted = false;
        seekPosition = 0L;
        controller.stop();
    }

    public static final class Companion {
        private Companion() {}

        public final PlaybackQueueItemProvider catalogProvider(List<String> catalogIds) {
            return new CatalogPlaybackQueueItemProvider.Builder()
                .items(1, catalogIds.toArray(new String[0]))
                .build();
        }

        public final AppleMusicEngine create(Context context, TokenSource tokens) {
            // Throws when called off the main thread.
            if (!Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
                throw new IllegalStateException("MusicKit controller must be created on the main thread");
            }

            // The native libraries are loaded once per process.
            if (!getLibrariesLoaded()) {
                // The properties are set before the first native library loads; the C++ runtime
                // loads before the SDK library.
                System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");
                System.setProperty("org.bytedeco.javacpp.maxbytes", "0");
                System.loadLibrary("c++_shared");
                System.loadLibrary("appleMusicSDK");
                // Set only after both loads succeed, so a throwing load leaves it false and the
                // next create tries again.
                setLibrariesLoaded(true);
            }

            TokenProviderAdapter adapter = new TokenProviderAdapter(tokens);
            MediaPlayerController controller = MediaPlayerControllerFactory.createLocalController(
                context.getApplicationContext(),
                new Handler(Looper.getMainLooper()),
                adapter
            );
            // Application context, so the engine holds no Activity.
            return new AppleMusicEngine(controller, new CatalogProviderRef(Companion), context.getApplicationContext());
        }
    }
}
