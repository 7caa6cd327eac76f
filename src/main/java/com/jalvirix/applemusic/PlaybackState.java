/*
 * States an engine snapshot can report; AppleMusicPlayer stops its progress watch on ENDED and
 * STOPPED.
 */
package com.jalvirix.applemusic;

public enum PlaybackState
{
    IDLE, 
    BUFFERING, 
    PLAYING, 
    PAUSED, 
    STOPPED, 
    ENDED;
    
    private static final kotlin.enums.EnumEntries entries;
    
    static {
        entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
    }
}
