/*
 * Tracks which USB audio output is armed for DoP bit-perfect playback and what state that output
 * is in, as one instance per process. enableBitPerfect stores a device id only after checking that
 * the device offers at least one bit-perfect DoP rate. The track side calls findBitPerfectDeviceId
 * for each stream, then reports progress through activateDop and deactivateDop. A device callback
 * on the main looper disarms the device when it is unplugged and notifies the listener. The state
 * fields are volatile because that callback and the playback code read and write them from
 * different threads.
 */
package com.lanrelor.exoplayerradio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioMixerAttributes
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

class UsbDopOutput(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @Volatile
    private var bitPerfectDeviceId = NO_DEVICE
    @Volatile
    private var activeDeviceId = NO_DEVICE
    @Volatile
    private var status = "pcm"
    @Volatile
    private var playbackListener: (() -> Unit)? = null
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
            // Only removal of the armed device matters. activeDeviceId is left as it is here, so
            // the status stays "usb_disconnected" until activateDop or a matching deactivateDop
            // changes it.
            if (removedDevices.any { it.id == bitPerfectDeviceId }) {
                bitPerfectDeviceId = NO_DEVICE
                status = "usb_disconnected"
                // Listener errors are swallowed so that nothing is thrown back into the main
                // looper's callback dispatch.
                try { playbackListener?.invoke() } catch (_: Throwable) {}
            }
        }
    }

    init {
        audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
    }

    private fun getUsbDevices(): List<AudioDeviceInfo> {
        // Only USB headset and USB device types count, so other outputs never appear in device
        // lists or in toJson.
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter {
            it.type == AudioDeviceInfo.TYPE_USB_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_DEVICE
        }
    }

    fun enableBitPerfect(deviceId: Int) {
        // The mixer-attribute APIs used below exist only from API 34, so older systems reject
        // arming outright.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            throw IllegalStateException("DoP requires Android 14 or later")
        }
        // Only arm a USB output that offers at least one bit-perfect DoP rate
        if (getUsbDevices().any {
                it.id == deviceId &&
                        UsbMixerHelper.getSupportedSampleRates(audioManager, it).isNotEmpty()
            }) {
            // Arming replaces any previously armed id. On the failure path the previous id is
            // kept.
            bitPerfectDeviceId = deviceId
            return
        }
        throw IllegalStateException("No bit-perfect USB output")
    }

    fun disableBitPerfect() { bitPerfectDeviceId = NO_DEVICE }
    fun getActiveDeviceId() = activeDeviceId

    fun getPlaybackListener() = playbackListener

    /**
     * Returns the armed id only if that device has a stereo DoP mixer entry at exactly this rate.
     * For example, 352800 Hz stereo gives the id when the device lists 352800, while 44100 Hz, or
     * any non-stereo channel count, gives null.
     */
    fun findBitPerfectDeviceId(sampleRate: Int, channelCount: Int): Int? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null
        if (channelCount != 2) return null
        return getUsbDevices().firstOrNull {
            it.id == bitPerfectDeviceId && UsbMixerHelper.findMixerAttributes(
                audioManager, it, sampleRate
            ) != null
        }?.id
    }

    fun setPlaybackListener(listener: (() -> Unit)?) { playbackListener = listener }

    /**
     * Called after every write that accepts bytes, so repeated calls are expected and harmless.
     */
    fun activateDop(deviceId: Int) {
        activeDeviceId = deviceId
        status = "usb_dop"
    }

    /**
     * The id check stops a track closing on one device from clearing the status set by another.
     */
    fun deactivateDop(deviceId: Int) {
        if (activeDeviceId == deviceId) { activeDeviceId = NO_DEVICE; status = "pcm" }
    }

    /**
     * While a track is active, "usb_dop" is kept.
     */
    fun resetStatus() { if (activeDeviceId == NO_DEVICE) status = "pcm" }

    fun isBitPerfectEnabled() = bitPerfectDeviceId >= 0

    fun isBitPerfectDevice(deviceId: Int) =
        deviceId >= 0 && bitPerfectDeviceId == deviceId

    /**
     * Lists only USB devices with at least one DoP rate. Below API 34 the device list is empty and
     * apiSupported is false.
     */
    fun toJson(): JSONObject {
        val devices = JSONArray()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getUsbDevices().forEach { device ->
                val rates = UsbMixerHelper.getSupportedSampleRates(audioManager, device)
                if (rates.isNotEmpty()) {
                    devices.put(JSONObject()
                        .put("id", device.id)
                        .put("name", device.productName.toString())
                        .put("rates", JSONArray(rates))
                    )
                }
            }
        }
        return JSONObject()
            .put("apiSupported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            .put("devices", devices)
            .put("selectedDeviceId", bitPerfectDeviceId)
            .put("activeDeviceId", activeDeviceId)
            .put("status", status)
    }

    /**
     * Both lookups apply the same filter: bit-perfect behaviour, 24-bit packed encoding and a
     * stereo mask. Any exception from the query becomes null or an empty list.
     */
    object UsbMixerHelper {
        /**
         * One shared object is passed to setPreferredMixerAttributes,
         * clearPreferredMixerAttributes and the AudioTrack builder.
         */
        private val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

        fun findMixerAttributes(
            audioManager: AudioManager, device: AudioDeviceInfo, sampleRate: Int
        ): AudioMixerAttributes? {
            return try {
                audioManager.getSupportedMixerAttributes(device).find {
                    it.mixerBehavior == AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT &&
                            it.format.encoding == UsbDopOutput.DOP_ENCODING &&
                            it.format.channelMask == AudioFormat.CHANNEL_OUT_STEREO &&
                            it.format.sampleRate == sampleRate
                }
            } catch (_: Exception) { null }
        }

        fun getAudioAttributes() = audioAttributes

        fun getSupportedSampleRates(
            audioManager: AudioManager, device: AudioDeviceInfo
        ): List<Int> {
            return try {
                audioManager.getSupportedMixerAttributes(device)
                    .filter { it.mixerBehavior == AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT &&
                            it.format.encoding == UsbDopOutput.DOP_ENCODING &&
                            it.format.channelMask == AudioFormat.CHANNEL_OUT_STEREO &&
                            it.format.sampleRate in listOf(
                                176400, 352800, 705600,
                                192000, 384000, 768000
                            ) }
                    .map { it.format.sampleRate }
            } catch (_: Exception) { emptyList() }
        }
    }

    companion object {
        const val NO_DEVICE = -1
        // DoP frames travel as 24-bit packed stereo PCM
        const val DOP_ENCODING = AudioFormat.ENCODING_PCM_24BIT_PACKED
        // Bytes per frame: two channels of three bytes
        const val DOP_FRAME_SIZE = 6

        /**
         * Double-checked locking builds one instance. applicationContext keeps the singleton from
         * holding a shorter-lived context.
         */
        @Volatile private var instance: UsbDopOutput? = null
        fun getInstance(context: Context): UsbDopOutput {
            return instance ?: synchronized(this) {
                instance ?: UsbDopOutput(context.applicationContext).also { instance = it }
            }
        }
    }
}
