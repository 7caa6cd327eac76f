package com.lanrelor.exoplayerradio

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import u1.n_2
import u1.q_2
import u1.v_2

/** Prepends a [DopExtractor] to the extractors of [delegate]. */
@UnstableApi
internal class ExtractorsFactoryWrapper(
    private val delegate: n_2,
) : v_2 {
    /**
     * DopExtractor is placed first so it is tried before the delegate's extractors. Each call
     * builds a new one.
     */
    override fun d(): Array<q_2> = arrayOf(DopExtractor(), *delegate.d())
    override fun f(uri: Uri, responseHeaders: Map<String, List<String>>): Array<q_2> =
        arrayOf(DopExtractor(), *delegate.f(uri, responseHeaders))
}
