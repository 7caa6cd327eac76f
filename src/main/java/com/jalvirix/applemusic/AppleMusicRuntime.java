/*
 * Holds one process-wide player engine and decides, on each obtainEngine call, whether to reuse,
 * update, keep or replace it based on the tokens a TokenSource reads. The engine, the SHA-256 hash
 * of the tokens it was built with, and a stale flag are static volatile fields; the engine and
 * hash are written under the class lock. invalidate only raises the stale flag. releaseCurrent
 * detaches the engine, then notifies the registered listeners and releases it on the main thread.
 * Because obtainEngine must run on the main thread, a replacement engine is created only after the
 * old one's teardown has finished.
 */
package com.jalvirix.applemusic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.MainThread;

import kotlin.text.Charsets;

import kotlin.collections.ArraysKt;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/**
 * Process-wide Apple Music runtime: the shared engine, the auth provider,
 * and the listeners that are told about an engine before it is released.
 */
public final class AppleMusicRuntime {
    private static volatile MusicPlayer engine;
    private static volatile String engineToken;
    private static volatile boolean engineStale;
    private static volatile AuthBridge provider;
    /**
     * Copy-on-write set: releaseEngine iterates a snapshot, so listeners may be added or removed
     * during teardown, and adding the same listener twice keeps one entry.
     */
    private static final CopyOnWriteArraySet<Function1> listeners;

    public static final AppleMusicRuntime INSTANCE = new AppleMusicRuntime();

    private AppleMusicRuntime() {
    }

    static {
        listeners = new CopyOnWriteArraySet();
    }

    // Whether the engine is preparing, playing or buffering; a failing state read counts as not playing.
    private boolean isPlayingOrBuffering(MusicPlayer player) {
        EngineSnapshot snapshot;
        try {
            snapshot = player.getState();
        } catch (Throwable e) {
            // A state read that throws counts as idle, which lets obtainEngine replace the engine
            // instead of keeping it.
            return false;
        }

        EngineSnapshot state = snapshot;
        return state.isPreparing() || state.getPlayback() == PlaybackState.PLAYING || state.getPlayback() == PlaybackState.BUFFERING;
    }

    @NotNull
    public final AuthBridge getProvider() {
        AuthBridge current = provider;
        // A null provider field falls back to the holder's default provider.
        return current == null ? AuthProviderHolder.INSTANCE.getProvider() : current;
    }

    public final void addListener(@NotNull Function1 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.add(listener);
    }

    // Default-argument form of obtainEngine: bit 2 of the mask selects a fresh AppleMusicTokenProvider.
    @Nullable
    public static MusicPlayer obtainEngineWithDefaults(AppleMusicRuntime runtime, Context context, TokenSource tokens, int mask, Object marker) throws IOException, NoSuchAlgorithmException {
        if ((mask & 2) != 0) {
            tokens = (TokenSource) (new AppleMusicTokenProvider(context));
        }

        return runtime.obtainEngine(context, tokens);
    }

    public final boolean hasEngine() {
        return AppleMusicRuntime.engine != null;
    }

    // Marks the engine stale so the next obtainEngine call checks the tokens again.
    public final void invalidate() {
        AppleMusicTokenProvider.Companion.invalidateAll();
        // Nothing is released here; the current engine keeps serving until obtainEngine has read
        // the tokens.
        AppleMusicRuntime.engineStale = true;
    }

    @NotNull
    public final AppleMusicPlayer createPlayer(@NotNull MusicPlayer engine, @NotNull Looper looper) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        Intrinsics.checkNotNullParameter(looper, "looper");
        return new AppleMusicPlayer(looper, engine, null, false, false, 0L, null, 108, null);
    }

    public final void releaseCurrent() {
        // Token caches are cleared even when there is no engine to release.
        AppleMusicTokenProvider.Companion.invalidateAll();
        MusicPlayer current;
        // Detaching under the class lock means only one of several concurrent callers gets the
        // engine; any other sees null and returns.
        synchronized (AppleMusicRuntime.class) {
            current = AppleMusicRuntime.engine;
            if (current == null) {
                return;
            }
            AppleMusicRuntime.engine = null;
            AppleMusicRuntime.engineToken = null;
        }
        Runnable teardown = () -> releaseEngine(current);
        Looper mainLooper = Looper.getMainLooper();
        // On the main thread, teardown runs inline, so a release from obtainEngine finishes before
        // a new engine is created; other threads post it to the main looper.
        if (Intrinsics.areEqual(Looper.myLooper(), mainLooper)) {
            teardown.run();
        } else {
            new Handler(mainLooper).post(teardown);
        }
    }

    @NotNull
    public final String hashTokens(@NotNull String developerToken, @NotNull String userToken) throws IOException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(developerToken, "developerToken");
        Intrinsics.checkNotNullParameter(userToken, "userToken");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] tokenBytes = developerToken.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(tokenBytes, "getBytes(...)");
        digest.update(tokenBytes);
        // A zero byte separates the tokens, so pairs like ("ab", "c") and ("a", "bc") hash
        // differently.
        digest.update((byte) 0);
        tokenBytes = userToken.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(tokenBytes, "getBytes(...)");
        digest.update(tokenBytes);
        byte[] bytes = digest.digest();
        Intrinsics.checkNotNullExpressionValue(bytes, "digest(...)");
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string; the -1 limit joins every byte without truncation.
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", AppleMusicRuntime::toHex);
    }

    /**
     * Returns the shared engine. It is reused while not stale, while the
     * tokens are unchanged or could be applied in place, and while it is
     * playing. Returns null when the provider is unavailable or there are no
     * tokens; throws {@link VaultBusyException} when the vault is busy and
     * there is no engine yet.
     */
    @MainThread
    @Nullable
    public final MusicPlayer obtainEngine(@NotNull Context context, @NotNull TokenSource tokens) throws IOException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(tokens, "tokens");
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            throw new IllegalStateException("AppleMusicRuntime.engine() must run on the main thread");
        } else if (!this.getProvider().isAvailable()) {
            return null;
        } else {
            MusicPlayer existing = AppleMusicRuntime.engine;
            // A non-stale engine is returned without reading the tokens at all.
            if (existing != null && !engineStale) {
                return existing;
            }

            TokenState state = tokens.read();
            if (Intrinsics.areEqual(state, TokenState.BusyState.INSTANCE)) {
                Log.w("AppleMusicRuntime", "vault busy: keeping the engine");
                // Busy with no engine to fall back on is an error for the caller; with an engine,
                // the stale flag stays set, so a later call reads again.
                if (existing == null) {
                    throw new VaultBusyException();
                }
                return existing;
            }
            if (Intrinsics.areEqual(state, TokenState.UnavailableState.INSTANCE)) {
                // With no tokens, the engine is released and the flag cleared, so the next call
                // finds no engine and reads the tokens again.
                engineStale = false;
                this.releaseCurrent();
                return null;
            }

            if (!(state instanceof TokenState.PresentState)) {
                throw new NoWhenBranchMatchedException();
            }

            TokenState.PresentState present = (TokenState.PresentState) state;
            // The pair is compared by hash, so engineToken holds a digest rather than the raw
            // tokens.
            String token = this.hashTokens(present.getDeveloperToken(), present.getUserToken());
            if (existing != null && Intrinsics.areEqual(token, AppleMusicRuntime.engineToken)) {
                // Persistent tokens leave the flag set, so each later call reads and compares them
                // again; non-persistent ones settle the engine until the next invalidate.
                if (!present.isPersistent()) {
                    engineStale = false;
                }
                return existing;
            }

            // A false return means the engine could not take the new pair in place, and the code
            // falls through to keeping or replacing it.
            if (existing != null && existing.updateTokens(present.getDeveloperToken(), present.getUserToken())) {
                // The engine took the new tokens in place.
                AppleMusicRuntime.engineToken = token;
                if (!present.isPersistent()) {
                    engineStale = false;
                }
                return existing;
            }

            // Reaching here with an engine implies the stale flag is set; leaving it set while
            // playing means the next call retries the swap.
            if (existing != null && this.isPlayingOrBuffering(existing)) {
                Log.d("AppleMusicRuntime", "tokens changed while playing: engine recreated later");
                return existing;
            }

            engineStale = false;
            if (existing != null) {
                this.releaseCurrent();
            }

            AuthBridge bridge = this.getProvider();
            // The application context is passed, so the engine does not hold the caller's context.
            Context appContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
            // FixedTokenSource gets the pair just read, so the engine works from this snapshot
            // rather than from the caller's TokenSource.
            MusicPlayer created = bridge.createEngine(appContext, new FixedTokenSource(present.getDeveloperToken(), present.getUserToken()));
            // The engine and hash are written under the same lock that releaseCurrent uses to
            // clear them.
            synchronized (AppleMusicRuntime.class) {
                AppleMusicRuntime.engine = created;
                AppleMusicRuntime.engineToken = token;
            }
            return created;
        }
    }

    private static final CharSequence toHex(Byte value) {
        // %02x formats each byte as two hex digits, e.g. -1 becomes ff and 10 becomes 0a.
        return String.format("%02x", Arrays.copyOf(new Object[]{value}, 1));
    }

    // Notifies every listener, then releases the engine; failures in either are ignored.
    private static final void releaseEngine(MusicPlayer released) {
        Iterator iterator = listeners.iterator();
        Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
        while (iterator.hasNext()) {
            Function1 listener = (Function1) iterator.next();
            try {
                // Each listener is guarded separately, so one that throws does not keep the rest
                // from seeing the engine.
                listener.invoke(released);
            } catch (Throwable e) {
            }
        }

        try {
            released.release();
        } catch (Throwable e) {
        }
    }

    public final void removeListener(@NotNull Function1 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.remove(listener);
    }
}
