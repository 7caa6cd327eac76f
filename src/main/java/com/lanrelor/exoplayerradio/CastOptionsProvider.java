/*
 * Supplies the Cast framework with this app's settings: the receiver application id and
 * remote-to-local transfer turned on, so a session playing on a receiver can move playback back to
 * this device.
 */
package com.lanrelor.exoplayerradio;

import android.content.Context;

import java.util.List;

import com.google.android.gms.cast.framework.CastOptions;

import com.google.android.gms.cast.framework.OptionsProvider;

import com.google.android.gms.cast.framework.SessionProvider;

import kotlin.jvm.internal.Intrinsics;

public final class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        CastOptions options = new CastOptions.Builder()
                .setReceiverApplicationId("CAST_APP_ID")
                .setRemoteToLocalEnabled(true)
                .build();
        Intrinsics.checkNotNullExpressionValue(options, "build(...)");
        return options;
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Returning null adds no session providers beyond the one the framework builds from the
        // options above.
        return null;
    }
}
