/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.sdk.authentication;

import android.content.Context;
import android.content.Intent;

/** Builds an explicit intent to the music app's sign-in, carrying the developer token and options as extras. */
public final class AuthIntentBuilder {
    public static final String EXTRA_DEVELOPER_TOKEN = "developerToken";
    public static final String EXTRA_HIDE_START_SCREEN = "hideStartScreen";
    public static final String EXTRA_START_SCREEN_MESSAGE = "startScreenMessage";

    private final Context context;
    private final String developerToken;
    private boolean hideStartScreen;
    private String startScreenMessage;

    AuthIntentBuilder(Context context, String developerToken) {
        this.context = context;
        this.developerToken = developerToken;
    }

    public AuthIntentBuilder setHideStartScreen(boolean hide) {
        this.hideStartScreen = hide;
        return this;
    }

    public AuthIntentBuilder setStartScreenMessage(String message) {
        this.startScreenMessage = message;
        return this;
    }

    public Intent build() {
        return new Intent(Intent.ACTION_VIEW)
                .setPackage("com.apple.android.music")
                .putExtra(EXTRA_DEVELOPER_TOKEN, developerToken)
                .putExtra(EXTRA_HIDE_START_SCREEN, hideStartScreen)
                .putExtra(EXTRA_START_SCREEN_MESSAGE, startScreenMessage);
    }
}
