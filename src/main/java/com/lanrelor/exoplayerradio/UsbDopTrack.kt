/*
 * Streams DoP frames to one armed USB device through an AudioTrack whose mixer is set to
 * bit-perfect. The constructor finds the device and its matching mixer attributes, requests them
 * as preferred, and builds and routes the track. Any failure closes whatever was set up and
 * rethrows. checkOutput throws IOException when the device is gone, disarmed, paused by a
 * listener, no longer bit-perfect or routed elsewhere, and write, play and isRouted call it first.
 * The listeners run on the main looper and only stop the track, so the next call is the one that
 * throws.
 */
package com.lanrelor.exoplayerradio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioMixerAttributes
import android.media.AudioRouting
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.Format
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.max

internal class UsbDopTrack : AudioSink2 {
    private val audioManager: AudioManager
    private val output: UsbDopOutput
    private val device: AudioDeviceInfo
    private val mixerAttributes: AudioMixerAttributes
    private val audioAttributes: AudioAttributes
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Can still be uninitialized when the constructor fails early, which is why close and
     * pauseAndFlush test isInitialized.
     */
    private lateinit var track: AudioTrack
    private val deviceId: Int
    private val sampleRate: Int
    /**
     * Counts whole 6-byte frames that the track has accepted.
     */
    private var framesWritten = 0L
    @Volatile private var paused = false
    @Volatile private var closed = false
    /**
     * Zero until play is first called, which keeps the route timeout in isRouted switched off.
     */
    private var routeRequestTime = 0L
    private var lastHeadPosition = 0L
    private var headWrapOffset = 0L

    constructor(context: Context, output: UsbDopOutput, format: Format) {
        this.output = output
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // format.id is parsed as an integer id. A null or non-numeric value gives NO_DEVICE, which
        // matches no device, so the constructor throws.
        deviceId = format.id?.toIntOrNull() ?: UsbDopOutput.NO_DEVICE
        device = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
            it.id == deviceId && (it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_USB_DEVICE)
        } ?: throw IOException("DoP USB device disconnected")
        // format.sampleRate must match a mixer entry's rate exactly, and the same value becomes sampleRate.
        mixerAttributes = UsbDopOutput.UsbMixerHelper.findMixerAttributes(
            audioManager, device, format.sampleRate
        ) ?: throw IOException("USB bit-perfect format unavailable")
        audioAttributes = UsbDopOutput.UsbMixerHelper.getAudioAttributes()
        sampleRate = format.sampleRate
        try {
            // Runs inside the try, so a disarmed device still goes through close before the error
            // is rethrown.
            if (!output.isBitPerfectDevice(deviceId)) {
                throw IllegalStateException("DoP output not armed")
            }
            // The executor re-posts each callback onto the main-looper handler.
            audioManager.addOnPreferredMixerAttributesChangedListener(
                { runnable -> handler.post(runnable) }, mixerListener
            )
            if (!audioManager.setPreferredMixerAttributes(
                    audioAttributes, device, mixerAttributes
                )) throw IOException("USB bit-perfect request rejected")
            val minBufferSize = AudioTrack.getMinBufferSize(
                getSampleRate(), mixerAttributes.format.channelMask,
                mixerAttributes.format.encoding
            )
            if (minBufferSize <= 0) throw IOException("USB format not supported by AudioTrack")
            track = AudioTrack.Builder()
                .setAudioAttributes(audioAttributes)
                .setAudioFormat(mixerAttributes.format)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(max(minBufferSize, getSampleRate() / 10 * 3 * 2))
                .build()
            // Short-circuit evaluation means setPreferredDevice is called only on an initialized
            // track.
            if (!(track.state == AudioTrack.STATE_INITIALIZED &&
                    track.setPreferredDevice(device))) throw IOException("Cannot route DoP to USB")
            track.addOnRoutingChangedListener(routingListener, handler)
        } catch (error: Exception) { close(); throw error }
    }

    /**
     * The result is a frame count, not microseconds, and it is capped at framesWritten. It also
     * updates the wrap state, so it must be polled at least once per wrap.
     */
    override fun getPositionFrames(): Long {
        if (closed) return 0
        // The head position is an unsigned 32-bit counter; track its wrap-arounds
        val h = track.playbackHeadPosition.toLong() and 0xFFFFFFFFL
        // For example, last 0xFFFFFFF0 and now 0x10 adds 2^32, giving 4294967312.
        if (h < lastHeadPosition) headWrapOffset += 1L shl 32
        lastHeadPosition = h
        return minOf(framesWritten, h + headWrapOffset)
    }

    override fun getSampleRate() = sampleRate
    /**
     * Check order: local and armed state first, then the preferred mixer, then the actual route.
     */
    override fun checkOutput() {
        if (paused || closed ||
            !output.isBitPerfectDevice(deviceId) ||
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .none { it.id == deviceId }
        ) throw IOException("DoP output changed; playback stopped")
        if (!isBitPerfectFormat(
                audioManager.getPreferredMixerAttributes(audioAttributes, device)
            )) throw IOException("USB is no longer bit-perfect")
        // The route is checked only once frames exist and the track is playing, because before
        // that it may not be assigned.
        if (framesWritten > 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING
            && track.routedDevice?.id != deviceId
        ) throw IOException("DoP routed away from USB")
    }

    override fun close() {
        // Idempotent, so the constructor's error path and later callers can both call it.
        if (closed) return
        closed = true
        if (::track.isInitialized) {
            track.removeOnRoutingChangedListener(routingListener)
            // pause and flush can throw on an uninitialized track. The error is ignored so that
            // release still runs.
            try { track.pause(); track.flush() } catch (_: IllegalStateException) {}
            track.release()
        }
        try { audioManager.clearPreferredMixerAttributes(audioAttributes, device) }
        catch (_: Exception) {}
        try { audioManager.removeOnPreferredMixerAttributesChangedListener(mixerListener) }
        catch (_: IllegalArgumentException) {}
        // Clears the status only if this device is the active one.
        output.deactivateDop(deviceId)
    }

    @Throws(IOException::class)
    override fun isRouted(): Boolean {
        checkOutput()
        return track.routedDevice?.id == deviceId ||
                routeRequestTime != 0L &&
                SystemClock.elapsedRealtime() - routeRequestTime > 2000 &&
                throw IOException("USB route did not become active")
    }

    /**
     * True while accepted frames have not yet been played out.
     */
    override fun hasPendingFrames() = getPositionFrames() < framesWritten
    override fun pause() { if (!closed) track.pause() }

    override fun play() {
        if (!closed) {
            checkOutput()
            // Each play restarts the 2000 ms route window.
            routeRequestTime = SystemClock.elapsedRealtime()
            track.play()
        }
    }

    @Throws(IOException::class)
    override fun write(bytes: ByteBuffer) {
        checkOutput()
        // A non-blocking write may accept fewer bytes than remain. The buffer's position advances
        // by the amount written, and the caller must resubmit the rest.
        val written = track.write(bytes, bytes.remaining(), AudioTrack.WRITE_NON_BLOCKING)
        if (written < 0) throw IOException("DoP USB write failed: $written")
        if (written > 0) {
            // For example, 600 bytes accepted adds 100 frames.
            framesWritten += (written / UsbDopOutput.DOP_FRAME_SIZE).toLong()
            output.activateDop(deviceId)
        }
    }

    // Stops output once the USB route or the bit-perfect mixer is lost
    private fun pauseAndFlush() {
        // Never reset in this class, so every later checkOutput throws.
        paused = true
        if (::track.isInitialized && !closed) {
            try { track.pause(); track.flush() } catch (_: IllegalStateException) {}
        }
    }

    /**
     * The whole format must equal the one requested, not just the behaviour flag.
     */
    private fun isBitPerfectFormat(attrs: AudioMixerAttributes?) =
        attrs != null &&
                attrs.mixerBehavior == AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT &&
                attrs.format == mixerAttributes.format

    /**
     * Reacts only to changes for the same usage and device that leave the preferred attributes
     * non-bit-perfect.
     */
    private val mixerListener =
        AudioManager.OnPreferredMixerAttributesChangedListener { attrs, dev, preferred ->
            if (attrs.usage == audioAttributes.usage && dev.id == deviceId &&
                !isBitPerfectFormat(preferred)) pauseAndFlush()
        }

    /**
     * Any route other than the chosen device stops output.
     */
    private val routingListener = AudioRouting.OnRoutingChangedListener { _ ->
        if (!closed && track.routedDevice?.id != deviceId) pauseAndFlush()
    }
}
