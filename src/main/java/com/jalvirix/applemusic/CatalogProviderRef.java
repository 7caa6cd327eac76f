/*
 * Wraps the companion's catalogProvider as a Kotlin Function1, so the engine can build a MusicKit
 * queue provider from a list of catalog ids; invoke casts its argument and forwards it to the
 * bound companion.
 */
package com.jalvirix.applemusic;

import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class CatalogProviderRef extends FunctionReferenceImpl implements Function1 {
    CatalogProviderRef(Object o) {
        super(1, o, AppleMusicEngine.Companion.class, "catalogProvider", "catalogProvider(Ljava/util/List;)Lcom/apple/android/music/playback/queue/PlaybackQueueItemProvider;", 0);
    }

    @Override
    public Object invoke(Object ids) {
        return invokeCatalogProvider((List<String>) ids);
    }

    public final PlaybackQueueItemProvider invokeCatalogProvider(List<String> catalogIds) {
        // receiver is the object given to the constructor; create passes the Companion instance.
        return ((AppleMusicEngine.Companion) receiver).catalogProvider(catalogIds);
    }
}
