/*
 * Checks that ReplayGainReader reads ReplayGain and R128 tags from media3 metadata or from a plain
 * map, and that calculateGain limits the gain by the track peak and picks album gain in auto mode.
 */
package com.lanrelor.exoplayerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;
import androidx.media3.extractor.metadata.vorbis.VorbisComment;

import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplayGainReaderTest {
    /**
     * Settings that differ only in the ReplayGain mode.
     */
    private static EqualizerStore.Settings settings(String mode) {
        return new EqualizerStore.Settings(mode, 0.0, true, false, false, false, true);
    }

    @Test
    public void readsReplayGainAndR128TagsInAnyCaseAndRejectsOutOfRangeValues() {
        ReplayGainReader.ReplayGainTags tags = ReplayGainReader.INSTANCE.fromMetadata(new Metadata(
                new TextInformationFrame("TXXX", "REPLAYGAIN_TRACK_GAIN", ImmutableList.of("-6.5 dB ")),
                new VorbisComment("R128_ALBUM_GAIN", "-2560"),
                new VorbisComment("replaygain_track_peak", "99")));
        // The value parses as -6.5 despite the trailing " dB ", and the TXXX description matches
        // in upper case.
        assertEquals(-6.5, tags.getTrack(), 0);
        // R128 gains are in 1/256 dB, so -2560 / 256 = -10 dB, and adding 5 dB gives -5.0 on the
        // ReplayGain scale.
        assertEquals(-5.0, tags.getAlbum(), 0);
        // A peak of 99 is out of range and dropped, even though the tag name is in lower case.
        assertNull(tags.getTrackPeak());
    }

    @Test
    public void limitsTheGainSoThePeakStaysBelowFullScaleAndPicksAlbumGainForOneAlbum() {
        ReplayGainReader reader = ReplayGainReader.INSTANCE;
        ReplayGainReader.ReplayGainTags tags = reader.fromTagMap(Map.of(
                "replaygain_track_gain", "10", "replaygain_track_peak", "0.5", "replaygain_album_gain", "-3"));
        ReplayGainReader.GainResult track = reader.calculateGain(tags, settings("track"), false, true);
        // A gain of +10 is capped so the 0.5 peak stays 0.1 dB under full scale: -0.1 -
        // 20·log10(0.5) ≈ 5.92 dB, and 0.5 × 10^(5.92/20) ≈ 0.989.
        assertEquals(-0.1 - 20 * Math.log10(0.5), track.getDb(), 1e-9);
        assertTrue(track.getProtect());
        ReplayGainReader.GainResult auto = reader.calculateGain(tags, settings("auto"), true, true);
        // With the third argument true, auto mode chooses album gain and uses its -3 dB unchanged.
        assertEquals("album", auto.getReason());
        assertEquals(-3.0, auto.getDb(), 0);
        // With the last argument false, the reason is "off".
        assertEquals("off", reader.calculateGain(tags, settings("track"), false, false).getReason());
    }
}
