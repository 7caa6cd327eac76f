package com.lanrelor.exoplayerradio

import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

/** Lets the service refresh its state on every timeline change. */
internal class TimelineRefreshListener(
    private val player: ExoPlayer,
    private val staleUrlClass: Ref.IntRef,
) : Player.Listener {
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        // The same IntRef is passed on, so any class stored through it is seen by every holder.
        RadioPlayerService.refreshTimeline(player, staleUrlClass)
    }
}
