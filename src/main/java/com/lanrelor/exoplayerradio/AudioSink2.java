package com.lanrelor.exoplayerradio;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Audio output contract. Only isEnded and write declare an IOException.
 */
public interface AudioSink2 {

    abstract boolean isEnded() throws IOException;

    int getSampleRate();

    void play();

    void pause();

    void checkOutput();

    void close();

    boolean isPlaying();

    void write(ByteBuffer buffer) throws IOException;

    long getPositionFrames();
}
