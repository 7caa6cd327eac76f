/*
 * Stores Apple Music tokens as strings in SecureVault under one namespace. After every write or
 * removal it drops the token provider's caches, so the next read goes back to the vault. Empty
 * stored values read as absent.
 */
package com.jalvirix.applemusic;

import android.content.Context;

import com.jalvirix.securevault.SecureVault;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.auth.TokenStore;

import kotlin.jvm.internal.Intrinsics;

/**
 * {@link TokenStore} backed by {@link SecureVault} under the
 * {@code "applemusic"} namespace. Every write and removal invalidates the
 * cached tokens, whether or not the vault call succeeded.
 */
public final class AppleTokenStore implements TokenStore {
    private final Context app;

    public AppleTokenStore(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Only the application context is kept, so the store does not hold the caller's context.
        this.app = context.getApplicationContext();
    }

    @Override
    @Nullable
    public String get(@NotNull String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        SecureVault vault = SecureVault.INSTANCE;
        Intrinsics.checkNotNullExpressionValue(app, "app");
        String value = vault.get(app, "applemusic", key);
        // An empty string in the vault is reported as null, the same as a missing key.
        if (value != null && value.length() > 0) {
            return value;
        }
        return null;
    }

    @Override
    public void put(@NotNull String key, @NotNull String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        try {
            SecureVault vault = SecureVault.INSTANCE;
            Intrinsics.checkNotNullExpressionValue(app, "app");
            if (!vault.put(app, "applemusic", key, value)) {
                // A failed write surfaces as an exception, yet the finally block still clears the
                // caches.
                throw new IllegalStateException("vault write failed");
            }
        } finally {
            AppleMusicTokenProvider.Companion.invalidateAll();
        }
    }

    @Override
    public void remove(@NotNull String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        try {
            SecureVault vault = SecureVault.INSTANCE;
            Intrinsics.checkNotNullExpressionValue(app, "app");
            vault.remove(app, "applemusic", key);
        } finally {
            // The key's own entry is dropped and then every cache, whether or not the vault
            // removal threw.
            AppleMusicTokenProvider.Companion.invalidate(key);
            AppleMusicTokenProvider.Companion.invalidateAll();
        }
    }
}
