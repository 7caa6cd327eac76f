/*
 * Builds extractor lists that put a new DopExtractor first and then whatever the delegate factory
 * returns. Both overloads do this, and a fresh DopExtractor is made on every call.
 */
package com.lanrelor.exoplayerradio

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.Extractor

/** Prepends a [DopExtractor] to the extractors of [delegate]. */
@UnstableApi
internal class ExtractorsFactoryWrapper(
    private val delegate: ExtractorsFactory,
) : ExtractorsFactory {
    override fun createExtractors(): Array<Extractor> = arrayOf(DopExtractor(), *delegate.createExtractors())
    override fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> =
        arrayOf(DopExtractor(), *delegate.createExtractors(uri, responseHeaders))
}
