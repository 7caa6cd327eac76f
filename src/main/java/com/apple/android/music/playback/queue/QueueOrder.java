/*
 * The orders shown here return -1 once no index remains.
 */
package com.apple.android.music.playback.queue;

interface QueueOrder {
    int nextIndex();
}
