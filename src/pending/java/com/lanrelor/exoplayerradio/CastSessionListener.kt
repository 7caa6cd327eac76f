package com.lanrelor.exoplayerradio

import k6.d_2
import k6.q_2

/** Bridges the Cast session callbacks onto the connected-device state and the connected-session hook. */
internal class CastSessionListener(
    private val onState: (Boolean, String?) -> Unit,
    private val onConnected: (d_2) -> Unit,
) : q_2<d_2> {
    override fun a(session: d_2) = Unit
    override fun e(session: d_2) = Unit
    override fun h(session: d_2, reason: Int) = Unit
    override fun i(session: d_2, error: Int) = Unit
    override fun d(session: d_2, sessionId: String) = Unit
    /**
     * Connection is reported, with a device name that may be null, before the connected hook runs.
     * The same two steps repeat in c.
     */
    override fun g(session: d_2, sessionId: String) {
        onState(true, session.q()?.q())
        onConnected(session)
    }

    override fun c(session: d_2, wasSuspended: Boolean) {
        onState(true, session.q()?.q())
        onConnected(session)
    }

    /**
     * Both of these callbacks clear the device name along with the connected flag.
     */
    override fun f(session: d_2, error: Int) {
        onState(false, null)
    }

    override fun j(session: d_2, error: Int) {
        onState(false, null)
    }
}
