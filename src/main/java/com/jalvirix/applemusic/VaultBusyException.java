package com.jalvirix.applemusic;

/** Thrown by AppleMusicRuntime.obtainEngine when the vault cannot be read and no engine exists yet. */
public final class VaultBusyException extends RuntimeException {
    public VaultBusyException() {
        super("token vault busy");
    }
}
