package com.lanrelor.exoplayerradio

/** Function reference to [System.currentTimeMillis]. */
internal object CurrentTimeSupplier : () -> Long {
    /**
     * This is wall-clock time, so it can jump when the system clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
