/*
 * On every non-empty timeline change, copies the controller's items into a new list and passes it
 * to updateQueue, then passes controller.j0() to updateCurrentIndex.
 */
package com.lanrelor.exoplayerradio

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import t0.d_2

/** Mirrors the controller timeline into the service queue. */
internal class PlaylistTimelineListener(
    private val controller: d_2,
    private val service: RadioPlayerService,
) : Player.Listener {
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        if (timeline.isEmpty) return
        // runCatching swallows any failure. If updateQueue throws, the current index is not
        // updated.
        runCatching {
            val items = ArrayList<MediaItem>()
            for (index in 0 until controller.H0()) {
                items.add(controller.getMediaItemAt(index))
            }
            RadioPlayerService.updateQueue(service, items)
            RadioPlayerService.updateCurrentIndex(service, controller.j0())
        }
    }
}
