/*
 * Delegates everything to the wrapped sink through ForwardingAudioSink and overrides only the
 * three format queries.
 */
package com.lanrelor.exoplayerradio;

import androidx.media3.exoplayer.audio.AudioOffloadSupport;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;

import androidx.media3.common.Format;

// Accepts only raw PCM input and never offers offloaded playback.
public final class RawOnlyAudioRenderer extends ForwardingAudioSink {

    public RawOnlyAudioRenderer(AudioSink sink) {
        super(sink);
    }

    @Override
    public int getFormatSupport(Format format) {
        // Non-raw formats return 0 without asking the wrapped sink; raw formats get whatever the
        // wrapped sink reports.
        if (!"audio/raw".equals(format.sampleMimeType)) return 0;

        return super.getFormatSupport(format);
    }

    @Override
    public AudioOffloadSupport getFormatOffloadSupport(Format format) {
        AudioOffloadSupport DEFAULT_UNSUPPORTED = AudioOffloadSupport.DEFAULT_UNSUPPORTED;
        return DEFAULT_UNSUPPORTED;
    }

    @Override
    public boolean supportsFormat(Format format) {
        // Derived from getFormatSupport, so both answers always agree.
        return getFormatSupport(format) != 0;
    }
}
