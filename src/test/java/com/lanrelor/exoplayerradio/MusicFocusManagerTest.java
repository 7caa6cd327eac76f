/*
 * Registers two players with a focus manager backed by a fake FocusSystem that counts focus
 * requests. It then checks that a permanent focus loss pauses both players without another
 * request.
 */
package com.lanrelor.exoplayerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicFocusManagerTest {
    @Test
    public void permanentLossPausesEveryPlayerWithoutAskingForFocusAgain() {
        // A one-element array, so the anonymous FocusSystem can update the count.
        int[] requests = {0};
        MusicFocusManager focus = new MusicFocusManager(new Handler(Looper.getMainLooper()), new MusicFocusManager.FocusSystem() {
            @Override
            public int requestFocus() {
                requests[0]++;
                // 1 is AudioManager.AUDIOFOCUS_REQUEST_GRANTED, so every request is granted.
                return 1;
            }

            @Override
            public void abandonFocus() {
            }
        });
        ExoPlayer first = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        ExoPlayer second = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        focus.register(first);
        focus.register(second);
        first.setPlayWhenReady(true);
        second.setPlayWhenReady(true);

        // -1 is AudioManager.AUDIOFOCUS_LOSS, the permanent loss.
        focus.onFocusChange(-1);
        assertFalse(first.getPlayWhenReady());
        assertFalse(second.getPlayWhenReady());
        // Only one request is counted in the whole test, so the loss did not lead to asking for
        // focus again.
        assertEquals(1, requests[0]);
        first.release();
        second.release();
    }
}
