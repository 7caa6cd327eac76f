/*
 * An androidx.startup initializer that, at app start, builds an Apple Music sync service from the
 * context and registers it with the shared server-sync registry. It returns Unit because it
 * produces no value.
 */
package com.jalvirix.applemusic;

import android.content.Context;

import androidx.startup.Initializer;

import com.jalvirix.serversync.ServerSyncInitializer;
import com.jalvirix.serversync.ServerSyncRegistry;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AppleMusicInitializer implements Initializer<Unit> {
    @Override
    public Unit create(Context context) {
        AppleMusicInitializer.this.setUp(context);
        return Unit.INSTANCE;
    }

    public void setUp(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ServerSyncRegistry.INSTANCE.register(AppleMusicSyncService.Companion.create(context));
    }

    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // androidx.startup runs the listed initializers first, so ServerSyncInitializer has run
        // before this registration.
        return CollectionsKt.listOf(ServerSyncInitializer.class);
    }
}
