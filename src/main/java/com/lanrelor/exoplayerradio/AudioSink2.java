package com.lanrelor.exoplayerradio;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Audio output contract. Only isRouted and write declare an IOException.
 */
public interface AudioSink2 {

    abstract boolean isRouted() throws IOException;

    int getSampleRate();

    void play();

    void pause();

    void checkOutput();

    void close();

    boolean hasPendingFrames();

    void write(ByteBuffer buffer) throws IOException;

    long getPositionFrames();
}
