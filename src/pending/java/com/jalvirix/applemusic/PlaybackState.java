package com.jalvirix.applemusic;

/**
 * Engine playback states; ENDED and STOPPED both end the progress watch.
 */
public enum PlaybackState
{
    IDLE, 
    BUFFERING, 
    PLAYING, 
    PAUSED, 
    STOPPED, 
    ENDED;
    
    private static final n8.a_2 entries;
    
    static {
        entries = n8.b_2.a(values());
    }
}
