/*
 * Decrypts media samples in place through a native decryptor that SVDecryptorFactory builds from
 * the scheme, key, IV and crypt block size. decryptSample treats bytes 0 up to the buffer's
 * position as the sample and reads the output size back through a one-int native cell. release
 * frees the decryptor, after which decryptSample returns -1.
 */
package com.apple.android.music.renderer;

import com.apple.android.music.playback.render.decrypt.Decryptor;
import com.apple.android.music.renderer.javanative.SVDecryptor;
import com.apple.android.music.renderer.javanative.SVDecryptorFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;

public class SampleDecryptor implements Decryptor {

    private SVDecryptor.SVDecryptorPtr decryptorPtr;
    private int scheme;
    private IntPointer outputSizePointer;
    private int cryptBlockSize;

    public SampleDecryptor(int cryptoScheme, byte[] key, byte[] initVector,int cryptBlockSize)
    {
        this(cryptoScheme, key, initVector, cryptBlockSize,true);
    }

    public SampleDecryptor(int cryptoScheme, byte[] key, byte[] initVector,int cryptBlockSize, boolean initializeOutputSizePointer)
    {
        scheme = cryptoScheme;
        decryptorPtr = SVDecryptorFactory.create(cryptoScheme,
                key != null ? key : null, key != null ? key.length : 0, //key
                initVector != null ? initVector : null, initVector != null ? initVector.length : 0,
                cryptBlockSize, initializeOutputSizePointer);
        // Reset to 0 before the first call and after each call, so a call that leaves it unwritten
        // reads 0 and keeps the position.
        outputSizePointer = new IntPointer(1L);
        outputSizePointer.put(0);

        this.cryptBlockSize = cryptBlockSize;
    }

    /**
     * Returns -1 without touching the buffer if the decryptor is released or the position is 0,
     * and 0 otherwise. The position moves to the output size only when that size is positive and
     * smaller than the input. Example: input 1024 with output 1008 ends at 1008, while output 0 or
     * 1024 keeps 1024.
     */
    @Override
    public int decryptSample(ByteBuffer sampleBuffer) {
        int decryptStatus = -1;
        if(decryptorPtr != null && sampleBuffer.position() > 0)
        {
            int position = sampleBuffer.position();
            ((Buffer) sampleBuffer).position(0);

            decryptorPtr.get().decryptSample(sampleBuffer, position, outputSizePointer);
            int outputSize = outputSizePointer.get();

            if(outputSize < position && outputSize > 0)
                ((Buffer) sampleBuffer).position(outputSize);
            else
                ((Buffer) sampleBuffer).position(position);

            outputSizePointer.put(0);
            decryptStatus = 0;
        }
        return decryptStatus;
    }

    @Override
    public void release() {
        Pointer pointer = decryptorPtr;
        if(pointer != null)
        {
            pointer.deallocate();
            decryptorPtr = null;
        }
    }
}
