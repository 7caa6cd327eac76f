/*
 * Keeps the ReplayGain level of an ExoPlayer in step with what is playing and feeds it to a
 * ParametricEqProcessor. It registers itself as a player listener and reads gain tags from the
 * current item's metadata extras. It then merges in tags from stream metadata and selected track
 * formats as they arrive. Each event ends in applyGain, which asks ReplayGainReader.calculateGain
 * for a result and hands its decibels, reason and clip-protection flag to the processor. The tags
 * field is the state shared between events.
 */
package com.lanrelor.exoplayerradio;

import kotlin.ranges.RangesKt;

import android.os.Bundle;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.collections.IntIterator;

import java.util.Iterator;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.Timeline;
import androidx.media3.common.Player;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class ReplayGainController implements Player.Listener {
    /**
     * True when the queue has more than one item and all carry the same non-empty gainAlbumKey; it
     * serves as album mode only when no albumMode provider was given.
     */
    private boolean sameAlbum;
    private final ExoPlayer player;
    private final ParametricEqProcessor processor;
    private final Function0<EqualizerStore.Settings> settings;
    private final Function0<Boolean> isMusic;
    private final Function0<Boolean> albumMode;
    private ReplayGainReader.ReplayGainTags tags;

    public ReplayGainController(ExoPlayer player, ParametricEqProcessor processor, Function0<EqualizerStore.Settings> settings, Function0<Boolean> isMusic, Function0<Boolean> albumMode) {
        this.player = player;
        this.processor = processor;
        this.settings = settings;
        this.isMusic = isMusic;
        this.albumMode = albumMode;
        // Mask 63 sets all six default bits, so tags start empty: all gains and peaks null, both
        // flags false.
        this.tags = new ReplayGainReader.ReplayGainTags(null, null, null, null, false, false, 63, null);
        // Fields are assigned first because loadTags below runs applyGain, which invokes the
        // settings and isMusic providers at once.
        player.addListener(this);
        loadTags();
    }

    private final void loadTags() {
        ReplayGainReader replayGainReader = ReplayGainReader.INSTANCE;
        MediaItem mediaItem = this.player.getCurrentMediaItem();
        MediaMetadata mediaMetadata;
        this.tags = replayGainReader.fromBundle((mediaItem == null || (mediaMetadata = mediaItem.mediaMetadata) == null) ? null : mediaMetadata.extras);
        applyGain();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        boolean allSameAlbum = false;
        // Only reason 0, a playlist change in Media3's constants, recomputes sameAlbum; other
        // reasons keep the old value but still reapply the gain.
        if (reason == 0) {
            String albumKey = "";
            // With fewer than two items, or a first item without gainAlbumKey, albumKey stays
            // empty and sameAlbum becomes false.
            if (this.player.getMediaItemCount() > 1) {
                Bundle extras = this.player.getMediaItemAt(0).mediaMetadata.extras;
                String firstKey = extras != null ? extras.getString("gainAlbumKey") : null;
                if (firstKey != null) {
                    albumKey = firstKey;
                }
            }
            // the queue counts as one album only if every later item carries the first item's key
            if (albumKey.length() > 0) {
                // Checks indices 1 to count-1; for example keys A, A, B fail at index 2 and give
                // false, and a missing key also fails the match.
                IntIterator it = (IntIterator) RangesKt.until(1, this.player.getMediaItemCount()).iterator();
                allSameAlbum = true;
                while (it.hasNext()) {
                    Bundle itemExtras = this.player.getMediaItemAt(it.nextInt()).mediaMetadata.extras;
                    if (!Intrinsics.areEqual(itemExtras != null ? itemExtras.getString("gainAlbumKey") : null, albumKey)) {
                        allSameAlbum = false;
                        break;
                    }
                }
            }
            this.sameAlbum = allSameAlbum;
        }
        applyGain();
    }

    /**
     * The constructor registers this listener, so callers must detach it here when they are done
     * with the player.
     */
    public final void removeListener() {
        this.player.removeListener(this);
    }

    public final void applyGain() {
        ReplayGainReader replayGainReader = ReplayGainReader.INSTANCE;
        ReplayGainReader.ReplayGainTags replayGainTags = this.tags;
        EqualizerStore.Settings currentSettings = this.settings.invoke();
        Function0<Boolean> albumModeProvider = this.albumMode;
        // A null albumMode provider falls back to the queue-derived sameAlbum.
        ReplayGainReader.GainResult calculateGain = replayGainReader.calculateGain(replayGainTags, currentSettings, albumModeProvider != null ? albumModeProvider.invoke().booleanValue() : this.sameAlbum, this.isMusic.invoke().booleanValue());
        this.processor.setTrackGain(calculateGain.getDb(), calculateGain.getReason(), calculateGain.getProtect());
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        // Replaces the tags rather than merging, so values merged from the previous item's stream
        // metadata are dropped.
        loadTags();
    }

    @Override
    public void onMetadata(Metadata metadata) {
        // merge keeps existing values where the new metadata has none, so a frame without gain
        // tags leaves the tags as they were.
        this.tags = this.tags.merge(ReplayGainReader.INSTANCE.fromMetadata(metadata));
        applyGain();
    }

    @Override
    public void onTracksChanged(androidx.media3.common.Tracks tracks) {
        Iterator groups = tracks.getGroups().iterator();
        while (groups.hasNext()) {
            androidx.media3.common.Tracks.Group group = (androidx.media3.common.Tracks.Group) groups.next();
            if (group.isSelected()) {
                int length = group.length;
                for (int index = 0; index < length; index++) {
                    if (group.isTrackSelected(index)) {
                        // Each selected track's format metadata is merged in turn, so a later
                        // track's non-null values win; null metadata yields empty tags and changes
                        // nothing.
                        this.tags = this.tags.merge(ReplayGainReader.INSTANCE.fromMetadata(group.getTrackFormat(index).metadata));
                    }
                }
            }
        }
        applyGain();
    }
}
