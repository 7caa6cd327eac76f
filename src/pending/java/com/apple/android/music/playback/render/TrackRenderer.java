/*
 * Renders a timed cue track. Each render call makes sure an output chunk from the decoder is
 * waiting, walks through the current chunk's times up to the playback position, and sends the cue
 * list to the output, either directly or through a Handler on the output Looper. Input buffers are
 * then filled and, when they carry crypto data, run through a SampleDecryptor before being queued
 * to the decoder. A stream change while a decoder exists goes through pendingState: a buffer
 * marked with a_(4) is queued, input stops, and the decoder is rebuilt once its end chunk is
 * reached.
 */
package com.apple.android.music.playback.render;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.a.a.a.d_2;
import com.a.a.a.h.e_2;
import com.a.a.a.h.f_2;
import com.a.a.a.h.g_2;
import com.a.a.a.h.h_2;
import com.a.a.a.h.i_2;
import com.a.a.a.j_2;
import com.a.a.a.k_2;
import com.apple.android.music.playback.render.drm.Decryptor;
import com.apple.android.music.renderer.SampleDecryptor;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Handler.Callback lets cue lists posted from the render thread reach the output on the output
 * Looper's thread via handleMessage.
 */
public final class TrackRenderer extends com.a.a.a.a_2 implements android.os.Handler.Callback {
    private final Handler handler;
    private final com.a.a.a.h.j_2 output;
    private final g_2 decoderFactory;
    private final k_2 formatHolder;

    private j_2 inputFormat;
    private h_2 inputBuffer;
    private e_2 decoder;
    /**
     * 0 when no change is pending, 1 after a new stream arrives while a decoder exists, 2 once the
     * a_(4)-marked buffer is queued; releaseDecoder sets it back to 0.
     */
    private int pendingState;

    /**
     * Position inside currentChunk's list of times; the render loop moves it past every time at or
     * before the playback position, and -1 after clearBuffers means no time is pending.
     */
    private int chunkIndex;
    private i_2 currentChunk;
    private i_2 nextChunk;
    private boolean inputEnded;
    private boolean outputEnded;

    /**
     * Built from the last buffer's crypto data and compared with each new buffer's, so the
     * decryptor is rebuilt only when that data changes.
     */
    private com.a.a.a.b.a_2 cryptoInfo;

    /**
     * Null when neither crypto array a nor b has entries, or when mode c is not one the render
     * loop handles.
     */
    private Decryptor sampleDrm;

    public TrackRenderer(com.a.a.a.h.j_2 output, Looper outputLooper) {
        this(output, outputLooper, g_2.a);
    }

    public TrackRenderer(com.a.a.a.h.j_2 output, Looper outputLooper, g_2 decoderFactory) {
        super(3);
        this.output = com.a.a.a.k.a_2.a(output);
        // With no output Looper, cue lists go straight to the output on the calling thread.
        handler = outputLooper == null?null:new Handler(outputLooper, this);
        this.decoderFactory = decoderFactory;
        this.formatHolder = new k_2();
        cryptoInfo = null;
        sampleDrm = null;
    }

    /**
     * Returns 4 or 2 when the factory accepts the format, 4 if the base-class check on format.i
     * passes; otherwise 1 or 0, depending on the check on format.f.
     */
    @Override
    public int a(j_2 format) {
        if(this.decoderFactory.a(format)) {
            return com.a.a.a.a_2.a(null, format.i)?4:2;
        } else {
            return com.a.a.a.k.f_2.c(format.f)?1:0;
        }
    }

    /**
     * Called repeatedly. Before anything else, one output chunk is requested when none is waiting.
     * The cue and input steps run only when q() is 2.
     */
    @Override
    public void a(long positionUs, long elapsedRealtimeUs) throws d_2 {
        if(!this.outputEnded) {
            if(this.nextChunk == null) {
                this.decoder.a(positionUs);

                try {
                    this.nextChunk = this.decoder.b();
                } catch (f_2 decoderException) {
                    throw d_2.a(decoderException, this.A());
                }
            }

            if(this.q() == 2) {
                boolean cuesChanged;
                // Steps chunkIndex past each time at or before positionUs; cuesChanged turns true
                // if at least one step is taken. Example: with times 0, 500, 900, chunkIndex 0 and
                // positionUs 600, the loop steps twice and leaves chunkIndex at 2 (time 900).
                for(cuesChanged = false; this.currentChunk != null && this.getNextChunkTimeUs() <= positionUs; cuesChanged = true) {
                    ++this.chunkIndex;
                }

                if(this.nextChunk != null) {
                    // A chunk with c() true is acted on only once the current chunk has no time
                    // left and nothing changed this pass: a pending stream change then rebuilds
                    // the decoder, otherwise output is marked ended.
                    if(this.nextChunk.c()) {
                        if(!cuesChanged && this.getNextChunkTimeUs() == 9223372036854775807L) {
                            if(this.pendingState == 2) {
                                this.recreateDecoder();
                            } else {
                                this.clearBuffers();
                                this.outputEnded = true;
                            }
                        }
                    } else if(this.nextChunk.a <= positionUs) {
                        if(this.currentChunk != null) {
                            this.currentChunk.e();
                        }

                        this.currentChunk = this.nextChunk;
                        this.nextChunk = null;
                        // The index is taken from positionUs for the new chunk instead of starting
                        // at 0.
                        this.chunkIndex = this.currentChunk.a(positionUs);
                        cuesChanged = true;
                    }
                }

                // currentChunk is non-null here, because cuesChanged is set only while a current
                // chunk exists.
                if(cuesChanged) {
                    this.dispatchCues(this.currentChunk.b(positionUs));
                }

                // While pendingState is 2, no input is fed until recreateDecoder resets it.
                if(this.pendingState != 2) {
                    try {
                        while(!this.inputEnded) {
                            if(this.inputBuffer == null) {
                                this.inputBuffer = this.decoder.a();
                                if(this.inputBuffer == null) {
                                    // With no free input buffer, this pass stops and the next
                                    // render call tries again.
                                    return;
                                }
                            }

                            // Begins a stream change: the a_(4)-marked buffer is queued with no
                            // sample read into it, and input stops until the decoder is rebuilt.
                            if(this.pendingState == 1) {
                                this.inputBuffer.a_(4);
                                this.decoder.a(this.inputBuffer);
                                this.inputBuffer = null;
                                this.pendingState = 2;
                                return;
                            }

                            // -5 brings a new format in formatHolder, -4 leads to decrypting and
                            // queuing the buffer, -3 ends this pass, and any other value loops
                            // again.
                            int result = this.a(this.formatHolder, this.inputBuffer, this.inputFormat == null);
                            if(result == -5) {
                                this.inputFormat = this.formatHolder.a;
                                // Rebuilding here also clears inputBuffer through clearBuffers, so
                                // the next iteration asks the new decoder for a buffer.
                                if(this.decoder != null) {
                                    this.recreateDecoder();
                                }
                            } else {
                                if(result != -4) {
                                    if(result != -3) {
                                        continue;
                                    }

                                    return;
                                }

                                try {
                                    // Equal crypto data reuses the current decryptor across
                                    // samples.
                                    if(this.cryptoInfo == null || !this.cryptoInfo.equals(this.inputBuffer.b)) {
                                        this.cryptoInfo = new com.a.a.a.b.a_2(this.inputBuffer.b);
                                        int cryptoMode = this.cryptoInfo.c;
                                        // The old decryptor is released before any replacement, so
                                        // a change to data with no entries leaves sampleDrm null.
                                        if(this.sampleDrm != null) {
                                            this.sampleDrm.release();
                                            this.sampleDrm = null;
                                        }

                                        if(this.cryptoInfo.a != null && this.cryptoInfo.a.length > 0 || this.cryptoInfo.b != null && this.cryptoInfo.b.length > 0) {
                                            // Mode c picks the arguments: 3 passes a and b, 2 and
                                            // 6 pass only a, and 5 and 7 pass c itself with a; any
                                            // other mode leaves no decryptor, so the buffer is
                                            // queued as read.
                                            if(this.cryptoInfo.c == 3) {
                                                this.sampleDrm = new SampleDecryptor(3, this.cryptoInfo.a, this.cryptoInfo.b, 2);
                                            } else if(this.cryptoInfo.c == 2) {
                                                this.sampleDrm = new SampleDecryptor(2, this.cryptoInfo.a, null, 2);
                                            } else if(this.cryptoInfo.c == 6) {
                                                this.sampleDrm = new SampleDecryptor(6, this.cryptoInfo.a, null, 2);
                                            } else if(this.cryptoInfo.c == 5 || this.cryptoInfo.c == 7) {
                                                if(this.cryptoInfo.a != null) {
                                                    int len = this.cryptoInfo.a.length;
                                                }

                                                this.sampleDrm = new SampleDecryptor(this.cryptoInfo.c, this.cryptoInfo.a, null, 2);
                                            }
                                        }
                                    }

                                    if(this.sampleDrm != null) {
                                        this.sampleDrm.decrypt(this.inputBuffer.c);
                                    }
                                } catch (RuntimeException decryptException) {
                                    decryptException.getMessage();
                                    throw d_2.a(decryptException, this.A());
                                }

                                // Once c() holds, inputEnded ends the feed loop after this buffer
                                // is queued.
                                if(this.inputBuffer.c()) {
                                    this.inputEnded = true;
                                } else {
                                    this.inputBuffer.e = this.formatHolder.a.w;
                                    this.inputBuffer.h();
                                }

                                // The buffer goes to the decoder; clearing the field makes the
                                // next iteration request a fresh one.
                                this.decoder.a(this.inputBuffer);
                                this.inputBuffer = null;
                            }
                        }

                    } catch (f_2 decoderException) {
                        throw d_2.a(decoderException, this.A());
                    }
                }
            }
        }
    }

    @Override
    public boolean e() {
        return true;
    }

    @Override
    public boolean f() {
        // True only after the render loop's end branch; a position reset clears it.
        return this.outputEnded;
    }

    /**
     * Position reset: clears cues and both end flags, then either rebuilds the decoder when a
     * stream change is pending, or drops held buffers and chunks and calls c() on the decoder.
     */
    @Override
    protected void a(long positionUs, boolean joining) {
        this.clearCues();
        this.inputEnded = false;
        this.outputEnded = false;
        if(this.pendingState != 0) {
            this.recreateDecoder();
        } else {
            this.clearBuffers();
            this.decoder.c();
        }

    }

    /**
     * Only the first format is used. With no decoder, one is created at once; with a decoder,
     * pendingState 1 leaves the rebuild to the render loop, after the a_(4) buffer and the end
     * chunk.
     */
    @Override
    protected void a(j_2[] formats, long offsetUs) {
        this.inputFormat = formats[0];
        this.formatHolder.a = this.inputFormat;
        if(this.decoder != null) {
            this.pendingState = 1;
        } else {
            this.decoder = this.decoderFactory.b(this.inputFormat);
        }

    }

    /**
     * Teardown: drops the format, clears cues and releases the decoder, decryptor and crypto data,
     * nulling each so a later stream starts fresh.
     */
    @Override
    protected void d() {
        this.inputFormat = null;
        this.clearCues();
        this.releaseDecoder();
        if(this.sampleDrm != null) {
            this.sampleDrm.release();
            this.sampleDrm = null;
        }

        if(this.cryptoInfo != null) {
            this.cryptoInfo.a();
            this.cryptoInfo = null;
        }

    }

    /**
     * A null list is ignored; an empty one, as sent by clearCues, clears the output. With a
     * Handler the list is posted as message 0, so handleMessage calls the output on the output
     * Looper's thread.
     */
    private void dispatchCues(List<com.a.a.a.h.a_2> cues) {
        if(cues != null) {
            for (com.a.a.a.h.a_2 cue : cues) {
                Objects.toString(cue.a);
            }

            if(this.handler != null) {
                this.handler.obtainMessage(0, cues).sendToTarget();
            } else {
                this.outputCues(cues);
            }

        }
    }

    private void outputCues(List<com.a.a.a.h.a_2> cues) {
        this.output.a(cues);

    }

    private void clearCues() {
        this.dispatchCues(Collections.emptyList());
    }

    /**
     * Calls e() on each held chunk, drops the unqueued input buffer, and sets chunkIndex to -1 so
     * getNextChunkTimeUs reports no pending time.
     */
    private void clearBuffers() {
        if(this.inputBuffer != null && this.inputBuffer.b != null) {
            this.inputBuffer.b.a();
        }

        this.inputBuffer = null;
        this.chunkIndex = -1;
        if(this.currentChunk != null) {
            this.currentChunk.e();
            this.currentChunk = null;
        }

        if(this.nextChunk != null) {
            this.nextChunk.e();
            this.nextChunk = null;
        }

    }

    private void releaseDecoder() {
        this.clearBuffers();
        this.decoder.d();
        this.decoder = null;
        // Resetting to 0 ends any pending stream change; a decoder has to be created again before
        // the next render.
        this.pendingState = 0;
    }

    private void recreateDecoder() {
        this.releaseDecoder();
        // inputFormat holds the newest format by the time this runs.
        this.decoder = this.decoderFactory.b(this.inputFormat);
    }

    /**
     * Long.MAX_VALUE means no further time in the current chunk, either because chunkIndex is -1
     * or because it has run past b() entries. Example: with b() = 3, index 3 yields
     * Long.MAX_VALUE.
     */
    private long getNextChunkTimeUs() {
        return this.chunkIndex != -1 && this.chunkIndex < this.currentChunk.b()?this.currentChunk.a(this.chunkIndex):9223372036854775807L;
    }

    /**
     * Only message 0, sent by dispatchCues, is expected; any other what value throws
     * IllegalStateException.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case 0:
                this.outputCues((List)msg.obj);
                return true;
            default:
                throw new IllegalStateException();
        }
    }
}
