package com.lanrelor.exoplayerradio

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

/** Bridges the Cast session callbacks onto the connected-device state and the connected-session hook. */
internal class CastSessionListener(
    private val onState: (Boolean, String?) -> Unit,
    private val onConnected: (CastSession) -> Unit,
) : SessionManagerListener<CastSession> {
    override fun onSessionStarting(session: CastSession) = Unit
    override fun onSessionEnding(session: CastSession) = Unit
    override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
    override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
    override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
    /**
     * Connection is reported, with a device name that may be null, before the connected hook runs.
     * The same two steps repeat in onSessionResumed.
     */
    override fun onSessionStarted(session: CastSession, sessionId: String) {
        onState(true, session.castDevice?.friendlyName)
        onConnected(session)
    }

    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
        onState(true, session.castDevice?.friendlyName)
        onConnected(session)
    }

    /**
     * Both of these callbacks clear the device name along with the connected flag.
     */
    override fun onSessionEnded(session: CastSession, error: Int) {
        onState(false, null)
    }

    override fun onSessionStartFailed(session: CastSession, error: Int) {
        onState(false, null)
    }
}
