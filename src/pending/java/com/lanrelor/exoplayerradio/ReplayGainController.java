package com.lanrelor.exoplayerradio;

import a9.RangesKt;

import android.os.Bundle;

import androidx.media3.exoplayer.j0_2;

import g8.IntIterator;

import java.util.Iterator;

import u0.b0_2;
import u0.h0_2;
import u0.i0_2;
import u0.j3_2;
import u0.m0_2;

import u8.Function0;

import v8.Intrinsics;

public final class ReplayGainController implements m0_2.d_2 {
    private boolean sameAlbum;
    private final j0_2 player;
    private final ParametricEqProcessor processor;
    private final Function0<EqualizerStore.Settings2> settings;
    private final Function0<Boolean> isMusic;
    private final Function0<Boolean> albumMode;
    private ReplayGainReader.ReplayGainTags tags;

    public ReplayGainController(j0_2 player, ParametricEqProcessor processor, Function0<EqualizerStore.Settings2> settings, Function0<Boolean> isMusic, Function0<Boolean> albumMode) {
        this.player = player;
        this.processor = processor;
        this.settings = settings;
        this.isMusic = isMusic;
        this.albumMode = albumMode;
        // Mask 63 selects every default, giving all-null values with both flags false until
        // loadTags runs.
        this.tags = new ReplayGainReader.ReplayGainTags(null, null, null, null, false, false, 63, null);
        player.m0(this);
        // This runs at the end of construction, so a gain is applied for the current item before
        // any callback arrives.
        loadTags();
    }

    /**
     * Replaces the tags rather than merging them, which drops values merged from earlier metadata.
     * With no media item or no extras, every value is null.
     */
    private final void loadTags() {
        ReplayGainReader replayGainReader = ReplayGainReader.INSTANCE;
        b0_2 mediaItem = this.player.c();
        h0_2 mediaMetadata;
        this.tags = replayGainReader.fromBundle((mediaItem == null || (mediaMetadata = mediaItem.e) == null) ? null : mediaMetadata.K);
        applyGain();
    }

    @Override // u0.m0_2.d_2
    public void D(j3_2 timeline, int reason) {
        boolean allSameAlbum = false;
        // sameAlbum is recomputed only for reason 0. For other reasons the previous value is kept,
        // but the gain is still reapplied.
        if (reason == 0) {
            String albumKey = "";
            // A queue of one item leaves albumKey empty, so it never counts as a single album.
            if (this.player.H0() > 1) {
                Bundle extras = this.player.F0(0).e.K;
                String firstKey = extras != null ? extras.getString("gainAlbumKey") : null;
                if (firstKey != null) {
                    albumKey = firstKey;
                }
            }
            // the queue counts as one album only if every later item carries the first item's key
            if (albumKey.length() > 0) {
                IntIterator it = (IntIterator) RangesKt.until(1, this.player.H0()).iterator();
                allSameAlbum = true;
                while (it.hasNext()) {
                    Bundle itemExtras = this.player.F0(it.nextInt()).e.K;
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

    public final void removeListener() {
        this.player.b0(this);
    }

    public final void applyGain() {
        ReplayGainReader replayGainReader = ReplayGainReader.INSTANCE;
        ReplayGainReader.ReplayGainTags replayGainTags = this.tags;
        EqualizerStore.Settings2 currentSettings = this.settings.invoke();
        Function0<Boolean> albumModeProvider = this.albumMode;
        // A non-null albumMode provider overrides the queue-based sameAlbum. Settings and isMusic
        // are read fresh on every call.
        ReplayGainReader.GainResult calculateGain = replayGainReader.calculateGain(replayGainTags, currentSettings, albumModeProvider != null ? albumModeProvider.invoke().booleanValue() : this.sameAlbum, this.isMusic.invoke().booleanValue());
        this.processor.setTrackGain(calculateGain.getDb(), calculateGain.getReason(), calculateGain.getProtect());
    }

    @Override
    public void d0(b0_2 mediaItem, int reason) {
        loadTags();
    }

    @Override // u0.m0_2.d_2
    public void j(i0_2 metadata) {
        // Non-null values from the new metadata replace the current ones, and the merge resets
        // applied and remote to false.
        this.tags = this.tags.merge(ReplayGainReader.INSTANCE.fromMetadata(metadata));
        applyGain();
    }

    @Override // u0.m0_2.d_2
    public void p0(u0.s3_2 tracks) {
        Iterator groups = tracks.b().iterator();
        while (groups.hasNext()) {
            u0.s3_2.a_2 group = (u0.s3_2.a_2) groups.next();
            if (group.f()) {
                int length = group.a;
                for (int index = 0; index < length; index++) {
                    if (group.g(index)) {
                        this.tags = this.tags.merge(ReplayGainReader.INSTANCE.fromMetadata(group.d(index).l));
                    }
                }
            }
        }
        // The gain is applied once, after all merges, and later merges override earlier non-null
        // values.
        applyGain();
    }
}
