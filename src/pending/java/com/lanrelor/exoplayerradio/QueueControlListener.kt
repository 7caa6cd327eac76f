/*
 * Forwards each queue event to the matching QueuePlayer call with its arguments unchanged. It
 * keeps no state, so calls reach the controller in the same order the events arrive, and each
 * event maps to exactly one controller method.
 */
package com.lanrelor.exoplayerradio

import com.lanrelor.exoplayerradio.queue.PlaybackMode
import com.lanrelor.exoplayerradio.queue.QueueEventsSource
import com.lanrelor.exoplayerradio.queue.QueuePlayer
import com.lanrelor.exoplayerradio.queue.RepeatMode

/** Forwards queue events to the controller. */
internal class QueueControlListener(
    private val controller: QueuePlayer,
) : QueueEventsSource.Listener {
    override fun next() {
        controller.skipToNext()
    }

    override fun onSeek(positionMs: Long) {
        controller.seekTo(positionMs)
    }

    override fun onRepeatCount(count: Int) {
        controller.setRepeatCount(count)
    }

    /**
     * A replacement queue is applied with no chosen start item and with improve turned off.
     */
    override fun onQueueReplace(ids: List<String>) {
        controller.replaceQueue(ids, startId = null, improve = false)
    }

    override fun onItemPosition(id: String, positionMs: Long) {
        controller.setItemPosition(id, positionMs)
    }

    override fun onVolume(volume: Long) {
        controller.setVolume(volume)
    }

    override fun onRepeatModeChanged(mode: RepeatMode) {
        controller.setRepeatMode(mode)
    }

    override fun onPlaybackModeChanged(mode: PlaybackMode) {
        controller.setPlaybackMode(mode)
    }
}
