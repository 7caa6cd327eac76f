/*
 * Tracks registered Media3 players through a listener on each that re-runs updateFocus whenever
 * play-when-ready changes, and drives a three-state machine (NONE, HELD, WAITING) against an
 * injected FocusSystem. updateFocus requests focus when something starts to play, and when
 * playback stops it schedules releaseRunnable on the handler, so focus is abandoned only if
 * nothing plays again within 1500 ms. onFocusChange, fed by the system's focus callbacks, moves
 * the state and pauses or resumes players. pausedPlayers is the shared record of which players
 * this class paused and may later resume, and focus is not released while it is non-empty.
 * release() undoes register() for every player.
 */
package com.lanrelor.exoplayerradio;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;

import androidx.media3.common.Player;

/**
 * Holds audio focus while any registered player is playing.
 *
 * On a transient loss the playing players are paused and remembered, and
 * resumed when focus comes back. On a permanent loss focus is given up and
 * the playing players are paused. When nothing plays any more, focus is
 * released after a short grace period.
 */
public final class MusicFocusManager {

    /**
     * Abstraction over the platform focus calls. In updateFocus a requestFocus result of 1 moves
     * to HELD, 2 moves to WAITING with the active players paused and remembered, and any other
     * value pauses them while staying NONE.
     */
    public interface FocusSystem {
        int requestFocus();

        void abandonFocus();
    }

    public static final Companion Companion = new Companion();
    private static final String TAG = "MusicFocus";
    /**
     * Delay before an idle manager gives up focus, so a quick stop and restart keeps focus: if
     * player A stops and B starts 500 ms later, the HELD branch cancels the pending release.
     */
    private static final long UNHEARD_HANDOFF_GRACE_MS = 1500;

    /**
     * Declaration order matters: updateFocus switches on ordinal(), so NONE, HELD and WAITING map
     * to cases 0, 1 and 2.
     */
    private enum FocusState {
        NONE,
        HELD,
        WAITING
    }

    public static final class Companion {

        private Companion() {
        }
    }

    private final FocusSystem system;
    private final Handler handler;
    /**
     * Registered players in registration order, each mapped to the listener added in register, so
     * release can remove exactly that listener.
     */
    private final LinkedHashMap<Player, Player.Listener> players = new LinkedHashMap<>();
    /**
     * Players this manager paused because focus was lost or deferred; only these are resumed on a
     * gain, and while the set is non-empty focus is not released.
     */
    private final LinkedHashSet<Player> pausedPlayers = new LinkedHashSet<>();
    private FocusState state = FocusState.NONE;

    public MusicFocusManager(Handler handler, FocusSystem system) {
        this.handler = handler;
        this.system = system;
    }

    /**
     * Runs from releaseRunnable after the grace delay and re-checks the conditions, because a
     * player may have started, or a pause been recorded, since the release was scheduled. A
     * failing abandonFocus is ignored and the state still becomes NONE.
     */
    private final void releaseFocusIfIdle() {
        if (this.state == FocusState.NONE) return;
        if (!getActivePlayers().isEmpty()) return;
        if (!this.pausedPlayers.isEmpty()) return;

        try {
            this.system.abandonFocus();
        } catch (Throwable th) {
        }

        this.state = FocusState.NONE;
    }

    /**
     * Active means playWhenReady is set, not that audio is audible, so a buffering player with
     * playWhenReady true counts as playing.
     */
    private final List<Player> getActivePlayers() {
        Iterable keys = this.players.keySet();

        ArrayList activePlayers = new ArrayList();
        for (Object obj : keys) {
            if (((Player) obj).getPlayWhenReady()) {
                activePlayers.add(obj);
            }
        }
        return activePlayers;
    }

    private final void updateFocus() {
        List activePlayers = getActivePlayers();
        switch (this.state.ordinal()) {
            // NONE: once something wants to play, any pending release is cancelled and focus is
            // requested. A throwing request leaves result at 0, which takes the refused branch and
            // pauses all active players while the state stays NONE.
            case 0:
                if (!activePlayers.isEmpty()) {
                    this.handler.removeCallbacks(this.releaseRunnable);
                    int result = 0;
                    try {
                        result = this.system.requestFocus();
                    } catch (Throwable error) {
                        Log.w(TAG, "focus request failed", error);
                    }
                    if (result != 1) {
                        if (result != 2) {
                            Iterator iterator = activePlayers.iterator();
                            while (iterator.hasNext()) {
                                pausePlayer((Player) iterator.next());
                            }
                            break;
                        } else {
                            this.state = FocusState.WAITING;
                            suspendPlayers(activePlayers);
                            break;
                        }
                    } else {
                        this.state = FocusState.HELD;
                        break;
                    }
                }
                break;
            // HELD: with nothing playing, a fresh release replaces any earlier one after the grace
            // delay; with something playing, a pending release is cancelled.
            case 1:
                if (activePlayers.isEmpty()) {
                    this.handler.removeCallbacks(this.releaseRunnable);
                    this.handler.postDelayed(this.releaseRunnable, UNHEARD_HANDOFF_GRACE_MS);
                    return;
                } else {
                    this.handler.removeCallbacks(this.releaseRunnable);
                    return;
                }
            // WAITING: players that start while focus is deferred are paused again and remembered.
            // If nothing plays and nothing awaits resumption, a release is scheduled; otherwise
            // the manager keeps waiting for a gain.
            case 2:
                if (!activePlayers.isEmpty()) {
                    suspendPlayers(activePlayers);
                    return;
                }
                if (this.pausedPlayers.isEmpty()) {
                    this.handler.removeCallbacks(this.releaseRunnable);
                    this.handler.postDelayed(this.releaseRunnable, UNHEARD_HANDOFF_GRACE_MS);
                    return;
                }
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Players are recorded before they are paused, so the play-state callbacks these pauses fire
     * already see a non-empty pausedPlayers and, in WAITING, do not schedule a release.
     */
    private final void suspendPlayers(List<? extends Player> playing) {
        this.pausedPlayers.addAll(playing);

        Iterator iterator = playing.iterator();
        while (iterator.hasNext()) {
            pausePlayer((Player) iterator.next());
        }
    }

    /**
     * Clears playWhenReady only when it is set; failures are logged and swallowed so the callers'
     * loops go on pausing the remaining players.
     */
    private final void pausePlayer(Player p) {
        try {
            if (p.getPlayWhenReady()) {
                p.setPlayWhenReady(false);
            }
            return;
        } catch (Throwable error) {
            Log.w(TAG, "pause failed", error);
            return;
        }
    }

    /**
     * One shared instance so removeCallbacks can cancel a pending release; a new lambda per call
     * would not match the posted one.
     */
    private final Runnable releaseRunnable = () -> releaseFocusIfIdle();

    public final void onFocusChange(int focusChange) {
        switch (focusChange) {
            // In HELD or WAITING this switches to WAITING and records and pauses the active
            // players for later resumption; in NONE it is ignored.
            case -2:
                if (this.state != FocusState.NONE) {
                    this.state = FocusState.WAITING;
                    suspendPlayers(getActivePlayers());
                    break;
                }
                break;
            // Gives up everything: paused players are forgotten so none resume on a later gain,
            // any scheduled release is cancelled, and focus is abandoned only if it was held or
            // waiting.
            case -1:
                // Paused first, before the state becomes NONE, so the play-state callbacks of
                // these pauses do not ask for focus again.
                Iterator iterator = getActivePlayers().iterator();
                while (iterator.hasNext()) {
                    pausePlayer((Player) iterator.next());
                }
                this.handler.removeCallbacks(this.releaseRunnable);
                this.pausedPlayers.clear();
                if (this.state != FocusState.NONE) {
                    this.system.abandonFocus();
                }
                this.state = FocusState.NONE;
                break;
            // On a gain, only players this manager paused, that are still registered, have media
            // and are not in playback state 1 (idle) are resumed. pausedPlayers is cleared first,
            // and updateFocus then settles the state, for example scheduling a release when none
            // could be resumed.
            case 1:
                this.state = FocusState.HELD;
                Iterable snapshot = this.pausedPlayers;
                ArrayList resumable = new ArrayList();
                for (Object obj : snapshot) {
                    Player p = (Player) obj;
                    if (this.players.containsKey(p)) {
                        if (p.getMediaItemCount() > 0 && p.getPlaybackState() != 1) {
                            resumable.add(obj);
                        }
                    }
                }
                this.pausedPlayers.clear();
                for (Object obj2 : resumable) {
                    try {
                        ((Player) obj2).setPlayWhenReady(true);
                    } catch (Throwable error) {
                        Log.w(TAG, "resume failed", error);
                    }
                }
                updateFocus();
                break;
        }
    }

    // Starts tracking a player's play state. Registering the same player again
    // does nothing.
    public final void register(Player p) {
        if (this.players.containsKey(p)) return;

        // The listener reacts only to play-when-ready changes, so buffering or ending alone does
        // not re-evaluate focus.
        Player.Listener listener = new Player.Listener() {
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                updateFocus();
            }
        };

        this.players.put(p, listener);
        p.addListener(listener);
        // Evaluated at once so a player already set to play gets focus without waiting for its
        // next change.
        updateFocus();
    }

    // Forgets the paused players and re-evaluates focus for the players that
    // are playing now.
    public final void reevaluate() {
        this.pausedPlayers.clear();
        updateFocus();
    }

    // Removes all listeners, forgets all players and gives up focus.
    public final void release() {
        // The pending release is cancelled because focus is abandoned directly below.
        this.handler.removeCallbacks(this.releaseRunnable);

        Set<Map.Entry<Player, Player.Listener>> entries = this.players.entrySet();

        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Player, Player.Listener> entry = (Map.Entry<Player, Player.Listener>) iterator.next();
            Player key = entry.getKey();
            Player.Listener value = entry.getValue();
            // Removal failures are ignored so every remaining player is still detached before the
            // collections are cleared.
            try {
                key.removeListener(value);
            } catch (Throwable th) {
            }
        }

        this.players.clear();
        this.pausedPlayers.clear();

        if (this.state != FocusState.NONE) {
            try {
                this.system.abandonFocus();
            } catch (Throwable th2) {
            }
        }
        this.state = FocusState.NONE;
    }
}
