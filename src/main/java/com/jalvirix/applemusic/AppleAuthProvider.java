/*
 * Adapts the Apple Music authentication SDK to the AuthBridge seam as one shared instance.
 * buildIntent prepares the sign-in intent from a developer token. parseResult turns the intent
 * returned by sign-in into either a Success carrying the music user token or a Failure carrying a
 * code string. createEngine hands engine construction to AppleMusicEngine. Each SDK call gets a
 * fresh authentication manager from the passed context, so the class keeps no state besides a
 * constant flag.
 */
package com.jalvirix.applemusic;

import android.content.Context;
import android.content.Intent;

import com.apple.android.sdk.authentication.AuthIntentBuilder;
import com.apple.android.sdk.authentication.AuthenticationFactory;
import com.apple.android.sdk.authentication.TokenError;
import com.apple.android.sdk.authentication.TokenResult;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

/**
 * The production {@link AuthBridge} over the Apple Music authentication SDK.
 */
public final class AppleAuthProvider implements AuthBridge {

    public static final AppleAuthProvider INSTANCE = new AppleAuthProvider();

    /**
     * Constant true, so isAvailable never makes AppleMusicRuntime.obtainEngine return null through
     * this provider.
     */
    private static final boolean enabled = true;

    private AppleAuthProvider() {
    }

    @Override
    public boolean isAvailable() {
        return enabled;
    }

    @Override
    @NotNull
    public Intent buildIntent(@NotNull Context context, @NotNull String developerToken, @NotNull AuthOptions options) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(developerToken, "developerToken");
        Intrinsics.checkNotNullParameter(options, "options");
        AuthIntentBuilder builder = AuthenticationFactory.createAuthenticationManager(context)
                .createIntentBuilder(developerToken)
                .setHideStartScreen(options.getHideStartScreen());
        String message = options.getStartScreenMessage();
        // The start-screen message is set only when options supplies one; a null message leaves
        // the builder's own setting untouched.
        if (message != null) {
            builder = builder.setStartScreenMessage(message);
        }
        Intent intent = builder.build();
        Intrinsics.checkNotNullExpressionValue(intent, "build(...)");
        return intent;
    }

    @Override
    @Nullable
    public AuthOutcome parseResult(@NotNull Context context, int requestCode, @Nullable Intent data) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null result intent is read as the user backing out of sign-in, and no SDK call is
        // made.
        if (data == null) {
            return new AuthOutcome.Failure("USER_CANCELLED");
        }
        TokenResult result = AuthenticationFactory.createAuthenticationManager(context)
                .handleTokenResult(data);
        Intrinsics.checkNotNullExpressionValue(result, "handleTokenResult(...)");
        if (result.isError()) {
            // When the result is an error but carries no TokenError, null goes to
            // normalizeErrorCode instead of an enum name.
            String rawCode = null;
            TokenError error = result.getError();
            if (error != null) {
                rawCode = error.name();
            }
            return new AuthOutcome.Failure(AppleMusicErrors.INSTANCE.normalizeErrorCode(rawCode));
        }
        String token = result.getMusicUserToken();
        // A success with a null, empty or whitespace-only token still fails, e.g. a token of "  "
        // yields Failure("TOKEN_FETCH_ERROR").
        if (token == null || StringsKt.isBlank(token)) {
            return new AuthOutcome.Failure("TOKEN_FETCH_ERROR");
        }
        return new AuthOutcome.Success(token);
    }

    @Override
    @NotNull
    public MusicPlayer createEngine(@NotNull Context context, @NotNull TokenSource tokens) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(tokens, "tokens");
        return AppleMusicEngine.Companion.create(context, tokens);
    }
}
