package com.lanrelor.exoplayerradio

import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

/** Reclassifies the player's media URIs on each timeline change and applies a changed class to the player. */
internal class MediaItemUriListener(
    private val player: ExoPlayer,
    private val staleUrlClass: Ref.IntRef,
) : Player.Listener {
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        val urls =
            (0 until player.mediaItemCount).map {
                // Items without the nested value add null to the list, and that null is still
                // classified.
                player.getMediaItemAt(it).localConfiguration?.uri?.toString()
            }
        // An empty player keeps the previous class.
        if (urls.isEmpty()) return
        val urlClass = LocalUrlChecker.INSTANCE.classifyUris(urls)
        // setWakeMode runs only when the class changes. The shared ref holds the last applied class.
        if (urlClass == staleUrlClass.element) return
        staleUrlClass.element = urlClass
        player.setWakeMode(urlClass)
    }
}
