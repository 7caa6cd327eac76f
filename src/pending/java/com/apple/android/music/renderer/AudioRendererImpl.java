/*
 * Adapts the AudioRenderer interface to a native renderer created on an OpenSL ES engine pointer.
 * Apart from setObserver, each method checks renderer for null and falls back to -1, 0, false or
 * null. Four callbacks (buffer to be filled, playback position, end of stream and error) are
 * bundled into one native observer at construction. setObserver points them at a PlaybackObserver
 * and installs that bundle.
 */
package com.apple.android.music.renderer;

import com.apple.android.music.playback.render.AudioRenderer;
import com.apple.android.music.playback.render.PlaybackObserver;
import com.apple.android.music.renderer.javanative.SVAudioDecoderConfig;
import com.apple.android.music.renderer.javanative.SVBufferToBeFilledCallback;
import com.apple.android.music.renderer.javanative.SVEndOfStreamCallback;
import com.apple.android.music.renderer.javanative.SVError;
import com.apple.android.music.renderer.javanative.SVErrorCallback;
import com.apple.android.music.renderer.javanative.SVFuseAudioRendererJNI;
import com.apple.android.music.renderer.javanative.SVFuseAudioRendererObserver;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine;
import com.apple.android.music.renderer.javanative.SVPlaybackPositionCallback;

import java.nio.ByteBuffer;

public class AudioRendererImpl implements AudioRenderer {

    private SVFuseAudioRendererJNI.SVFuseAudioRenderer renderer;
    private SVBufferToBeFilledCallback bufferCallback;
    private SVPlaybackPositionCallback positionCallback;
    private SVErrorCallback errorCallback;
    private SVEndOfStreamCallback endOfStreamCallback;
    private SVFuseAudioRendererObserver.SVAudioRendererObserverPtr rendererObserver;

    public AudioRendererImpl(SVOpenSLESEngine.SVOpenSLESEnginePtr openSLESEnginePtr){
        renderer = new SVFuseAudioRendererJNI.SVFuseAudioRendererImpl(openSLESEnginePtr);
        bufferCallback = new SVBufferToBeFilledCallback();
        positionCallback = new SVPlaybackPositionCallback();
        errorCallback = new SVErrorCallback();
        endOfStreamCallback = new SVEndOfStreamCallback();
        rendererObserver = SVFuseAudioRendererObserver.SVAudioRendererObserver.create(bufferCallback,positionCallback,endOfStreamCallback,errorCallback);
    }

    /**
     * Passes the buffer as it is, together with its current position, without the rewind that
     * AudioDecoderImpl.enqueueSample performs.
     */
    @Override
    public int enqueueSample(int id, long pts, long duration, ByteBuffer sampleBuffer, boolean hasFCP) {
        if(renderer != null)
            return renderer.enqueueSample(id, pts, duration, sampleBuffer, sampleBuffer.position(), hasFCP);
        return -1;
    }

    /**
     * Wraps the config with its id and sample offset and schedules the change at pts. The wrapper
     * is deallocated right after the call, and 0 is returned whether or not a renderer exists.
     */
    @Override
    public int enqueueAudioConfig(ByteBuffer configBuffer, int id, int sampleOffset, long pts)
    {
        if(renderer != null){
            SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioConfig = SVAudioDecoderConfig.SVAudioDecoderConfigSRef.create(configBuffer, id, sampleOffset);
            renderer.enqueueAudioConfigChange(pts, audioConfig);
            audioConfig.deallocate();
        }
        return 0;
    }

    @Override
    public SVError discardData(long timingSource){
        if(renderer != null){
            SVError error = renderer.discardData(timingSource);
            return error;
        }
        return null;
    }

    /**
     * The same wrapper factory receives the sample rate in the slot where enqueueAudioConfig
     * passes the sample offset. The wrapper is freed once init returns.
     */
    @Override
    public SVError init(ByteBuffer configBuffer, int id, int sampleRate) {
        if(renderer != null){
            SVAudioDecoderConfig.SVAudioDecoderConfigSRef audioConfig = SVAudioDecoderConfig.SVAudioDecoderConfigSRef.create(configBuffer, id, sampleRate);
            SVError error = renderer.init(audioConfig);
            audioConfig.deallocate();
            return error;
        }
        return null;
    }

    @Override
    public void setVolume(float volume) {
        if(renderer != null)
            renderer.setVolume(volume);
    }

    /**
     * Null key or IV arrays go to native code with a length of 0.
     */
    @Override
    public void enqueueDecryptionData(int id, byte[] key, byte[] iv) {
        if(renderer != null)
            renderer.enqueueDecryptionData(id, key, key != null ? key.length : 0, iv, iv != null ? iv.length : 0);
    }

    /**
     * Unlike the other methods, this has no null check on renderer. The callbacks are pointed at
     * the observer before the bundled observer is installed.
     */
    @Override
    public void setObserver(PlaybackObserver observer) {
        bufferCallback.setObserverJNI(observer);
        positionCallback.setObserverJNI(observer);
        errorCallback.setObserverJNI(observer);
        endOfStreamCallback.setObserverJNI(observer);
        renderer.setRendererObserver(rendererObserver);
    }

    @Override
    public boolean hasPendingData() {
        if(renderer != null)
            return renderer.hasPendingData();
        return false;
    }

    @Override
    public int state() {
        if(renderer != null)
            return renderer.state();
        return 0;
    }

    @Override
    public SVError start() {
        if(renderer != null)
            return renderer.start();
        return null;
    }

    @Override
    public SVError pause() {
        if(renderer != null)
            return renderer.pause();
        return null;
    }

    @Override
    public SVError reset(){
        if(renderer != null)
            return renderer.reset();
        return null;
    }
}
