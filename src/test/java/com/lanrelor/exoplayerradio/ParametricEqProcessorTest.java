/*
 * Feeds 16-bit mono PCM at 48 kHz through ParametricEqProcessor to check two things: one peaking
 * band scales a sine at its centre frequency by its gain, and setConfig refuses a config whose
 * band gain is out of range.
 */
package com.lanrelor.exoplayerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;

import com.lanrelor.exoplayerradio.ParametricEqProcessor.Band;
import com.lanrelor.exoplayerradio.ParametricEqProcessor.EqConfig;
import com.lanrelor.exoplayerradio.ParametricEqProcessor.FilterType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParametricEqProcessorTest {
    /**
     * A single enabled peaking band with Q 1 at the given frequency and gain.
     */
    private static EqConfig oneBand(float freqHz, float gainDb) {
        return new EqConfig(List.of(new Band(freqHz, gainDb, 1f, FilterType.PEAKING, "b", true, "all")), 0f, true, false, false, 0f, false, 0f);
    }

    /**
     * Finds the largest absolute sample from index fromSample to the end; each 16-bit sample sits
     * at byte offset i * 2, so limit / 2 is the sample count.
     */
    private static int peak(ByteBuffer pcm, int fromSample) {
        int max = 0;
        for (int i = fromSample; i < pcm.limit() / 2; i++) max = Math.max(max, Math.abs(pcm.getShort(i * 2)));
        return max;
    }

    @Test
    public void aPeakingBandRaisesItsFrequencyByItsGain() throws Exception {
        ParametricEqProcessor eq = new ParametricEqProcessor(false);
        eq.setConfig(oneBand(1000f, 12f));
        eq.configure(new AudioProcessor.AudioFormat(48000, 1, C.ENCODING_PCM_16BIT));
        // configure sets the format and flush applies it, which is the order media3 audio
        // processors need before input is queued.
        eq.flush();
        // 9600 samples are 0.2 s at 48 kHz, stored in native byte order.
        ByteBuffer in = ByteBuffer.allocateDirect(9600 * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 9600; i++) in.putShort((short) Math.round(3000 * Math.sin(2 * Math.PI * 1000 * i / 48000.0)));
        in.flip();
        // The peak search starts at sample 4800, skipping the first 0.1 s, and expects about 11940
        // within ±300; an amplitude of 3000 keeps the boosted wave below the 16-bit limit of
        // 32767.
        eq.queueInput(in);
        // after the filter settles, 12 dB is a factor of about 3.98
        assertEquals(3000 * 3.98, peak(eq.getOutput(), 4800), 3000 * 0.1);
    }

    @Test
    public void aBandOutsideTheAllowedRangeRejectsTheWholeConfig() {
        ParametricEqProcessor eq = new ParametricEqProcessor(false);
        // A gain of 30 dB is refused, while the 12 dB above is accepted.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> eq.setConfig(oneBand(1000f, 30f)));
        assertEquals("Invalid gain", e.getMessage());
    }
}
