/*
 * Renders a DoP sample stream by writing raw chunk bytes to a lazily created AudioSink2, but only
 * on API 34 and up; on older versions it does nothing. render drives processInput, which reads a
 * chunk into the reused direct buffer, trims samples before the last reset, and writes them once
 * the renderer is started and the track is routed. The flags chunkPending, endOfStream and
 * timestampSet are shared between processInput, isReady, isEnded and getPositionUs. A format
 * change waits in pendingFormat until the old sink drains. The renderer is also its own media
 * clock, anchored to the first chunk written after each sink is created.
 */
package com.lanrelor.exoplayerradio

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.BaseRenderer
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.MediaClock
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.RendererCapabilities
import java.io.IOException

/**
 * Sample renderer that feeds DoP chunks directly into [UsbDopTrack].
 * Bit-perfect: rendered PCM is fed through without software volume or mixing.
 */
@UnstableApi
class UsbDopRenderer(
    context: Context,
    private val createTrack: (Format) -> AudioSink2 = {
        UsbDopTrack(context, UsbDopOutput.getInstance(context), it)
    },
) : BaseRenderer(C.TRACK_TYPE_AUDIO), MediaClock {

    // Format the current or next sink is built with; it changes only after the previous sink has
    // no pending frames.
    private var currentFormat: Format? = null
    // Created in processInput through createTrack, and closed and cleared only by releaseSink.
    private var sink: AudioSink2? = null
    // Format read from the source but not yet applied.
    private var pendingFormat: Format? = null
    // Reused for every read; it holds an unwritten chunk while chunkPending is true.
    private val inputBuffer = DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT)
    // While true, no further sample is read; the same buffer is written again on later passes.
    private var chunkPending = false
    private var endOfStream = false
    // Anchor for the clock: the timeUs of the first chunk written to the current sink.
    private var startPositionUs = 0L
    // Last reported clock value, which getPositionUs only raises.
    private var positionUs = 0L
    // False after each release or reset, so the clock holds its value until the next write
    // re-anchors it.
    private var timestampSet = false
    // Set by MSG_SET_VOLUME and checked on every processInput pass.
    private var volume = 1f

    override fun getName(): String = "FlowUsbDopRenderer"

    // Handles only the one DoP MIME type, and only on API 34 and up. Any other type, and DoP on
    // older devices, is reported as FORMAT_UNSUPPORTED_TYPE.
    override fun supportsFormat(format: Format): Int {
        val formatSupport =
            if (
                format.sampleMimeType == "audio/x-flow-dop" &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            ) {
                C.FORMAT_HANDLED
            } else {
                C.FORMAT_UNSUPPORTED_TYPE
            }
        return RendererCapabilities.create(formatSupport)
    }

    // The player takes its playback clock from this renderer.
    override fun getMediaClock(): MediaClock? = this

    // The position never moves backwards. With start 1,000,000 µs, 88,200 frames played and sample
    // rate 176,400, it becomes 1,500,000 µs. Before the first write, the last value is returned.
    override fun getPositionUs(): Long {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && timestampSet) {
            sink?.let {
                positionUs =
                    maxOf(
                        positionUs,
                        startPositionUs + it.positionFrames * C.MICROS_PER_SECOND / it.sampleRate,
                    )
            }
        }
        return positionUs
    }

    // Speed and pitch requests are dropped, so the clock always runs at normal speed.
    override fun setPlaybackParameters(playbackParameters: PlaybackParameters) = Unit

    override fun getPlaybackParameters(): PlaybackParameters = PlaybackParameters.DEFAULT

    // Ready while a chunk waits, the source has data, or the sink still has frames to play out.
    override fun isReady(): Boolean =
        chunkPending ||
            isSourceReady() ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && sink?.hasPendingFrames() == true)

    // Ends only after end of stream, with no chunk waiting and, on API 34 and up, no pending
    // frames in the sink; a null sink counts as drained.
    override fun isEnded(): Boolean =
        endOfStream &&
            !chunkPending &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || sink?.hasPendingFrames() != true)

    // Makes at most 16 passes per call and stops at the first pass that reports no further
    // progress.
    @Throws(ExoPlaybackException::class)
    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        repeat(16) {
            if (!processInput()) return
        }
    }

    // Closing the sink forces a new one and a new anchor on the next write. Both positions jump to
    // the reset value, so a backward seek lowers the clock even though getPositionUs never lowers
    // it.
    override fun onPositionReset(positionUs: Long, joining: Boolean, sampleStreamIsResetToKeyFrame: Boolean) {
        releaseSink()
        chunkPending = false
        endOfStream = false
        timestampSet = false
        pendingFormat = null
        inputBuffer.clear()
        this.positionUs = positionUs
        startPositionUs = positionUs
    }

    // If play fails, the sink is released before the error is raised with the audio track init
    // code.
    override fun onStarted() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) sink?.play()
        } catch (e: Exception) {
            releaseSink()
            throw createRendererException(e, currentFormat, PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED)
        }
    }

    // Pausing keeps the sink and its queued frames for the next onStarted.
    override fun onStopped() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) sink?.pause()
    }

    override fun onReset() = releaseSink()

    // Clearing both formats means nothing is written after re-enabling until the source yields a
    // format again.
    override fun onDisabled() {
        releaseSink()
        currentFormat = null
        pendingFormat = null
        chunkPending = false
        endOfStream = false
    }

    // The payload is cast to Float; other message types go to the base class.
    override fun handleMessage(messageType: Int, message: Any?) {
        if (messageType == Renderer.MSG_SET_VOLUME) volume = message as Float else super.handleMessage(messageType, message)
    }

    override fun onRelease() = releaseSink()

    // A new stream is read again even if the previous one had reached its end.
    override fun onStreamChanged(
        formats: Array<Format>,
        startPositionUs: Long,
        sampleStreamStartPositionUs: Long,
        mediaPeriodId: MediaSource.MediaPeriodId,
    ) {
        endOfStream = false
    }

    // Returns true when a pass made progress and another pass may help. It returns false when
    // blocked: the old sink is still draining, nothing was read, the stream ended, the track is
    // not started or routed, or the chunk was only partly written.
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    @Throws(ExoPlaybackException::class)
    private fun processInput(): Boolean {
        try {
            // Software volume or ducking would alter the streamed DoP bytes, so any
            // volume other than unity is rejected.
            if (volume != 1f) {
                throw IOException("USB DoP paused: software volume/ducking is incompatible; use PCM")
            }
            // This runs before anything is read, so an error reported by the sink goes through the
            // catch below.
            sink?.checkOutput()

            // Switching format closes the sink only once its frames are gone, so queued audio of
            // the old format is not cut off.
            pendingFormat?.let { next ->
                val active = sink
                if (active != null && active.hasPendingFrames()) return false
                releaseSink()
                currentFormat = next
                pendingFormat = null
            }

            if (!chunkPending && !endOfStream) {
                inputBuffer.clear()
                val formatHolder = getFormatHolder()
                // A format result returns true so that the next pass applies it.
                val formatResult = readSource(formatHolder, inputBuffer, 0)
                when (formatResult) {
                    C.RESULT_FORMAT_READ -> {
                        pendingFormat = formatHolder.format
                        return true
                    }

                    C.RESULT_BUFFER_READ -> {
                        // Setting endOfStream stops all further reads until a reset or stream
                        // change.
                        if (inputBuffer.isEndOfStream()) {
                            endOfStream = true
                            return false
                        }
                        inputBuffer.flip()
                        // Drop the part of the chunk that lies before the last reset position,
                        // in whole 6-byte frames.
                        currentFormat?.let { format ->
                            val microsecondsToSkip = lastResetPositionUs - inputBuffer.timeUs
                            if (microsecondsToSkip > 0) {
                                val buffer = checkNotNull(inputBuffer.data)
                                // For example, with format.sampleRate 88,200 and 500 µs to skip, 44 frames
                                // (264 bytes) are dropped and timeUs advances by 498 µs. The count
                                // never exceeds the whole frames left.
                                val framesToSkip =
                                    minOf(
                                        microsecondsToSkip * format.sampleRate / C.MICROS_PER_SECOND,
                                        (buffer.remaining() / 6).toLong(),
                                    ).toInt()
                                buffer.position(buffer.position() + framesToSkip * 6)
                                inputBuffer.timeUs +=
                                    framesToSkip * C.MICROS_PER_SECOND / format.sampleRate
                                // When the whole chunk lies before the reset point, it is
                                // discarded and the next pass reads another chunk.
                                if (!buffer.hasRemaining()) return true
                            }
                        }
                        chunkPending = true
                    }

                    else -> return false
                }
            }

            // Data that arrives before any format is known is held and not written.
            if (!chunkPending) return false
            val format = currentFormat ?: return false

            // A sink made while already started is played at once, because onStarted may have run
            // while the sink was null.
            if (sink == null) {
                sink = createTrack(format).also {
                    if (state == Renderer.STATE_STARTED) it.play()
                }
            }

            val track = checkNotNull(sink)
            // Data is written only while the renderer is started and track.isRouted is true.
            // Otherwise the chunk stays pending.
            if (state == Renderer.STATE_STARTED && track.isRouted) {
                // The first write after sink creation anchors the clock to this chunk's timestamp.
                // positionUs is raised to it but never lowered.
                if (!timestampSet) {
                    startPositionUs = inputBuffer.timeUs
                    timestampSet = true
                    this.positionUs = maxOf(this.positionUs, startPositionUs)
                }
                val buffer = checkNotNull(inputBuffer.data)
                track.write(buffer)
                // After a partial write the chunk stays pending, and the same buffer continues
                // from its position on the next pass.
                chunkPending = buffer.hasRemaining()
                return !chunkPending
            }
            return false
        } catch (e: Exception) {
            releaseSink()
            throw createRendererException(e, currentFormat, PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED)
        }
    }

    // The sink is closed only on API 34 and up, but it is always cleared and the anchor always
    // invalidated.
    private fun releaseSink() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) sink?.close()
        sink = null
        timestampSet = false
    }
}
