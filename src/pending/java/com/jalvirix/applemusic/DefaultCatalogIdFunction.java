package com.jalvirix.applemusic;

import kotlin.jvm.functions.Function1;

import v8.j_2;

/**
 * Calls CatalogIds.defaultCatalogId on the receiver given to the constructor; used when
 * defaultsMask bit 0x4 is set.
 */
final class DefaultCatalogIdFunction extends j_2 implements l_2 {

    DefaultCatalogIdFunction(final Object receiver) {
        super(1, receiver, AppleMusicPlayer.CatalogIds.class, "defaultCatalogId",
                "defaultCatalogId(Landroidx/media3/common/MediaItem;)Ljava/lang/String;", 0);
    }

    @Override
    public Object b(final Object o) {
        return this.invokeTyped((u0.b0_2)o);
    }

    public final String invokeTyped(final u0.b0_2 mediaItem) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mediaItem, "p0");
        return ((AppleMusicPlayer.CatalogIds)super.b).defaultCatalogId(mediaItem);
    }
}
