/*
 * Reports two audio-related facts about the running device: whether any decoder advertises the
 * MediaFormat.MIMETYPE_AUDIO_EAC3_JOC type, and whether the device model lies outside a fixed list
 * of blocked model prefixes. The outer static method delegates the decoder check to the shared
 * Companion instance, while the model check is a static method on Companion; neither keeps state.
 */
package com.apple.android.music.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import kotlin.text.StringsKt;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class AudioDeviceCapabilities {
    public static final Companion companion = new Companion();

    public static final boolean isDolbyDigitalPlusAvailable() {
        return companion.isDolbyDigitalPlusAvailable();
    }

    public static final class Companion {

        public final boolean isDolbyDigitalPlusAvailable() {
            // REGULAR_CODECS limits the list to codecs suitable for ordinary playback.
            MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            Intrinsics.checkNotNull(codecInfos);
            for (MediaCodecInfo info : codecInfos) {
                // Encoders are skipped; a decoder counts when a type contains the target
                // case-insensitively, and the first such match returns true at once.
                if(!info.isEncoder())
                    for (String s : info.getSupportedTypes())
                        if(StringsKt.contains(s, MediaFormat.MIMETYPE_AUDIO_EAC3_JOC, true))
                            return true;
            }
            return false;
        }

        public static boolean isNotInBlockedModels() {
            /*
             * Models are matched by the start part of the model string, ignoring case.
             * Example:
             * "SM-A810" matches both "SM-A810F" and "SM-A810N"
             */
            String[] devicesThatAreBlocked = {
                    "SM-A810",
                    "SM-G890",
                    "SM-G920",
                    "SM-G925",
                    "SM-G928",
                    "SM-N920",
            };
            ArrayList<String> listOfBlockedDevices = new ArrayList<>();
            for(int i = 0; i < devicesThatAreBlocked.length; i++) {
                String model = devicesThatAreBlocked[i];
                String str = Build.MODEL;
                Intrinsics.checkNotNullExpressionValue(str, "MODEL");
                if (StringsKt.startsWith(str, model, true))
                    listOfBlockedDevices.add(model);
            }
            // True only when no prefix matched, e.g. model "SM-G920F" matches "SM-G920", so the
            // result is false.
            return listOfBlockedDevices.size() == 0;
        }
    }
}
