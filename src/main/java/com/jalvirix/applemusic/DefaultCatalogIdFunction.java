/*
 * Wraps CatalogIds.defaultCatalogId as a one-argument Kotlin function object, which
 * AppleMusicPlayer uses as its catalogIdOf when the caller leaves that out.
 */
package com.jalvirix.applemusic;

import kotlin.jvm.functions.Function1;

import androidx.media3.common.MediaItem;

import kotlin.jvm.internal.FunctionReferenceImpl;

final class DefaultCatalogIdFunction extends FunctionReferenceImpl implements Function1 {

    DefaultCatalogIdFunction(final Object receiver) {
        super(1, receiver, AppleMusicPlayer.CatalogIds.class, "defaultCatalogId",
                "defaultCatalogId(Landroidx/media3/common/MediaItem;)Ljava/lang/String;", 0);
    }

    @Override
    public Object invoke(final Object o) {
        // Casts the argument to MediaItem, so any other type throws ClassCastException; the typed
        // call then rejects null and asks the receiver.
        return this.invokeTyped((MediaItem)o);
    }

    public final String invokeTyped(final MediaItem mediaItem) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mediaItem, "p0");
        return ((AppleMusicPlayer.CatalogIds)receiver).defaultCatalogId(mediaItem);
    }
}
