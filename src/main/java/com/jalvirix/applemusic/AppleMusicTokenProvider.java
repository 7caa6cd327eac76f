/*
 * Reads the Apple Music developer and user tokens through a vault lookup function, caching each
 * for one minute in static maps that every instance shares. readToken checks the cache and then
 * tries the vault up to twice. If both tries fail, it falls back to the last value it read for
 * that key. read combines the two results into a present, unavailable or busy state. A generation
 * counter, bumped by the companion's invalidate methods, stops reads that began before an
 * invalidation from writing their values back. Both maps are guarded by locking tokenCache.
 */
package com.jalvirix.applemusic;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.jalvirix.securevault.SecureVault;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AppleMusicTokenProvider implements TokenSource {
    public static final Companion Companion = new Companion();
    /**
     * 60,000 ms, measured with SystemClock.elapsedRealtime, which keeps counting through sleep and
     * is unaffected by wall-clock changes.
     */
    private static final long TOKEN_CACHE_TTL_MS = 60 * 1000L;
    private static final String VAULT_PREFIX = "applemusic";
    private static final String LOG_TAG = "AppleMusicTokens";
    /**
     * Static and keyed only by token name ("developerToken" or "userToken"), so instances with
     * different lookup functions share entries.
     */
    private static final HashMap<String, CachedToken> tokenCache = new HashMap();
    /**
     * Last non-blank value read per key. It has no expiry, and invalidateAll leaves it in place,
     * so it still serves as the fallback when vault reads fail after a full invalidation.
     */
    private static final HashMap<String, String> lastKnownTokens = new HashMap();
    // Bumped on invalidation so that reads started earlier do not refill the cache.
    private static volatile int tokenGeneration;
    /**
     * Key-to-value lookup; it may return null or blank for a missing token, or throw on failure.
     */
    private final Function1<? super String, String> vaultGet;

    public AppleMusicTokenProvider(Context context) {
        // Reads through SecureVault with the application context under the "applemusic" prefix.
        this(key -> readFromVault(context, key));
        Intrinsics.checkNotNullParameter(context, "context");
    }

    private static final String readFromVault(Context context, String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        SecureVault vault = SecureVault.INSTANCE;
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        return vault.get(applicationContext, VAULT_PREFIX, key);
    }

    /**
     * Accepts any lookup in place of the vault; the static caches are still shared.
     */
    public AppleMusicTokenProvider(Function1<? super String, String> vaultGet) {
        Intrinsics.checkNotNullParameter(vaultGet, "vaultGet");
        this.vaultGet = vaultGet;
    }

    /**
     * Returns TokenFound with fromCache false for a cache hit or a fresh read. It returns
     * TokenFound with fromCache true only for the last-known fallback after both vault tries
     * failed. A null or blank value gives TokenAbsent, and a failure with no fallback gives
     * TokenFailed.
     */
    private TokenResult readToken(String key) {
        long now;
        String token;
        boolean readFailed;
        now = SystemClock.elapsedRealtime();
        synchronized (tokenCache) {
            CachedToken cached = tokenCache.get(key);
            // A hit needs an age under 60 s and the current generation. For example, a token
            // stored at 10,000 ms is served until 69,999 ms and re-read at 70,000.
            if (cached != null &&
                    now - cached.getTimestampMillis() < TOKEN_CACHE_TTL_MS &&
                    cached.getGeneration() == tokenGeneration) {
                return new TokenResult.TokenFound(cached.getValue(), false);
            }
            Unit unit = Unit.INSTANCE;
        }

        // Captured before the vault call, so the write below can tell whether an invalidation ran
        // during the read.
        int generation = tokenGeneration;
        String value = null;
        boolean readOk = false;
        token = null;
        readFailed = false;
        // One retry before the vault read counts as failed.
        for (int attempt = 0; !readOk && attempt < 2; attempt++) {
            try {
                // Runs outside the lock, so concurrent callers can each hit the vault for the same
                // key.
                value = (String) vaultGet.invoke(key);
                readOk = true;
            } catch (Exception e) {
            }
        }
        token = value;
        readFailed = !readOk;

        // A whitespace-only value counts as no token.
        if (token == null || StringsKt.isBlank(token)) {
            token = null;
        }

        synchronized (tokenCache) {
            // After two failed tries the cache is left untouched, and the last-known value, if
            // any, is returned marked as fromCache.
            if (readFailed) {
                String lastKnown = lastKnownTokens.get(key);
                String message = "vault read failed (transient), ";
                message += lastKnown != null ? "using the last value" : "no earlier value";
                Log.w(LOG_TAG, message);
                return lastKnown != null ? new TokenResult.TokenFound(lastKnown, true) : TokenResult.TokenFailed.INSTANCE;
            } else {
                // If an invalidation ran during the read, nothing is stored. The value just read
                // is still returned to this caller.
                if (generation == tokenGeneration) {
                    if (token != null) {
                        tokenCache.put(key, new CachedToken(token, now, generation));
                        lastKnownTokens.put(key, token);
                    } else {
                        // The vault reported no token, so the fallback is dropped; a later failed
                        // read then gives TokenFailed rather than the old token.
                        lastKnownTokens.remove(key);
                    }
                }
                Unit unit = Unit.INSTANCE;
            }
        }

        return token != null ? new TokenResult.TokenFound(token, false) : TokenResult.TokenAbsent.INSTANCE;
    }

    @Override
    public String getDeveloperToken() {
        // Returns null both when the token is absent and when the read failed without a fallback.
        TokenResult result = readToken("developerToken");
        TokenResult.TokenFound found = (result instanceof TokenResult.TokenFound) ? (TokenResult.TokenFound) result : null;
        return found != null ? found.getToken() : null;
    }

    @Override
    public String getUserToken() {
        TokenResult result = readToken("userToken");
        TokenResult.TokenFound found = (result instanceof TokenResult.TokenFound) ? (TokenResult.TokenFound) result : null;
        return found != null ? found.getToken() : null;
    }

    @Override
    public TokenState read() {
        TokenResult developer = readToken("developerToken");
        TokenResult user = readToken("userToken");

        if (developer instanceof TokenResult.TokenFound && user instanceof TokenResult.TokenFound) {
            return new TokenState.PresentState(
                    ((TokenResult.TokenFound) developer).getToken(),
                    ((TokenResult.TokenFound) user).getToken(),
                    ((TokenResult.TokenFound) developer).getFromCache() || ((TokenResult.TokenFound) user).getFromCache());
        }

        if (Intrinsics.areEqual(developer, TokenResult.TokenAbsent.INSTANCE) ||
            Intrinsics.areEqual(user, TokenResult.TokenAbsent.INSTANCE)) {
            return TokenState.UnavailableState.INSTANCE;
        }

        return TokenState.BusyState.INSTANCE;
    }

    /**
     * Stores the value with its elapsedRealtime read time and the generation captured when that
     * read started.
     */
    private static final class CachedToken {
        private final String value;
        private final long timestampMillis;
        private final int generation;

        public CachedToken(String value, long timestampMillis, int generation) {
            Intrinsics.checkNotNullParameter(value, "value");
            this.value = value;
            this.timestampMillis = timestampMillis;
            this.generation = generation;
        }

        public final long getTimestampMillis() {
            return timestampMillis;
        }

        public final int getGeneration() {
            return generation;
        }

        public final String getValue() {
            return value;
        }
    }

    /**
     * The private constructor limits subclasses to the three nested results.
     */
    private static abstract class TokenResult {
        private TokenResult() {
        }

        public static final class TokenFound extends TokenResult {
            private final String token;
            private final boolean fromCache;

            public TokenFound(String token, boolean fromCache) {
                Intrinsics.checkNotNullParameter(token, "token");
                this.token = token;
                this.fromCache = fromCache;
            }

            public final boolean getFromCache() {
                return fromCache;
            }

            public final String getToken() {
                return token;
            }
        }

        public static final class TokenAbsent extends TokenResult {
            public static final TokenAbsent INSTANCE = new TokenAbsent();

            private TokenAbsent() {
                super();
            }
        }

        public static final class TokenFailed extends TokenResult {
            public static final TokenFailed INSTANCE = new TokenFailed();

            private TokenFailed() {
                super();
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Bumping the generation makes every cached key miss, not only this one, because hits
         * require the current generation. Only this key's fallback value is dropped.
         */
        public final void invalidate(String key) {
            Intrinsics.checkNotNullParameter(key, "key");
            synchronized (tokenCache) {
                tokenGeneration++;
                tokenCache.remove(key);
                lastKnownTokens.remove(key);
            }
        }

        /**
         * Clears the cache but keeps every last-known fallback value.
         */
        public final void invalidateAll() {
            synchronized (tokenCache) {
                tokenGeneration++;
                tokenCache.clear();
                Unit unit = Unit.INSTANCE;
            }
        }
    }
}
