/*
 * Inserts a parametric EQ stage in front of a wrapped audio sink, so each PCM buffer from the
 * renderer goes through ParametricEqProcessor and only the processed 4-byte float output reaches
 * the wrapped sink. configure sets up the processor for the input format and configures the
 * wrapped sink for the float version of that format. handleBuffer then holds one processed buffer
 * in eqOutput, tied to its input buffer in pendingInput, until the wrapped sink accepts it. flush,
 * reset, release and handleDiscontinuity drop or reset that held state, and eqActive records
 * whether configure has run since the last reset or release.
 */
package com.lanrelor.exoplayerradio;

import kotlin.ranges.RangesKt;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;

import java.nio.ByteBuffer;

import kotlin.collections.ArraysKt;

import androidx.media3.common.Format;

import kotlin.jvm.internal.Intrinsics;

public final class EqAudioSink extends ForwardingAudioSink {
    private ByteBuffer pendingInput;
    private final ParametricEqProcessor eqProcessor;
    private ByteBuffer eqOutput;
    private boolean eqActive;

    public EqAudioSink(AudioSink sink, ParametricEqProcessor processor) {
        super(sink);
        Intrinsics.checkNotNullParameter(sink, "sink");
        Intrinsics.checkNotNullParameter(processor, "processor");
        this.eqProcessor = processor;
    }

    /**
     * Copies the format with encoding 4, the 4-byte float encoding that the wrapped sink is
     * configured with.
     */
    private final Format withFloatEncoding(Format format) {
        Format floatFormat = format.buildUpon().setPcmEncoding(4).build();
        Intrinsics.checkNotNullExpressionValue(floatFormat, "build(...)");
        return floatFormat;
    }

    /**
     * Only raw PCM in encodings 2, 21, 22 or 4 can pass through the EQ, so compressed formats are
     * rejected.
     */
    private final boolean isEqSupported(Format format) {
        return Intrinsics.areEqual(format.sampleMimeType, "audio/raw") && ArraysKt.contains(new int[]{2, 21, 22, 4}, format.pcmEncoding);
    }

    @Override
    public void flush() {
        this.eqOutput = null;
        this.pendingInput = null;
        // onFlush runs only while eqActive is set, that is after configure and before any reset or
        // release.
        if (this.eqActive) {
            this.eqProcessor.onFlush();
        }
        super.flush();
    }

    @Override
    public boolean hasPendingData() {
        // A processed buffer that the wrapped sink has not yet accepted counts as pending data,
        // and for the same reason isEnded stays false below.
        ByteBuffer byteBuffer = this.eqOutput;
        if (byteBuffer != null) {
            return true;
        }
        return super.hasPendingData();
    }

    @Override
    public boolean isEnded() {
        if (this.eqOutput == null) {
            return super.isEnded();
        }
        return false;
    }

    @Override
    public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) throws AudioSink.ConfigurationException {
        Intrinsics.checkNotNullParameter(inputFormat, "inputFormat");
        if (!supportsFormat(inputFormat)) {
            throw new AudioSink.ConfigurationException("Unsupported EQ float format", inputFormat);
        }
        // Refused while a processed buffer is still held, so output produced for the old format is
        // never handed to a sink configured for the new one.
        if (this.eqOutput != null) {
            throw new AudioSink.ConfigurationException("EQ buffer not drained", inputFormat);
        }
        try {
            this.eqProcessor.onConfigure(new AudioProcessor.AudioFormat(inputFormat.sampleRate, inputFormat.channelCount, inputFormat.pcmEncoding));
        } catch (Exception e) {
            throw new AudioSink.ConfigurationException(e, inputFormat);
        }
        // Flushing right after onConfigure starts the new format from empty processor state, and
        // setting eqActive then lets handleBuffer run.
        this.eqProcessor.onFlush();
        this.eqActive = true;
        // Example: specifiedBufferSize 6000 in encoding 21 gives 6000 / 3 * 4 = 8000. Encoding 2
        // divides by 2 and every other encoding divides by 4. The product is capped at
        // Integer.MAX_VALUE so it fits the int parameter.
        int inputEncoding = inputFormat.pcmEncoding;
        // Scale the buffer size from the input sample width to 4-byte float samples.
        super.configure(withFloatEncoding(inputFormat), (int) RangesKt.coerceAtMost((((long) specifiedBufferSize) / (inputEncoding != 2 ? inputEncoding != 21 ? 4L : 3L : 2L)) * ((long) 4), 2147483647L), outputChannels);
    }

    @Override
    public int getFormatSupport(Format format) {
        Intrinsics.checkNotNullParameter(format, "format");
        // Returns 2 only when the EQ accepts the input and the wrapped sink returns 2 for its
        // float version; otherwise returns 0, which supportsFormat reads as unsupported.
        return (isEqSupported(format) && super.getFormatSupport(withFloatEncoding(format)) == 2) ? 2 : 0;
    }

    @Override
    public androidx.media3.exoplayer.audio.AudioOffloadSupport getFormatOffloadSupport(Format format) {
        Intrinsics.checkNotNullParameter(format, "format");
        // No offload is offered for any format.
        androidx.media3.exoplayer.audio.AudioOffloadSupport unsupported = androidx.media3.exoplayer.audio.AudioOffloadSupport.DEFAULT_UNSUPPORTED;
        Intrinsics.checkNotNullExpressionValue(unsupported, "DEFAULT_UNSUPPORTED");
        return unsupported;
    }

    @Override
    public void release() {
        // Clearing eqActive makes handleBuffer throw until configure runs again; reset below does
        // the same.
        this.eqOutput = null;
        this.pendingInput = null;
        this.eqActive = false;
        this.eqProcessor.reset();
        super.release();
    }

    @Override
    public void reset() {
        this.eqOutput = null;
        this.pendingInput = null;
        this.eqActive = false;
        this.eqProcessor.reset();
        super.reset();
    }

    @Override
    public boolean supportsFormat(Format format) {
        Intrinsics.checkNotNullParameter(format, "format");
        return getFormatSupport(format) != 0;
    }

    @Override
    public void handleDiscontinuity() {
        // The processor is flushed only between buffers, and a held processed buffer leaves its
        // state alone until the wrapped sink accepts that buffer.
        if (this.eqOutput == null && this.eqActive) {
            this.eqProcessor.onFlush();
        }
        super.handleDiscontinuity();
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) throws AudioSink.InitializationException, AudioSink.WriteException {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        if (!this.eqActive) {
            throw new IllegalStateException("Check failed.");
        }
        // A new input is processed only when nothing is held, and an empty buffer returns true
        // without queuing anything. The processor gets a duplicate, so the renderer's buffer keeps
        // its position until the wrapped sink accepts the output.
        if (this.eqOutput == null) {
            if (!buffer.hasRemaining()) {
                return true;
            }
            ParametricEqProcessor parametricEqProcessor = this.eqProcessor;
            ByteBuffer byteBufferDuplicate = buffer.duplicate();
            Intrinsics.checkNotNullExpressionValue(byteBufferDuplicate, "duplicate(...)");
            parametricEqProcessor.queueInput(byteBufferDuplicate);
            ByteBuffer output = this.eqProcessor.getOutput();
            this.eqOutput = output;
            this.pendingInput = buffer;
        }
        // A retried call must pass the same buffer object that produced the held output; a
        // different buffer is rejected rather than mixed in.
        if (this.pendingInput != buffer) {
            throw new IllegalStateException("Renderer replaced a pending EQ buffer");
        }
        ByteBuffer byteBuffer = this.eqOutput;
        if (byteBuffer == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // If the wrapped sink does not take all of it, false is returned and eqOutput stays held,
        // so the next call with the same buffer resumes without reprocessing.
        if (!super.handleBuffer(byteBuffer, presentationTimeUs, encodedAccessUnitCount)) {
            return false;
        }
        // Only after acceptance is the input marked consumed, by moving its position to its limit,
        // and the held pair is cleared.
        buffer.position(buffer.limit());
        this.eqOutput = null;
        this.pendingInput = null;
        return true;
    }
}
