/*
 * Adapts the AudioDecoder interface to a native decoder reached through JNI. Every instance method
 * except setObserver first checks nativeDecoder for null, skipping the native call and returning
 * 0, -1, false or null instead. The constructor bundles three callback objects into one native
 * observer. setObserver points those callbacks at a PlaybackObserver and then installs the bundle.
 * Buffers given to registerOutputBuffers are wrapped and kept in outputBuffers until reset,
 * clearOutputBuffers or the next registration.
 */
package com.apple.android.music.renderer;

import com.apple.android.music.playback.render.AudioDecoder;
import com.apple.android.music.playback.render.PlaybackObserver;
import com.apple.android.music.renderer.javanative.SVAudioDecoderConfig;
import com.apple.android.music.renderer.javanative.SVAudioDecoderJNI;
import com.apple.android.music.renderer.javanative.SVBuffer;
import com.apple.android.music.renderer.javanative.SVBufferToBeFilledCallback;
import com.apple.android.music.renderer.javanative.SVEndOfStreamCallback;
import com.apple.android.music.renderer.javanative.SVError;
import com.apple.android.music.renderer.javanative.SVErrorCallback;
import com.apple.android.music.renderer.javanative.SVFuseAudioDecoderObserver;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AudioDecoderImpl implements AudioDecoder {

    private SVAudioDecoderJNI nativeDecoder;
    private SVBufferToBeFilledCallback bufferCallback;
    private SVErrorCallback errorCallback;
    private SVEndOfStreamCallback endOfStreamCallback;
    private SVFuseAudioDecoderObserver.SVAudioDecoderObserverPtr decoderObserver;
    /**
     * Starts empty, so reset and clearOutputBuffers can clear it without a null check.
     */
    private ArrayList<SVBuffer> outputBuffers;

    public AudioDecoderImpl()
    {
        nativeDecoder = new SVAudioDecoderJNI();
        bufferCallback = new SVBufferToBeFilledCallback();
        errorCallback = new SVErrorCallback();
        endOfStreamCallback = new SVEndOfStreamCallback();
        decoderObserver = SVFuseAudioDecoderObserver.SVAudioDecoderObserver.create(bufferCallback, endOfStreamCallback, errorCallback);
        outputBuffers = new ArrayList<SVBuffer>();
    }

    /**
     * The cast binds the call to Buffer.position(int), which exists on every Java runtime, instead
     * of the ByteBuffer override added in Java 9.
     */
    public static int rewindBuffer(ByteBuffer buffer) {
        int position = buffer.position();
        ((Buffer) buffer).position(0);
        return position;
    }

    @Override
    public int state() {
        if(nativeDecoder != null)
            return nativeDecoder.state();
        return 0;
    }

    /**
     * The sample occupies bytes 0 up to the caller's position. The buffer is rewound, that old
     * position is passed alongside it, and then the position is restored. Example: position 512 is
     * sent as 512 with the buffer at 0, and afterwards the buffer is back at 512.
     */
    @Override
    public int enqueueSample(int id, long pts, long duration, ByteBuffer sampleBuffer, boolean hasFCP) {
        // FIXME: -1 should be defined.
        if(nativeDecoder != null){
            //Rewind the buffer to pass from index 0 to the JNI layer.
            int position = rewindBuffer(sampleBuffer);
            int out = nativeDecoder.enqueueSample(id, pts, duration, sampleBuffer, position, hasFCP);
            //Rewind it back.to the expected position.
            ((Buffer) sampleBuffer).position(position);
            return out;
        }
        return -1;
    }

    /**
     * The wrapper is deallocated right after the native call. The method returns 0 whether or not
     * a native decoder exists.
     */
    @Override
    public int enqueueAudioConfig(int id, ByteBuffer configBuffer)
    {
        if(nativeDecoder != null){
            SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioConfig = SVAudioDecoderConfig.SVAudioDecoderConfigSRef.create(id,configBuffer);
            nativeDecoder.enqueueAudioConfigChange(0, audioConfig);
            audioConfig.deallocate();
        }
        return 0;
    }

    @Override
    public SVError init(ByteBuffer configBuffer) {
        if(nativeDecoder != null){
            SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioConfig = SVAudioDecoderConfig.SVAudioDecoderConfigSRef.create(configBuffer,0,0);
            SVError error = nativeDecoder.init(audioConfig);
            audioConfig.deallocate();
            return error;
        }
        return null;
    }

    @Override
    public void bufferConsumed(int id){
        if(nativeDecoder != null)
            nativeDecoder.bufferConsumed(id);
    }

    /**
     * Null key or IV arrays are sent with a length of 0 instead of failing on .length.
     */
    @Override
    public void enqueueDecryptionData(int id, byte[] key, byte[] iv) {
        if(nativeDecoder != null)
            nativeDecoder.enqueueDecryptionData(id, key, key != null ? key.length : 0, iv, iv != null ? iv.length : 0);
    }

    /**
     * Callbacks are routed to the observer before the combined observer is installed. Unlike the
     * other methods, this one has no null check on nativeDecoder.
     */
    @Override
    public void setObserver(PlaybackObserver observer) {
        bufferCallback.setObserverJNI(observer);
        errorCallback.setObserverJNI(observer);
        endOfStreamCallback.setObserverJNI(observer);
        nativeDecoder.setObserver(decoderObserver);
    }

    /**
     * Registers each buffer with its array index as id and stops at the first rejection,
     * deallocating that wrapper. The wrappers accepted before it still replace outputBuffers, and
     * the return value is the last registration's result. Example: with three buffers where the
     * second is rejected, only buffer 0 is kept and the method returns false. A null or empty
     * argument returns false and leaves outputBuffers untouched.
     */
    @Override
    public boolean registerOutputBuffers(ByteBuffer ... outputBufferList)
    {
        boolean status = false;
        if(nativeDecoder != null && outputBufferList != null && outputBufferList.length > 0)
        {
            ArrayList<SVBuffer> tempOutputBuffers = new ArrayList<SVBuffer>();
            for(int i = 0; i < outputBufferList.length; i++)
            {
                SVBuffer outputBuffer = new SVBuffer(i, outputBufferList[i]);
                status = nativeDecoder.registerOutputBuffer(outputBuffer);
                if(!status) {
                    outputBuffer.deallocate();
                    break;
                }
                tempOutputBuffers.add(outputBuffer);
            }

            // Remove all the previous buffers
            if(outputBuffers != null)
                outputBuffers.clear();
            outputBuffers = tempOutputBuffers;
        }
        return status;
    }

    @Override
    public boolean hasPendingData() {
        if(nativeDecoder != null)
           return nativeDecoder.hasPendingData();
        return  false;
    }

    @Override
    public boolean requiresOutputBuffers() {
        if(nativeDecoder != null){
            return nativeDecoder.requiresOutputBuffers();
        }
        return false;
    }

    @Override
    public SVError start() {
        if(nativeDecoder != null)
            return nativeDecoder.start();
        return null;
    }

    @Override
    public SVError pause(){
        if(nativeDecoder != null)
            return nativeDecoder.pause();
        return null;
    }

    @Override
    public SVError stop(){
        if(nativeDecoder != null)
            return nativeDecoder.stop();
        return null;
    }

    /**
     * outputBuffers is cleared even when there is no native decoder.
     */
    @Override
    public SVError reset(){
        SVError error = null;
        if(nativeDecoder != null)
              error = nativeDecoder.reset();
        outputBuffers.clear();
        return error;
    }

    @Override
    public SVError discardData(){
        if(nativeDecoder != null)
            return nativeDecoder.discardData();
        return null;
    }

    @Override
    public SVBuffer bufferToBeRendered(){
        if(nativeDecoder != null)
            return nativeDecoder.bufferToBeRendered();
        return null;
    }

    @Override
    public int samplingRate(){
        if(nativeDecoder != null)
            return nativeDecoder.samplingRate();
        return 0;
    }

    @Override
    public int numberOfChannels(){
        if(nativeDecoder != null)
            return nativeDecoder.numberOfChannels();
        return 0;
    }

    @Override
    public int outputFormat(){
        if(nativeDecoder != null)
            return nativeDecoder.outputFormat();
        return 0;
    }

    @Override
    public int framesPerPacket(){
        if(nativeDecoder != null)
            return nativeDecoder.framesPerPacket();
        return 0;
    }

    /**
     * Unlike reset, the Java-side list is cleared only when a native decoder exists.
     */
    @Override
    public void clearOutputBuffers()
    {
        if(nativeDecoder != null){
            nativeDecoder.clearOutputBuffers();
            outputBuffers.clear();
        }
    }
}
