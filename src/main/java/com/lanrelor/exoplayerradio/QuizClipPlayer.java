/*
 * Plays at most an 8-second window of a local content or file URI on a fresh ExoPlayer per request
 * and settles the Capacitor PluginCall once: resolved when playback actually starts, or rejected
 * with a reason code on a bad scheme, error, empty clip, 10-second timeout or cancellation. Later
 * events go out through the event callback as (sessionId, name) pairs such as "ended", "error" and
 * "paused". play always stops the previous clip first, and every listener and the timeout check
 * that their player is still the current one. stop is the single teardown path: it clears handler
 * callbacks, rejects a pending call and releases the player.
 */
package com.lanrelor.exoplayerradio;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.PluginCall;

import java.util.Arrays;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import kotlin.jvm.functions.Function2;

/**
 * Plays a short clip of a local audio file for the quiz on its own
 * [ExoPlayer], separate from the main player.
 */
public final class QuizClipPlayer {

    /**
     * Set by play and passed with every event; stop does not reset it.
     */
    private String sessionId = "";
    private ExoPlayer player;
    private final Context context;
    private final Function2 event;
    private PluginCall call;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public QuizClipPlayer(Context context, Function2 event) {
        this.context = context;
        this.event = event;
    }

    /**
     * Acts only if the call is still pending; clearing it before stop keeps stop from rejecting
     * the same call again with quiz_canceled.
     */
    private final void handleTimeout(final ExoPlayer exo) {
        if (this.player != exo) return;

        PluginCall call = this.call;
        if (call != null) {
            call.reject("quiz_timeout");
            this.call = null;
            stop();
        }
    }

    /**
     * stop runs first, so a pending call is rejected with quiz_canceled, then "paused" is reported
     * for the current session.
     */
    public final void onPaused() {
        String id = this.sessionId;

        stop();
        event.invoke(id, "paused");
    }

    public final void play(final PluginCall call) {
        stop();

        String urlValue = call.getString("url");
        if (urlValue == null) {
            urlValue = "";
        }
        Uri uri = Uri.parse(urlValue);

        // Only content and file URIs pass; a missing url parses from the empty string with no
        // scheme and is rejected, before any player is built and before the session id is
        // replaced.
        if (!Arrays.asList("content", "file").contains(uri.getScheme())) {
            call.reject("quiz_local_files_only");
            return;
        }

        String sessionIdValue = call.getString("sessionId");
        this.sessionId = sessionIdValue != null ? sessionIdValue : "";

        Double startMsValue = call.getDouble("startMs");
        final double startMs = startMsValue != null ? startMsValue : 0.0;
        // Fractions are truncated and negatives clamped: startMs 1234.9 gives 1234, and -50 gives
        // 0.
        final long startPositionMs = Math.max((long) startMs, 0L);

        this.call = call;

        try {
            final String id = this.sessionId;
            final ExoPlayer exoPlayer = new ExoPlayer.Builder(this.context).build();
            this.player = exoPlayer;

            // Media usage, music content; the player handles audio focus itself.
            exoPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build(), true);

            exoPlayer.addListener(new Player.Listener() {
                private boolean readyOnce;

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // Identity checks in every callback drop events from a player that stop or a
                    // newer play already replaced.
                    if (QuizClipPlayer.this.player != exoPlayer) return;
                    // Only the ended state (4) matters here; reaching it while the call is still
                    // pending means the clip ended before it ever started playing.
                    if (playbackState != 4) return;

                    PluginCall playersCall = QuizClipPlayer.this.call;
                    if (playersCall != null) {
                        playersCall.reject("quiz_empty_clip");
                    }
                    QuizClipPlayer.this.call = null;
                    event.invoke(id, "ended");
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (QuizClipPlayer.this.player != exoPlayer) return;

                    PluginCall playersCall = QuizClipPlayer.this.call;
                    if (playersCall != null) {
                        playersCall.reject("quiz_audio_failed");
                    }
                    QuizClipPlayer.this.call = null;
                    event.invoke(id, "error");
                }

                @Override
                public void onIsPlayingChanged(boolean playWhenReady) {
                    if (QuizClipPlayer.this.player != exoPlayer) return;

                    // The first start resolves the call and sets readyOnce. Afterwards, leaving
                    // the playing state reports "paused" unless the player has ended, so neither
                    // loading before the first start nor the clip's end emits a pause.
                    if (playWhenReady) {
                        this.readyOnce = true;
                        PluginCall playersCall = QuizClipPlayer.this.call;
                        if (playersCall != null) {
                            playersCall.resolve();
                        }
                        QuizClipPlayer.this.call = null;
                        return;
                    }

                    if (this.readyOnce && exoPlayer.getPlaybackState() != 4) {
                        event.invoke(id, "paused");
                    }
                }
            });

            // At most 8 s of audio from the start position.
            MediaItem mediaItem = new MediaItem.Builder()
                .setUri(uri)
                .setClippingConfiguration(
                    new MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(startPositionMs)
                        .setEndPositionMs(startPositionMs + 8000)
                        .build()
                )
                .build();

            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.prepare();
            exoPlayer.play();

            // Posted on the main-looper handler; stop removes it, and handleTimeout ignores it if
            // a newer player took over.
            handler.postDelayed(() -> handleTimeout(exoPlayer), 10000);
        } catch (Exception e) {
            // Clearing the call before stop makes the reject reason quiz_audio_failed rather than
            // quiz_canceled.
            PluginCall remainingCall = this.call;
            if (remainingCall != null) {
                remainingCall.reject("quiz_audio_failed");
            }
            this.call = null;
            stop();
        }
    }

    public final void stop() {
        // Removes every pending callback on this handler, including the previous clip's timeout.
        handler.removeCallbacksAndMessages(null);

        PluginCall remainingCall = this.call;
        if (remainingCall != null) {
            remainingCall.reject("quiz_canceled");
        }
        this.call = null;

        ExoPlayer exoPlayer = this.player;
        this.player = null;
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }
}
