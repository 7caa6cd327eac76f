/*
 * Each call to g sends a castVolume event to the plugin whose volume field holds session.s().
 */
package com.lanrelor.exoplayerradio

import com.getcapacitor.JSObject
import j6.c_2
import k6.d_2

/** Relays cast volume changes of [session] to [ExoPlayerRadioPlugin.notifyListeners]. */
internal class VolumeNotifyTask(
    private val plugin: ExoPlayerRadioPlugin,
    private val session: d_2,
) : c_2.d_2() {
    override fun g() {
        // Any exception from reading the value or notifying listeners is swallowed.
        runCatching {
            plugin.notifyListeners(
                "castVolume",
                JSObject().apply { put("volume", session.s()) },
            )
        }
    }
}
