/*
 * Routes extractor tracks: type 1 goes to the shared SampleSink and every other track gets a new
 * DiscardSink. The seek map's duration is stored on the sink, which ends probing.
 */
package com.lanrelor.exoplayerradio;

import u1.m0_2;
import u1.s_2;
import u1.t0_2;

public final class TrackOutputAdapter implements s_2 {
    final AlacWavStreamer.SampleSink sampleSink;

    TrackOutputAdapter(AlacWavStreamer.SampleSink sampleSink) {
        this.sampleSink = sampleSink;
    }

    @Override
    public t0_2 f(int id, int state) {
        // 1: audio track
        if (state == 1) return this.sampleSink;
        return new AlacWavStreamer.DiscardSink();
    }

    @Override
    public void l(m0_2 seekMap) {
        sampleSink.setLastTimestampUs(seekMap.i());
    }

    @Override
    public void p() {
    }
}
