/*
 * Supplies AppleAuthProvider's single instance as the default AuthBridge, which AppleMusicRuntime
 * uses when its own provider field is null.
 */
package com.jalvirix.applemusic;

import org.jetbrains.annotations.NotNull;

/** Default holder for the auth provider. */
public final class AuthProviderHolder {
    public static final AuthProviderHolder INSTANCE = new AuthProviderHolder();

    private static final AuthBridge provider = AppleAuthProvider.INSTANCE;

    private AuthProviderHolder() {
    }

    @NotNull
    public final AuthBridge getProvider() {
        return provider;
    }
}
