/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.sdk.authentication;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the sign-in intent and reads the answer. A user token is only ever taken from a result
 * intent that carries one; nothing here grants one by itself.
 */
public final class AuthenticationManager {
    private final Context context;

    AuthenticationManager(Context context) {
        this.context = context;
    }

    public AuthIntentBuilder createIntentBuilder(String developerToken) {
        return new AuthIntentBuilder(context, developerToken);
    }

    public TokenResult handleTokenResult(Intent data) {
        return TokenResult.fromIntent(data);
    }
}
